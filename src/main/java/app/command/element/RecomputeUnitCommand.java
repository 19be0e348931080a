/*
 * Dataview command tagged RECOMPUTE_UNIT that carries the class key of the unit and a recompute
 * level, set separately and read back through getters.
 */
package app.command.element;

import app.command3.ClassKey;
import app.dataview.OperationCode;

public class RecomputeUnitCommand extends DataviewCommand {
    private ClassKey unit;
    private int recomputeId;

    public RecomputeUnitCommand() {
        setSource(OperationCode.RECOMPUTE_UNIT);
    }

    public void setUnit(ClassKey unit) {
        this.unit = unit;
    }

    public void setRecomputeId(int recomputeId) {
        this.recomputeId = recomputeId;
    }

    public int getRecomputeId() {
        return recomputeId;
    }

    public ClassKey getUnit() {
        return unit;
    }
}
