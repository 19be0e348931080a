/*
 * Drops one reference to the table's statement handle, and asks the database to release the table
 * only when that is the last reference. If the session cache holds no handle for the table,
 * nothing runs and a default error is returned.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.session.StatementHandle;

public class ReleaseCommand extends AbstractDbCommand {
    /**
     * Executes database request.
     *
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        this.beforeExecute();
        StatementHandle h = this.getTable().getStatement(this.getRecord());
        final DatabaseError err = new DatabaseError();
        if (h != null) {
            if (h.isLastReference()) {
                err.setCode(this.getTable().getDatabase().release(this.getRecord()));
            }
            if (err.isDefault()) {
                // The reference is dropped only when the database release succeeded or was not
                // needed.
                h.release();
            }
            this.reportError(err);
        }
        return err;
    }
}
