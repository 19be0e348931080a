/*
 * Adds a user sort on one field of the named task. Attributes build a SortEntry, and setArgs wraps
 * it in a command that runs on the task's data controller.
 */
package app.command2;

import app.command.element.AddUserSortCommand;
import app.command.element.CommandFactory;
import app.links.AttributeSetter;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.engine.sort.SortEntry;
import app.device.xml.XmlParser;

public class SortAction extends BaseTaskAction {

	private SortEntry sortSpec;

	public SortAction() {
		super();
	}

	private void setSortSpec(SortEntry sortSpec) {
		this.sortSpec = sortSpec;
	}

	public SortEntry getSortSpec() {
		return sortSpec;
	}

	@Override
	public void setArgs(AttributeSetter currentTask) {
		Task task = (Task) DataManager.getInstance().findTask(getName());
		AddUserSortCommand sortCommand = CommandFactory.createAddUserSort(getName(), getSortSpec());
		task.getDataController().execute(sortCommand);
	}

	@Override
	public void setAttribute(String attr, String value) {
		// The first fieldindex creates the entry; a later fieldindex only changes its id.
		if (attr.equals("fieldindex")) {
			if (getSortSpec() == null) {
				setSortSpec(new SortEntry());
			}
			getSortSpec().setId(XmlParser.parseIntTrimmed(value));
		} else if (attr.equals("dir")) {
			// dir must come after fieldindex. The value 1 means ascending, and any other number
			// means descending.
			getSortSpec().setAscending(XmlParser.parseIntTrimmed(value)==1);
		} else {
			super.setAttribute(attr, value);
		}
	}

}
