package app.input.action;

import app.command.element.CommandFactory;
import app.command.element.NavigateCommand;
import app.command.element.UserSortCommand;
import app.command3.ConfigNode;
import app.common.StartMode;
import app.db.session.DatabaseError;
import app.engine.sort.SortEntry;
import app.engine.sort.SortList;

/**
 * Locates a record by a single field, in the command's direction, through a preconfigured locate
 * task.
 */
public class LocationSearchAction extends BaseTask
{
    SortList matcher = new SortList();
    LocateRecordTask locator;

    public LocationSearchAction(NavigateCommand taskRead)
    {
        super(taskRead);
        
        SortEntry geometry = new SortEntry();
        geometry.setId(taskRead.getFieldId());
        // Direction 0 means ascending; any other value means descending.
        geometry.setAscending(taskRead.getDirection()==0);
        matcher.addSort(geometry);
        
        UserSortCommand taskConfig = CommandFactory.createUserSortFromTask(taskRead.getName(), 295, 0, null, taskRead.getSequence() );

        this.locator = new LocateRecordTask(taskConfig);
        this.locator.setLocateMode( StartMode.CURRENT_LOCATION );
        // Starts the locator in replace mode, so its text replaces the field text rather than
        // appending to it.
        this.locator.setFirstChunkDone(true);
    }

    @Override
    public ConfigNode execute()
    {
        DatabaseError nodeResult = new DatabaseError();

        // Does nothing on an empty data view, or when the form can't apply this sort. The default
        // error is always returned.
        if ( getFormContext().getDataView().isEmpty() == false )
        {
	        if ( getFormContext().canApply( this.matcher ) )
	        {
	        	this.locator.setLocateMode(getLocateMode());
	        	this.locator.setRecordValue(getRecordValue());
	            this.locator.execute();
	        }
        }

        return nodeResult;
    }
}
