/*
 * Event command built with code 340 whose XML carries the task id, the magic event and object="1",
 * plus exitByMenu and closeSubformOnly, each written only when its flag is set.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class ExitCommand extends EventCommand {
    private boolean object,
                    exitByMenu;

    public ExitCommand() {
        super(340);
    }

    public void setObject(boolean object) {
        this.object = object;
    }

    public void setExitByMenu(boolean b) {
        this.exitByMenu = b;
    }

    public boolean isObject() {
        return object;
    }

    public boolean isExitByMenu() {
        return exitByMenu;
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        builder.appendMagicEvent(getEventId());

        // A false flag is omitted, not written as "0".
        if (isExitByMenu()) {
            builder.appendAttribute("exitByMenu", "1");
        }

        builder.appendAttribute("object", "1");
        builder.appendCloseSubform(isObject());
        return builder.build();
    }
}
