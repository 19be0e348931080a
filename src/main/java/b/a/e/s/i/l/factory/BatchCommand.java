/*
 * Runs a batch request against the table's database and converts the values it hands back. execute
 * clones the metadata row and formats its alias with applyFormat. It passes argValues through a
 * Holder so the database call can replace the array, then converts each non-null returned value
 * using the entry of columns at the same index. Set the public fields tableName, columnTypes,
 * argValues and columns before execute; argValues serves as both input and output.
 */
package b.a.e.s.i.l.factory;

import app.common.FieldType;
import app.db.session.DatabaseError;
import app.db.cursor.model.ErrorCode;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import com.prirara.java.elemnts.Holder;

public class BatchCommand extends AbstractDbCommand {

    public String tableName;
    public FieldType[] columnTypes;
    public Object[] argValues;
    public DbField[] columns;

    @Override
    protected void reportError(final DatabaseError err)
    {
        super.reportError(err);
    }


    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        final DatabaseError err = new DatabaseError();
        try {
            // Without a metadata row the request is not attempted, and BAD_OPEN is returned with
            // no error arguments filled.
            if (this.getRow() != null) {
                Annotation annotation = (Annotation)this.getRow().clone();
                this.applyFormat(annotation);
                // The Holder lets executeBatch return a different array, which replaces argValues
                // afterwards.
                Holder<Object[]> h = new Holder<Object[]>(this.argValues);
                err.setCode(this.getTable().getDatabase().executeBatch(annotation,
                        this.tableName, this.columnTypes, h, this.columns));
                this.argValues = h.value;
                for (int i = 0; i < this.argValues.length; i++) {
                    if (this.argValues[i] != null) {
                        Object o = this.getTable().getErrorCodes().convertValue(this.columns[i],
                                this.argValues[i]);
                        this.argValues[i] = o;
                    }
                }
            }
            else {
                err.setCode(ErrorCode.BAD_OPEN);
            }
        }
        catch (Exception e) {
            // Any exception in the block surfaces as UnsupportedOperationException, including one
            // from clone or from value conversion.
            throw new UnsupportedOperationException();
        }
        // reportError reads the metadata row, so it is only called when one exists.
        if (this.getRow() != null) {
            reportError(err);
        }
        return err;
    }
}
