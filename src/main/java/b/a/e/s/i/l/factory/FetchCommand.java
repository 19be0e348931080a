/*
 * Fetches a row on the registered cursor with DUMMY_FETCH added to its options. On success,
 * refreshValues copies the fetched values back into the plan's start key.
 */
package b.a.e.s.i.l.factory;

import app.common.CommonUtils;
import app.db.session.DatabaseError;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.QueryContext;

public class FetchCommand extends RowCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        beforeExecute();
        final DatabaseError err = new DatabaseError();
        QueryContext queryContext = getTable().getCursor(getContext());
        CommonUtils.assertTrue(queryContext != null);
        queryContext.getOptions().addFlag(CursorFlag.DUMMY_FETCH);
        err.setCode(getTable().getDatabase().fetch(queryContext));
        if (err.isDefault()) {
            refreshValues(queryContext);
            afterExecute();
        } else {
            // NO_RECORD is returned without error arguments, so reaching the end of the rows shows
            // only through the code.
            if (err.getCode() != ErrorCode.NO_RECORD)
                reportError(err);
        }
        return err;
    }

}
