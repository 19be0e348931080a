/*
 * Updates the current row through the registered cursor, after checkAccess finds the UPDATE flag
 * and bindValues copies the plan's values into the cursor. Before the update, each key column of
 * type TIME_STRING with a non-zero offset also marks a second column as key: the one whose table
 * field number equals that offset.
 */
package b.a.e.s.i.l.factory;

import app.common.CommonUtils;
import app.common.FieldType2;
import app.db.session.DatabaseError;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.QueryContext;
import app.db.schema.DbField;

public class UpdateCommand extends AbstractDbCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        DatabaseError err = new DatabaseError();
        beforeExecute();
        err = checkAccess(CursorFlag.UPDATE);
        if (err.isDefault()) {
            QueryContext queryContext = getTable().getCursor(getContext());
            CommonUtils.assertTrue(queryContext != null);
            bindValues(queryContext);
            for (int t = 0; t < queryContext.getOptions().getColumns().size(); t++) {
                DbField col = queryContext.getOptions().getColumns().get(t);
                // Example: if column 2 is a keyed TIME_STRING with offset 5, the inner loop finds
                // the column whose record field number is 5 and sets its key flag.
                if (col.getType() == FieldType2.TIME_STRING && col.getOffset() != 0 &&
                        queryContext.getOptions().getKeyFlags().get(t)) {
                    int i = 0;
                    while (i < queryContext.getOptions().getColumns().size()) {
                        DbField colSelect = queryContext.getOptions().getColumns().get(i);
                        // Each column's index selects its field in the record, and that field's
                        // number is compared with the offset; the search stops at the first match.
                        if (this.getRecord().fields.get(colSelect.getIndex()).getNumber() == col.getOffset()) {
                            break;
                        }
                        i++;
                    }
                    queryContext.getOptions().getKeyFlags().set(i, true);
                }
            }

            err.setCode(getTable().getDatabase().update(queryContext));
            reportError(err);
        }
        return err;
    }
}
