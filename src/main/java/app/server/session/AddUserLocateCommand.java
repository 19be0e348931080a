package app.server.session;

import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.gui.subform.Task;

import java.util.ArrayList;

public class AddUserLocateCommand extends BaseCommand
{   
	Task.LocateRange locateColumn;
	
    public AddUserLocateCommand(app.command.element.AddUserLocateCommand request) 
    {
    	super(request);
    	
    	locateColumn = request.getRange();
	}
    
    @Override
    public ConfigNode execute()
    {
        if (getView().getLocates()==null)
        {
        	getView().setLocates(new ArrayList<Task.LocateRange>());
        }
        
        // Creates the list lazily on first add, so the first locate command after a reset starts
        // from an empty list instead of failing on null.
        getView().getLocates().add(locateColumn);
        
        return new ConfigValue();
    }
}
