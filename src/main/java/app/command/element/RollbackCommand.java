/*
 * Event command built with code 387 that adds a rollbackType attribute for any type other than
 * NONE; the nested enum pairs each type with a numeric code and registers it in a lookup map.
 */
package app.command.element;

import android.util.SparseArray;
import app.common.OperationType;
import com.prirara.java.elemnts.Holder;

public class RollbackCommand extends EventCommand {
    private RollbackType type;

    public RollbackCommand() {
        super(387);
        // Defaulting to NONE keeps rollbackType out of the XML until another type is set.
        setType(RollbackType.NONE);
    }

    public void setType(RollbackType type) {
        this.type = type;
    }

    @Override
    protected String getType() {
        return super.getType();
    }

    public RollbackType getRollbackType() {
        return type;
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        builder.appendMagicEvent(getEventId());

        if (getRollbackType() != RollbackType.NONE) {
            // The code is written as a single character, e.g. ROLLBACK's 82 becomes R.
            builder.appendAttribute("rollbackType", (char)getRollbackType().getCode());
        }

        return builder.build();
    }

    public enum RollbackType {
        NONE(32),
        CANCEL(67),
        ROLLBACK(82);

        private int code;
        private static SparseArray<RollbackType> codeMap;

        RollbackType(int type) {
            this.code = type;
            // Enum constructors may not read the enum's static fields, so registration goes
            // through the static getter, which creates the map on first use; codeMap has no
            // initializer, so nothing resets it after the constants are built.
            RollbackType.getCodeMap().put(type, this);
        }

        private static SparseArray<RollbackType> getCodeMap() {
            if (codeMap == null) {
                synchronized (OperationType.class) {
                    if (codeMap == null) {
                        codeMap = new SparseArray<RollbackType>();
                    }
                }
            }

            return codeMap;
        }

        public int getCode() {
            return code;
        }
    }
}
