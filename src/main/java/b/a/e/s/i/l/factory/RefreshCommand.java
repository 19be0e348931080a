/*
 * Refreshes the current row on the registered cursor, then copies the cursor's start values into
 * the plan's start key. Unlike FetchCommand, the values are copied back and afterExecute runs even
 * when the refresh fails.
 */
package b.a.e.s.i.l.factory;

import app.common.CommonUtils;
import app.db.session.DatabaseError;
import app.db.cursor.model.QueryContext;

public class RefreshCommand extends RowCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        beforeExecute();
        final DatabaseError err = new DatabaseError();
        QueryContext queryContext = getTable().getCursor(getContext());
        CommonUtils.assertTrue(queryContext != null);
        err.setCode(getTable().getDatabase().refresh(queryContext));
        refreshValues(queryContext);
        afterExecute();
        reportError(err);
        return err;
    }
}
