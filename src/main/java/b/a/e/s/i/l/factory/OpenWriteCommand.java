/*
 * Starts a write transaction when the session cache has statements, and marks the cache open so
 * that TransactionCommand will later run. With no statements it returns a default error and does
 * nothing else.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.cursor.model.TransactionAction;

public class OpenWriteCommand extends AbstractDbCommand {

    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        final DatabaseError err = new DatabaseError();
        // The cursor id is set before getTable() so that getCursorId skips the metadata-row lookup
        // when the cache is fetched.
        setCursorId(10);
        final boolean start = getTable().hasStatements();
        if (start) {
            // Once the cache is known, the cursor id is switched to the cache's own id.
            setCursorId(getTable().getCursorId());
            beforeExecute();
            getTable().setOpen(start);
            err.setCode(getTable().getDatabase().executeTransaction(TransactionAction.OPEN_WRITE.getCode()));
            reportError(err);
        }
        return err;
    }
}
