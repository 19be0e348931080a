/*
 * Appends one user range, read from the request when the command is built, to the ranges list of
 * the task that BaseCommand looked up by name, and returns an empty ConfigValue.
 */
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
        if (getView().getRanges()==null)
        {
        	getView().setRanges(new ArrayList<Task.LocateRange>());
        }
        
        // Creates the list lazily.
        getView().getRanges().add(rangeColumn);
        
        return new ConfigValue();
    }
}
