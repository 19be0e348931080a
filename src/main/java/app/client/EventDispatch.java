/*
 * Turns menu item selections into RTEvents on the client's event pump. Each public method resolves
 * the target task by reading the depth of the task list of the form's gui context, which must be a
 * Task, and fetching the task at that depth from ClientManager.
 */
package app.client;

import app.links.ArgumentList;
import app.event.RTEvent;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.gui.subform.Task;

import com.torrazo.unipaas.management.gui.MgEventMenuItem;
import com.torrazo.unipaas.management.gui.MgOsCommandMenuItem;
import com.torrazo.unipaas.management.gui.MgProgramMenuItem;

import java.util.ArrayList;

/**
 * Sends menu item events to the client's event pump.
 */
public class EventDispatch {
	
	/**
	 * Returns the window control at the depth of the form's task list.
	 */
	private static FormControl resolveRecord(TableForm data) {
		Task task = resolveTask(data);
		// The window control is looked up at the same depth as the task from resolveTask.
		return GuiController.getWindow(task.getTaskList().getDepth());
	}
	
	/**
	 * Returns the task at the depth of the form's task list.
	 */
	private static Task resolveTask(TableForm data) {
		Task task = (Task)data.getGuiContext();
		final int depth = task.getTaskList().getDepth();
		return ClientManager.getInstance().getTaskAt(depth);
	}

	public static void sendRecordUpdate(long action, MgProgramMenuItem mgp, TableForm data, boolean async) {
		final Task target = resolveTask(data);			
		// The connection is set before the event is queued.
		ClientStarter.getActive().setConnection(app.bridge.ClientManager.getClientFactory().getMenuLocation(mgp.getMenuId(), target));			
		final RTEvent imev = new RTEvent(mgp, target, async);
		ClientManager.getInstance().getEventPump().addEvent(imev);
	}

	public static void sendWindowEvent(MgEventMenuItem mgp, TableForm data, int index) {
		final FormControl control = resolveRecord(data);
		final Task target = resolveTask(data);
		final RTEvent imev = new RTEvent(mgp, target, control, index);		
		imev.prepare();
		imev.setTargetItemField((Task)null);
		final ArrayList<String> args = mgp.eventArgs; 
		// Arguments are attached only when eventArgs is non-empty. They are evaluated against the
		// target task's context, and the target is then cleared.
		if (args != null && args.size() > 0) {
			final ArgumentList	newArgs = new ArgumentList();
			newArgs.loadList(args, target.getContext());				
			imev.initExpression(newArgs);
			imev.setTarget((Task)null);
		}		
		ClientManager.getInstance().getEventPump().addEvent(imev);
	}

	public static void sendDataSourceEvent(long action, MgOsCommandMenuItem mgp, TableForm data) {
		final Task target = resolveTask(data);
		final RTEvent imev = new RTEvent(mgp, target);		
		// waitForExit chooses the two-argument addEvent overload with false; otherwise the default
		// overload is used.
		if (mgp.waitForExit)
			ClientManager.getInstance().getEventPump().addEvent(imev, false);
		else
			ClientManager.getInstance().getEventPump().addEvent(imev);
	}
}
