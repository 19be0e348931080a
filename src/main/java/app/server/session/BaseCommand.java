/*
 * Base for the session's commands: it keeps the request and the task that the request names. Its
 * default execute adds the request to that task list's command queue, then asks the server session
 * to send tasks and commands.
 */
package app.server.session;

import app.client.SyncSession.TaskMode;
import app.command.element.Named;
import app.command.element.XmlCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.input.action.ControllerTask;

public class BaseCommand extends ControllerTask
{
    private XmlCommand request;
    private Task view;

    public BaseCommand(XmlCommand request) 
    {    	
    	setRequest(request);
    	
    	// Only Named requests get a view. For any other request, getView() returns null, so an
    	// execute that uses the view needs a Named request.
    	if (request instanceof Named)
    	{    		
    		setView((Task)DataManager.getInstance().findTask(((Named)request).getName()));
    	}
    }
        
    private void setRequest(XmlCommand request) 
    {
        this.request = request;
    }
    
    public XmlCommand getRequest()
    {
    	return request;
    }

    protected Task getView() 
    {
        return view;
    }
    
    protected void setView(Task view) 
    {
        this.view = view;
    }
    
    @Override
    public ConfigNode execute()
    {
    	getView().getTaskList()
    	.getCommandQueue()
    	.add(getRequest());
    	
        ServerSession.getInstance().send(TaskMode.TASKS_AND_COMMANDS);
              
        return new ConfigValue(); 
    }
}
