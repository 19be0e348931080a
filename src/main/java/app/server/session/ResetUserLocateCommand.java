package app.server.session;

import app.command.element.XmlCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.gui.subform.Task;

import java.util.ArrayList;

public class ResetUserLocateCommand extends BaseCommand
{    
    public ResetUserLocateCommand(XmlCommand request) 
    {
    	super(request);
	}
    
    @Override
    public ConfigNode execute()
    {
        // Clears the view's locates list and nulls it, so the next AddUserLocateCommand starts
        // fresh.
        if (getView().getLocates() != null)
        {
        	getView().getLocates().clear();
        	getView().setLocates((ArrayList<Task.LocateRange>)null);
        }

        // Marks the locate reset even when there was no list to clear.
        getView().setLocateReset(true);
        
        return new ConfigValue();        
    }
}
