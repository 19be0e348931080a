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
        // Clears the view's ranges list and nulls it, so the next AddUserLocateCommand starts
        // fresh.
        if (getView().getRanges() != null)
        {
        	getView().getRanges().clear();
        	getView().setRanges((ArrayList<Task.LocateRange>)null);
        }

        // Freezes the view even when there was no list to clear.
        getView().setFrozen(true);
        
        return new ConfigValue();        
    }
}
