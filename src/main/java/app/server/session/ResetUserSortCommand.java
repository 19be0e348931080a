package app.server.session;

import app.command.element.XmlCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.engine.sort.SortEntry;

import java.util.ArrayList;

public class ResetUserSortCommand extends BaseCommand
{
    public ResetUserSortCommand(XmlCommand request) 
    {
    	super(request);
    }
    
    @Override
    public ConfigNode execute()
    {
        // Clears and nulls the sorts, then marks the sort reset even if none existed.
        if (getView().getSorts() != null)
        {
        	getView().getSorts().clear();
        	getView().setSorts((ArrayList<SortEntry>)null);
        }

        getView().setSortReset(true);
        
        return  new ConfigValue();
    }
}
