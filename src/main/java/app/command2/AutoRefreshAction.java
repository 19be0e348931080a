/*
 * Refreshes the named task's data view when the view is ready and the task is not busy, or marks a
 * refresh as pending when the view's state is deferred. The static refreshDisabled switch skips
 * all of it.
 */
package app.command2;

import app.field.DataView;
import app.links.AttributeSetter;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.common.CommonUtils;

public class AutoRefreshAction extends BaseTaskAction {

	public AutoRefreshAction() {
		super();
	}

	static public boolean refreshDisabled = false;

	@Override
	public void setArgs(AttributeSetter currentTask) {
		Task task = (Task) DataManager.getInstance().findTask(getName());
		// The task must be initialized even when refreshing is disabled, because this check runs
		// first.
		CommonUtils.assertTrue ( task.isInitialized());
		if (AutoRefreshAction.refreshDisabled)
			return;
		if (task.isViewReady()){
			if (!task.isBusy()) {
				DataView view = (DataView)task.getDataView();
				if (view.getState().isDeferred()) {
					task.setRefreshPending(true);
				} else {
					// Events stay off during the refresh and are turned back on afterwards.
					task.setEventsEnabled(false);
					task.getRefresher().refresh(task, true);
					task.setEventsEnabled(true);
				}
			}
		}
	}


}
