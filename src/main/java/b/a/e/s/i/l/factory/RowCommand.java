/*
 * Shared base for commands that copy a cursor's row back into the context's plan. refreshValues
 * walks the cursor's start values by position. For each one it copies the null flag into the
 * plan's start key, and for non-null entries it stores the value converted for the column at the
 * same index.
 */
package b.a.e.s.i.l.factory;

import app.db.cursor.model.FieldValue;
import app.db.cursor.model.FieldValueList;
import app.db.cursor.model.QueryContext;
import app.db.schema.DbField;

public abstract class RowCommand extends AbstractDbCommand {
    /**
     * Refreshes client fields.
     */
    protected void refreshValues(final QueryContext queryContext) {
        final FieldValueList list = queryContext.getStartValues();
        FieldValueList values;
        values = getContext().getPlan().getStartKey();
        for (int t = 0; t < list.getSize(); t++) {
            // The plan's start key must have at least as many items as the cursor's start values,
            // since both are read at index t.
            final FieldValue value = values.getItem(t);
            value.setNullFlag(list.isNullAt(t));
            if (!value.isNullFlag()) {
                final DbField column = queryContext.getOptions().getColumns().get(t);
                value.setValue(getTable().getErrorCodes().convertValue(column, list.getItem(t).getValue()));
            }
        }
    }
}
