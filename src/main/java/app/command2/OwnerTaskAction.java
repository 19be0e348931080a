/*
 * Closes the named task and restores the active window. It first registers the task named by the
 * newTransOwner attribute, if there is one. It then closes the task and its form, and makes the
 * parent's window data active when the closed data was the active one.
 */
package app.command2;

import app.client.ClientManager;
import app.client.GuiController;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.links.AttributeSetter;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.common.CommonUtils;

public class OwnerTaskAction extends BaseTaskAction {

	private String ownerTaskId;

	public OwnerTaskAction() {
		super();
	}

	@Override
	public void setArgs(AttributeSetter currentTask) {
		final DataManager dm = DataManager.getInstance();
		final int currentIndex = DataManager.getInstance().getActiveIndex();
		Task task = (Task) dm.findTask(getName());
		if (this.ownerTaskId != null) {
			Task ownerTask = (Task) dm.findTask(this.ownerTaskId);
			if (ownerTask != null) {
				ownerTask.registerWithStore();
			}
		}
		// If the task is gone while the event pump is stopping, nothing more is done. In every
		// other case the task must exist.
		if (task==null && ClientManager.getInstance().getEventPump().isStopping()){
			return;
		}
		CommonUtils.assertTrue (task!=null);
		MGData mgd = task.getTaskList();
		task.closeTask();
		mgd.markFilled();
		// The closed task's depth is made active while its form closes. The last argument tells
		// closeForm whether this is the first task of the main data.
		dm.setActiveIndex(mgd.getDepth());
		app.bridge.ClientManager.closeForm((TableForm) task.getForm(), task, task == dm.getMainData().getTask(0));
		// when the closed window was the active one, its parent becomes active
		int newDepth = currentIndex;
		// Example: active index 3 and closed data at depth 3 with a parent at depth 1 give a new
		// active index of 1. Closing data at depth 2 keeps index 3 active.
		if (mgd.getDepth() == currentIndex){
			if (mgd.getParent()!=null){
				newDepth = mgd.getParent().getDepth();
			}
		}
		dm.setActiveIndex(newDepth);
		if (!ClientManager.getInstance().isNotReady()){
			FormControl focused = GuiController.getCurrentWindow();
			ClientManager.getInstance().setCurrentWindow(focused);
		}
	}

	public OwnerTaskAction(String taskId) {
		super();
		setTaskId(taskId);
	}

	@Override
	public void setAttribute(String attr, String value) {
		if (attr.equals ("newTransOwner")){
			this.ownerTaskId = value;
		} else {
			super.setAttribute(attr, value);
		} 
		// This runs only for the taskid attribute, after the id is stored. The task found for that
		// id is made non-cancelable.
		if (attr.equals("taskid")){
			Task task = (Task)DataManager.getInstance().findTask(this.getName());
			if (task != null) {
				task.disableCancelable();
			}
		}
	}


}
