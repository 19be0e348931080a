/*
 * Removes the cursor registered for the current context, first from the database and then from the
 * session cache. A missing cursor is not an error here: the default error is still passed to
 * reportError and returned.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.cursor.model.QueryContext;

public class RemoveCommand extends AbstractDbCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        this.beforeExecute();
        DatabaseError err = new DatabaseError();
        QueryContext queryContext = this.getTable().getCursor(this.getContext());
        if (queryContext != null) {
            err.setCode(this.getTable().getDatabase().remove(queryContext));
            // The cursor leaves the cache even when the database call returns an error.
            this.getTable().removeCursor(this.getContext());
        }
        this.reportError(err);
        return err;
    }
}
