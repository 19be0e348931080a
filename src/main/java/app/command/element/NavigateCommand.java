/*
 * Event command built with code 268 that sends a navigation request with task id, field id, magic
 * event, optional row index and direction.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class NavigateCommand extends EventCommand {
    private int ditIdx,
                fieldId,
                direction;

    public NavigateCommand() {
        super(268);
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        builder.appendFieldId(getFieldId());
        builder.appendMagicEvent(getEventId());
        // Omitted only when ditIdx is Integer.MIN_VALUE; the field default 0 is still written as
        // ditidx="0".
        builder.appendDitIdx(getDitIdx());
        // Direction is always written, even when it is 0.
        builder.appendAttribute("direction", getDirection());
        return builder.build();
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setDitIdx(int ditIdx) {
        this.ditIdx = ditIdx;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public int getDirection() {
        return direction;
    }

    public int getDitIdx() {
        return ditIdx;
    }

    public int getFieldId() {
        return fieldId;
    }
}
