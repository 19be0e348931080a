/*
 * Event command built with code 294 that writes the task id, the magic event, its id as the object
 * attribute and, unless the location is NONE, a realRefresh attribute.
 */
package app.command.element;

import app.common.StartMode;
import com.prirara.java.elemnts.Holder;

public class CurrentLocationCommand extends EventCommand {
    private int id;
    private StartMode location;

    public CurrentLocationCommand() {
        super(294);
    }

    public void setLocation(StartMode location) {
        this.location = location;
    }

    public void setId(int id) {
        this.id = id;
    }

    public StartMode getLocation() {
        return location;
    }

    public int getId() {
        return id;
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        // Attribute order is taskid, magicevent, object, then the optional realRefresh.
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        builder.appendMagicEvent(getEventId());
        builder.appendAttribute("object", getId());
        builder.appendRealRefresh(getLocation());
        return builder.build();
    }
}
