/*
 * Event command whose event id comes from the constructor; it writes the task id and magic event,
 * then realRefresh from the location unless useLocation is set, and keepUserSort="1" when that
 * flag is set. sortId is stored but not written to the XML.
 */
package app.command.element;

import app.common.StartMode;
import com.prirara.java.elemnts.Holder;

public class UserSortCommand extends EventCommand {
    private StartMode location;
    private boolean keepUserSort;
    private int sortId;
    private boolean useLocation;

    public UserSortCommand(int eventId) {
        super(eventId);
    }

    public void setLocation(StartMode location) {
        this.location = location;
    }

    public void setKeepUserSort(boolean keepUserSort) {
        this.keepUserSort = keepUserSort;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public int getSortId() {
        return sortId;
    }

    public void setUseLocation(boolean useLocation) {
        this.useLocation = useLocation;
    }

    public boolean isUseLocation() {
        return useLocation;
    }

    public boolean isKeepUserSort() {
        return keepUserSort;
    }

    public StartMode getLocation() {
        return location;
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        builder.appendMagicEvent(getEventId());

        // createUserSort sets useLocation, so those commands never write realRefresh;
        // createUserSortFromTask leaves it false, so realRefresh follows the parsed location
        // unless that location is NONE.
        if (!isUseLocation()) {
            builder.appendRealRefresh(getLocation());
        }

        if (isKeepUserSort()) {
            builder.appendAttribute("keepUserSort", "1");
        }

        return builder.build();
    }
}
