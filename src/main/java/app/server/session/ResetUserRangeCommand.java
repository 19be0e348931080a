package app.server.session;

import app.command.element.XmlCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.gui.subform.Task;

import java.util.ArrayList;

public class ResetUserRangeCommand extends BaseCommand
{
    public ResetUserRangeCommand(XmlCommand request) 
    {
    	super(request);
	}
    
    @Override
    public ConfigNode execute()
    {
    	// Drops the ranges list entirely (its contents are not cleared first) and marks the reset.
    	getView().setRanges((ArrayList<Task.LocateRange>)null);        
    	getView().setRangeReset(true);
        
        return new ConfigValue();              
    }
}
