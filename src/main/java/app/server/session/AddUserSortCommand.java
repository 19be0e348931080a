/*
 * Appends the request's sort entry to the named task's sort list, creating the list when it is
 * null, so sorts build up until ResetUserSortCommand sets the list back to null.
 */
package app.server.session;

import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.engine.sort.SortEntry;

import java.util.ArrayList;

public class AddUserSortCommand extends BaseCommand
{    
	SortEntry sortColumn;
	
    public AddUserSortCommand(app.command.element.AddUserSortCommand request) 
    {
    	super(request);
    	
    	sortColumn = request.getSort();
	}
    
    @Override
    public ConfigNode execute()
    {
        if (getView().getSorts()==null)
        {
        	getView().setSorts(new ArrayList<SortEntry>());
        }
        
        getView().getSorts().add(sortColumn);
        
        return new ConfigValue();
    }
}
