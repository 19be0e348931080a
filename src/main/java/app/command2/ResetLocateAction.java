/*
 * Clears the user locate on the named task by running a dataview command with code
 * RESET_USER_LOCATE on the task's data controller.
 */
package app.command2;

import app.command.element.CommandFactory;
import app.command.element.DataviewCommand;
import app.dataview.OperationCode;
import app.links.AttributeSetter;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

public class ResetLocateAction extends BaseTaskAction {

	public ResetLocateAction() {
		super();
	}

	@Override
	public void setArgs(AttributeSetter currentTask) {
		// The task must exist; its id comes from the taskid attribute.
		Task task = (Task) DataManager.getInstance().findTask(getName());
		DataviewCommand sortCommand = CommandFactory.createWithCode(getName(), OperationCode.RESET_USER_LOCATE);
		task.getDataController().execute(sortCommand);
	}

}
