/*
 * Event command built with code 14 whose XML carries the task id, the magic event and
 * reversible="0", plus closeSubformOnly="1" when the flag is set.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class ReversibleCommand extends EventCommand {
    private boolean reversible;

    public ReversibleCommand() {
        super(14);
    }

    public void setReversible(boolean reversible) {
        this.reversible = reversible;
    }

    public boolean isReversible() {
        return reversible;
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        builder.appendMagicEvent(getEventId());
        builder.appendAttribute("reversible", "0");
        builder.appendCloseSubform(isReversible());
        return builder.build();
    }
}
