package app.gui.subform;

import app.field.DataView;
import app.field.FieldDefinition;
import app.event.Event;
import app.event.RTEvent;
import app.data.query.FormControl;
import app.data.query.Property;
import app.data.query.TableForm;
import app.dataview.DataProcessor;
import app.dataview.TransactionController;
import app.links.ArgumentList;
import app.command3.ConfigValue;
import app.common.MessageCatalog;

import com.torrazo.unipaas.management.gui.MenuListener;

public abstract class TaskHandler {

	public abstract void onUpdate(Task task, ArgumentList args);

	public abstract void onTaskChange(Task task, Task newTask);

	public abstract void onReset(Task task);

	public abstract void markBusy(Task task);

	public abstract boolean isInteractive(int command);

	public abstract String filterText(Task task, String value, Event event);

	public abstract String translateText(String text);

	public abstract DataProcessor getContext(Task task);

	/*
	 * Default implementation returns null to indicate that there is no parent task.
	 */
	public Task getParentTask(Task task) {
		return null;
	}

	/*
	 * Check if allow close task.
	 */
	public boolean canClose(Task task) {
		return true;
	}

	public void onStop(Task task) {
	}

	/*
	 * Process user interface events if the task type supports them.
	 */
	public boolean canHandle(RTEvent base) {
		return (false);
	}

	public void applyState(Task task) {
		task.getDataController().getRowController()
				.setChunkSize(((DataView)task.getDataView()).getChunkSize());
	}

	/**
	 * resets the parent control property of a nested task and applies the task state.
	 */
	public ConfigValue onLoad(Task task) {
		ConfigValue result = ConfigValue.EMPTY;

		// For a nested task whose own or source controller is root, property 286 of its parent
		// control is set to "0" before the state is applied.
		if (task.isNested()
				&& (task.getDataController().isRoot() || task.getSourceTask().getDataController().isRoot()))
			task.getForm()
					.getParentControl()
					.getProp(286)
					.setValue("0");

		applyState(task);
		return (result);
	}

	public void onAttach(Task task) {
	}

	/**
	 * Registers a sub task with its transaction: unless it has one already, the sub task's data
	 * joins the transaction open in its ancestors, or opens its own.
	 */
	public void registerTask(Task task, TransactionController transaction) {
		transaction.ensureTransaction();
	}

	/** Refreshes the task's view, and with subforms the subforms it holds. */
	public void refresh(Task task, boolean withSubforms) {
		task.refreshView();
		if (withSubforms)
			task.refreshSubforms(false);
	}

	public ConfigValue getIdleState(Task task) {
		return (ConfigValue.EMPTY);
	}

	public void onDisplayChanged(Task task, boolean sameTask) {
	}

	public void onDetach(Task task) {
	}

	public void onPause(Task task) {
	}

	public void onResume(Task task) {
	}

	public void onCancel(Task task) {
	}

	public void onBind(Task task, FieldDefinition field) {
	}

	public void onBindData(Task task, FormControl control) {
	}

	public void onDisplayEvent(Task task, ArgumentList args) {
	}

	public void setEventValue(Task task, FieldDefinition field) {
	}

	public void onActivate(Task task) {
	}

	public ConfigValue getNavigation(Task task) {
		return (task.getCommandRunner().runCommand('T'));
	}

	public void activate(Task task) {
		task.setReadOnly(true);
	}

	public void setFlags(Task task, boolean tableTable, boolean isDataDeleted) {
		task.closeDisplay(tableTable, isDataDeleted);
	}

	protected void showDialog(Task task, int code, MenuListener handler) {
		if (task.getForm() == null)
			return;
		task.getForm().getItem(code).attachMenuListener(handler);
	}

	/**
	 * computes the status of the given task: an error status when the task is not displayed,
	 * or when it cannot be closed while its form is open.
	 */
	static public ConfigValue computeStatus(Task task) {
		// Only the first error found is kept: the not-displayed check comes before the close
		// check.
		ConfigValue pendingStatus = ConfigValue.EMPTY;

		// The locate limit is applied before any status check.
		task.applyLocateLimit();

		if (!task.isDisplayed())
			pendingStatus = new ConfigValue(MessageCatalog.brktabStrErrForm);

		// Check if task/subform is in process
		if (pendingStatus.isDefault())
		{
			if (!task.getView().canClose(task))
			{
				TableForm frmaTbl = (TableForm)task.getForm();
				if (frmaTbl != null && frmaTbl.isFrameSet())
					pendingStatus = new ConfigValue(MessageCatalog.chkErrOfflineNotSupportFrameInterface);

			}
		}

		return pendingStatus;
	} // computeStatus


	/**
	 * Sets the pending flag from the input enable property, unless the task has started
	 * and has a non zero depth.
	 */
	static public void updateEnabledState(Task task) {
		Property inpEnabProp = task.getProperty(619);

		// Started tasks at nonzero depth always get false; others take the input-enable property.
		if (!task.isStartedFlag() || task.getDepthValue() == 0)
			task.setPendingFlag(inpEnabProp.getValueBoolean2());
		else
			task.setPendingFlag(false);
	}
}
