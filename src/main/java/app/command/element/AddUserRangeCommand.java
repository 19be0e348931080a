/*
 * Dataview command tagged ADD_USER_RANGE in its constructor that carries one LocateRange;
 * AddUserLocateCommand reuses the same field under another source code.
 */
package app.command.element;

import app.dataview.OperationCode;
import app.gui.subform.Task.LocateRange;

public class AddUserRangeCommand extends DataviewCommand {
    private LocateRange range;

    public AddUserRangeCommand() {
        setSource(OperationCode.ADD_USER_RANGE);
    }

    public void setRange(LocateRange range) {
        this.range = range;
    }

    public LocateRange getRange() {
        return range;
    }
}
