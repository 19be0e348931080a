/*
 * Sends a locate request for one field of a task. The range's non-null minimum and maximum are
 * converted with Record.readField, using the field's type and size, and the command then runs on
 * the task's data controller.
 */
package app.command2;

import app.command.element.AddUserRangeCommand;
import app.command.element.CommandFactory;
import app.links.AttributeSetter;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.data.view.Field;
import app.data.view.Record;
import com.prirara.java.elemnts.Holder;

/**
 * Same flow as RangeFilterAction, but builds its command with createAddUserLocate.
 */
public class RangeAddAction extends RangeFilterAction {

	public RangeAddAction() {
		super();
	}

	@Override
	public void setArgs(AttributeSetter currentTask) {
		Task task = (Task) DataManager.getInstance().findTask(getName());
		// Field numbers in the range are 1-based, so field number 1 reads data view field 0.
		Field fieldDescription = task.getDataView().getField((int) getRange().getFieldNumber() - 1);
		Holder<Integer> extraInt = new Holder<Integer>(0);
		AddUserRangeCommand rangeCommand = CommandFactory.createAddUserLocate(getName(), getRange());

		// A bound is converted and copied into the command's range only when it is not null.
		if (!getRange().isNullMin()) {
			String sb = Record.readField(getRange().getMinValue(), fieldDescription.getType(), fieldDescription.getSize(), true, fieldDescription
					.getType(), extraInt);
			rangeCommand.getRange().setMinValue(sb);

			int decimal = extraInt.value;
		}

		if (!getRange().isNullMax()) {
			String sb = Record.readField(getRange().getMaxValue(), fieldDescription.getType(), fieldDescription.getSize(), true, fieldDescription
					.getType(), extraInt);
			rangeCommand.getRange().setMaxValue(sb);

			int decimal = extraInt.value;
		}
		task.getDataController().execute(rangeCommand);
	}


}
