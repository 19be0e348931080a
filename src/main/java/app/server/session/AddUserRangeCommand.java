package app.server.session;

import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.gui.subform.Task;

import java.util.ArrayList;

public class AddUserRangeCommand extends BaseCommand
{
	Task.LocateRange rangeColumn;
	
    public AddUserRangeCommand(app.command.element.AddUserRangeCommand request) 
    {
    	super(request);		
    	rangeColumn = request.getRange();
	}
    
    @Override
    public ConfigNode execute()
    {
        if (getView().getLocates()==null)
        {
        	getView().setLocates(new ArrayList<Task.LocateRange>());
        }
        
        // Creates the list lazily; this command fills the view's locates list even though the
        // class is named for ranges.
        getView().getLocates().add(rangeColumn);
        
        return new ConfigValue();
    }
}
