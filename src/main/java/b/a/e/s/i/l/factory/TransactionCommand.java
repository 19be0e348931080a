/*
 * Ends the transaction that OpenWriteCommand marked open, using the chosen action, which is COMMIT
 * unless another is given. It runs only while the session cache is marked open. It clears that
 * mark after a successful call, so a second execute does nothing.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.cursor.model.TransactionAction;

public class TransactionCommand extends AbstractDbCommand {
    private TransactionAction mode;

    public TransactionCommand() {
        setMode(TransactionAction.COMMIT);
    }

    public void setMode(final TransactionAction mode) {
        this.mode = mode;
    }

    public DatabaseError execute() {
        final DatabaseError err = new DatabaseError();
        // As in OpenWriteCommand, the cursor id is set first so that getTable() fetches the cache
        // without reading the metadata row.
        setCursorId(10);
        if (getTable().isOpen()) {
            beforeExecute();
            err.setCode(getTable().getDatabase().executeTransaction(getMode().getCode()));
            reportError(err);
            if (err.isDefault()) {
                getTable().setOpen(false);
            }
        }
        return err;
    }

    public TransactionCommand(final TransactionAction mode) {
        setMode(mode);
    }

    public TransactionAction getMode() {
        return mode;
    }
}
