/*
 * Holds how one error is displayed: a status kind, STATUS unless the constructor is given one, and
 * a locked flag, false by default, that ErrorPolicy.applyPolicy treats as forcing a box.
 */
package app.session.state;

import app.common.StatusKind;

public class FlagState {
    private StatusKind status;
    private boolean locked;

    public FlagState() {
        setStatus(StatusKind.STATUS);
    }

    public FlagState(StatusKind v) {
        setStatus(v);
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return locked;
    }

    public StatusKind getStatus() {
        return status;
    }

    public void setStatus(StatusKind status) {
        this.status = status;
    }

}
