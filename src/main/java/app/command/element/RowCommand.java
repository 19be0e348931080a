/*
 * Event command built with code 545 that sends the task id, the magic event and the row as ditidx.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class RowCommand extends EventCommand {
    private int row;

    public RowCommand() {
        super(545);
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        builder.appendMagicEvent(getEventId());
        // A row of Integer.MIN_VALUE leaves ditidx out; the default 0 is written.
        builder.appendDitIdx(getRow());
        return builder.build();
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
