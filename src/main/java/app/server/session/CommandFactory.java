/*
 * Turns each incoming XML request into the BaseCommand subclass that runs it. An ExecOperCommand
 * whose target has type 9 becomes a ReloadCommand. DataviewCommand requests are dispatched on
 * their source. Any other request becomes a plain BaseCommand, which queues the request and sends
 * it.
 */
package app.server.session;

import app.command.element.DataviewCommand;
import app.command.element.DataviewRefCommand;
import app.command.element.ExecOperCommand;
import app.command.element.SetTransactionStateCommand;
import app.command.element.XmlCommand;
import app.input.action.ChunkCommand;
import com.prirara.java.elemnts.TypeUtils;

public class CommandFactory
{        
    public BaseCommand createCommand(XmlCommand r)
    {
        // Default result: a DataviewCommand whose source matches no case below keeps this
        // DefaultCommand, whose execute returns a DatabaseError.
        BaseCommand c = new DefaultCommand(r);
        
        ExecOperCommand eor = TypeUtils.safeCast(ExecOperCommand.class, r);        
        
        // Both eor and its target are null-checked before the type is read, so any request without
        // such a target goes on to the dataview dispatch.
        if ((eor != null) && (eor.getTarget() != null) && eor.getTarget().getType() == 9)
        {        	        
            c = new ReloadCommand(eor);
        }
        else 
        {       	
        	if (r instanceof DataviewCommand)
        	{
        		DataviewCommand dr = (DataviewCommand)r;
        	        	
	            // Each case casts the request to the concrete request class that its command's
	            // constructor takes, so a request whose class does not fit its source raises
	            // ClassCastException. The reset cases pass the request through uncast.
	            switch (dr.getSource())
	            {
	                case SET_TRANSACTION_STATE:
	                {
	                    c = new ChunkCommand((SetTransactionStateCommand)dr);
	                    
	                    break;
	                }
	                case ADD_USER_RANGE:
	                {
	                    c = new AddUserRangeCommand((app.command.element.AddUserRangeCommand)r);
	
	                    break;
	                }
	                case RESET_USER_RANGE:
	                {
	                    c = new ResetUserRangeCommand(r);
	
	                    break;
	                }
	                case ADD_USER_LOCATE:
	                {
	                    c = new AddUserLocateCommand((app.command.element.AddUserLocateCommand)r);
	
	                    break;
	                }
	                case RESET_USER_LOCATE:
	                {
	                    c = new ResetUserLocateCommand(r);
	
	                    break;
	                }
	                case ADD_USER_SORT:
	                {	                    
	                    c = new AddUserSortCommand((app.command.element.AddUserSortCommand)r);	                
           
	                    break;
	                }
	                case RESET_USER_SORT:
	                {
	                    c = new ResetUserSortCommand(r);	
	                    
	                    break;
	                }
	                case DATAVIEW_TO_DATASOURCE:
	                {
	                    c = new DataViewToDataSourceCommand((DataviewRefCommand)dr);	
	                    
	                    break;
	                }
	            }
        	}
        	else
        	{
        		// Requests that are not dataview requests are queued on their task and sent by
        		// BaseCommand.execute, not handled locally.
        		c = new BaseCommand(r);
        	}
        }            
        
        return c;
    }
}
