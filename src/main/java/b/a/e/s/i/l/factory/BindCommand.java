/*
 * Binds the current table to the table given to setTarget, using a formatted copy of the metadata
 * row. reportError then fills the error arguments when the bind fails.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.schema.Annotation;
import app.db.schema.Table;

public class BindCommand extends AbstractDbCommand {
    private Table target;

    public final void setTarget(final Table target) {
        this.target = target;
    }

    public DatabaseError execute() {
        final DatabaseError err = new DatabaseError();
        Annotation annotation = (Annotation)getRow().clone();
        applyFormat(annotation);
        err.setCode(getTable().getDatabase().bind(getRecord(), getTarget(), annotation));
        reportError(err);
        return err;
    }

    public final Table getTarget() {
        return target;
    }
}
