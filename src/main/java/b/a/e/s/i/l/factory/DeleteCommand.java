/*
 * Deletes through the cursor registered for the current query context, but only after checkAccess
 * finds the DELETE flag on the statement.
 */
package b.a.e.s.i.l.factory;

import app.common.CommonUtils;
import app.db.session.DatabaseError;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.QueryContext;

public class DeleteCommand extends AbstractDbCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        DatabaseError err = new DatabaseError();
        beforeExecute();
        // checkAccess returns a new error object that replaces the one above. When the flag is
        // missing it carries READ_ONLY and the table name, and no delete is attempted.
        err = checkAccess(CursorFlag.DELETE);
        if (err.isDefault()) {
            QueryContext queryContext = getTable().getCursor(getContext());
            // The cursor must already be registered for this context, as RegisterCommand does with
            // addCursor.
            CommonUtils.assertTrue(queryContext != null);
            err.setCode(getTable().getDatabase().delete(queryContext));
            reportError(err);
        }
        return err;
    }
}
