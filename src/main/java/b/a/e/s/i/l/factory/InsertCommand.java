/*
 * Inserts a row through the registered cursor. checkAccess must find the INSERT flag, and then
 * bindValues copies the plan's start key into the cursor's start values before the database insert
 * runs.
 */
package b.a.e.s.i.l.factory;

import app.common.CommonUtils;
import app.db.session.DatabaseError;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.QueryContext;

public class InsertCommand extends AbstractDbCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        DatabaseError err = new DatabaseError();
        beforeExecute();
        // Without the INSERT flag, the READ_ONLY error from checkAccess is returned and nothing is
        // bound or inserted.
        err = checkAccess(CursorFlag.INSERT);
        if (err.isDefault()) {
            QueryContext queryContext = getTable().getCursor(getContext());
            CommonUtils.assertTrue(queryContext != null);
            bindValues(queryContext);
            err.setCode(getTable().getDatabase().insert(queryContext));
            reportError(err);
        }
        return err;
    }
}
