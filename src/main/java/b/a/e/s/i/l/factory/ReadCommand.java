/*
 * Reads through the cursor registered for the current context. The result code goes to
 * reportError, which fills the error arguments only when the code is not the default.
 */
package b.a.e.s.i.l.factory;

import app.common.CommonUtils;
import app.db.session.DatabaseError;
import app.db.cursor.model.QueryContext;

public class ReadCommand extends AbstractDbCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        beforeExecute();
        final DatabaseError err = new DatabaseError();
        QueryContext queryContext = getTable().getCursor(getContext());
        CommonUtils.assertTrue(queryContext != null);
        err.setCode(getTable().getDatabase().read(queryContext));
        if (!err.isDefault()) {
        }
        reportError(err);
        return err;
    }
}
