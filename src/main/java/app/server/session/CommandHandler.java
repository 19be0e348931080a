/*
 * Runs a request through the DataProcessor's own handling first, then builds the matching command
 * through CommandFactory and wraps that command's result in a new ConfigValue.
 */
package app.server.session;

import app.command.CommandMarker;
import app.command.element.XmlCommand;
import app.command3.ConfigValue;
import app.dataview.DataProcessor;
import app.gui.subform.Task;

public class CommandHandler extends DataProcessor
{  
    private CommandFactory factory = new CommandFactory();

    public CommandHandler(Task t) 
    {
        super(t);  
    }

    @Override
    public ConfigValue execute(CommandMarker request)
    {                
    	super.execute(request);
    	
    	BaseCommand c =  factory.createCommand((XmlCommand)request);        
        ConfigValue result = new ConfigValue(c.execute());

        return result;
    }
}
