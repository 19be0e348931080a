/*
 * Builds a user range on one field of a task from attributes and runs it through the task's data
 * controller. The fieldindex attribute must come first, because it creates the range that min,
 * max, null_min and null_max then change. setArgs converts each non-null bound into the field's
 * form before the command executes.
 */
package app.command2;

import app.command.element.AddUserRangeCommand;
import app.command.element.CommandFactory;
import app.links.AttributeSetter;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.data.view.Field;
import app.data.view.Record;
import app.device.xml.XmlParser;
import com.prirara.java.elemnts.Holder;

public class RangeFilterAction extends BaseTaskAction {

	public RangeFilterAction() {
		super();
	}

	@Override
	public boolean isReady(){
		// The action is ready only once the named task has a display form.
		Task task = (Task) DataManager.getInstance().findTask(this.getName());
		return task.hasDisplayForm();
	}

	private Task.LocateRange range = null;

	private void setRange(Task.LocateRange range) {
		this.range = range;
	}

	public Task.LocateRange getRange() {
		return range;
	}

	@Override
	public void setArgs(AttributeSetter currentTask) {
		Task task = (Task) DataManager.getInstance().findTask(getName());
		// The range's field number is 1-based; subtracting 1 gives the data view index, so field 3
		// reads index 2.
		Field fieldDescription = task.getDataView().getField((int) getRange().getFieldNumber() - 1);
		Holder<Integer> extraInt = new Holder<Integer>(0);
		AddUserRangeCommand rangeCommand = CommandFactory.createAddUserRange(getName(), getRange());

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

	@Override
	public void setAttribute(String attr, String value) {
		if (attr.equals("fieldindex")) {
			// A repeated fieldindex keeps the first range and its field number.
			if (getRange() == null) {
				// A new range starts with both bounds null and skipped, so a bound that no later
				// attribute names stays that way.
				Task.LocateRange range = new Task.LocateRange();
				range.setNullMin(true);
				range.setNullMax(true);
				range.setSkipMin(true);
				range.setSkipMax(true);
				setRange(range);
				getRange().setFieldNumber(XmlParser.parseIntTrimmed(value));
			}
		} else if (attr.equals("min")) {
			// A min value clears both the null flag and the skip flag of the lower bound.
			getRange().setMinValue(value);
			getRange().setNullMin(false);
			getRange().setSkipMin(false);
		} else if (attr.equals("null_min")) {
			// null_min keeps the lower bound null but stops skipping it; null_max does the same
			// for the upper bound.
			getRange().setNullMin(true);
			getRange().setSkipMin(false);
		} else if (attr.equals("null_max")) {
			getRange().setNullMax(true);
			getRange().setSkipMax(false);
		} else if (attr.equals("max")) {
			// A max value clears both the null flag and the skip flag of the upper bound.
			getRange().setMaxValue(value);
			getRange().setSkipMax(false);
			getRange().setNullMax(false);
		} else {
			super.setAttribute(attr, value);
		}
	}
}
