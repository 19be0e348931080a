package app.gui.subform;

import app.command.element.RollbackCommand;
import app.field.FieldTable;
import app.event.Event;
import app.data.query.FormControl;
import app.dataview.DataProcessor;
import app.links.ArgumentList;
import app.command3.ConfigValue;

import com.torrazo.unipaas.gui.WindowType;
import com.torrazo.unipaas.management.gui.EmptyHandler;

public class DefaultTaskHandler extends TaskHandler {

	@Override
	public ConfigValue onLoad(Task task) {
		// Only non-root tasks are flagged for refresh, and this happens before the base onLoad
		// applies state.
		if (!task.getDataController().isRoot())
			task.setNeedsRefresh(true);
		ConfigValue ret = super.onLoad(task);
		// When the task has no form, showDialog returns without dispatching.
		showDialog(task, 303, new EmptyHandler(task.getForm()));
		if(task.getTaskList().isKeepOldData() && task.getForm()!=null) {
			task.getForm().setWindowType(WindowType.MODAL);
		}

		return ret;
	}

	/**
	 * applies the picture text of the parent control to a nested task.
	 */
	@Override
	public void onUpdate(Task task, ArgumentList args) {
		if (task.isNested()
				&& (task.getSourceTask().getDataController().isRoot() || task
						.getDataController().isRoot())) {
			// Assumes the parent control of a nested task's form is a FormControl.
			task.applyPictureText(((FormControl) task.getForm()
					.getParentControl()).refreshPictureText());
		}
	}

	/** A subform control of the task names the sub-task the server opened for it (its openurl's newid): it is placed there. */
	@Override
	public void onBindData(Task task, FormControl control) {
		control.loadSubformTarget();
		control.getSubformTarget().setSubformControl(control);
	}

	@Override
	public void onReset(Task task) {
		
	}


	
	@Override
	public void onTaskChange(Task task, Task newTask) {
		((FieldTable)task.getDataView().getFieldTable()).clearFieldValues();
		
	}

	@Override
	public Task getParentTask(Task task) {
		
		// Falls back to the task itself when the processor has no context.
		return task.getDataController().getProcessor().getContext() != null ? 
				task.getDataController().getProcessor().getContext().getTable() : task;
	}

	@Override
	public DataProcessor getContext(Task task) {
		
		// A task of the server runs its commands through the processor that hands them to the server.
		return task.getDataController().getRemoteCommandsProcessor();
	}
	
	@Override
	public void markBusy(Task task) {
		
		task.setRowChanged(true);		
	}


	@Override
	public String translateText(String text) {
		return text;
	}

	@Override
	public boolean isInteractive(int command) {
		
		return false;
	}

	@Override
	public String filterText(Task task, String value, Event event) {
		return value;
	}

	@Override
	public void onCancel(Task task) {
		task.getCommandRunner().runCommand(RollbackCommand.RollbackType.CANCEL);		
	}
}
