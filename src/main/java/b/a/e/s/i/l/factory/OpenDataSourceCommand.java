/*
 * Opens the data source named by the formatted alias of the metadata row and keeps the name the
 * database hands back in dataSource. When there is no metadata row it returns DATASOURCE_NOT_EXIST
 * without calling reportError. On a DATASOURCE_OPEN failure, the overridden reportError puts the
 * data source name into the first error argument.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.cursor.model.ErrorCode;
import app.db.schema.Annotation;
import com.prirara.java.elemnts.Holder;

public class OpenDataSourceCommand extends AbstractDbCommand {

    String dataSource = "";

    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        final DatabaseError err = new DatabaseError();
        try {
            if (this.getRow() != null) {
                Annotation annotation = (Annotation)this.getRow().clone();
                this.applyFormat(annotation);
                // openDataSource may replace the held value, and the result is stored back into
                // dataSource even when the call fails.
                Holder<String> h = new Holder<String>(this.dataSource);
                err.setCode(this.getTable().getDatabase().openDataSource(annotation.getAlias(), h));
                this.dataSource = h.value;
            }
            else {
                err.setCode(ErrorCode.DATASOURCE_NOT_EXIST);
            }
        }
        catch (Exception e) {
            throw new UnsupportedOperationException();
        }
        if (this.getRow() != null) {
            this.reportError(err);
        }
        return err;
    }

    @Override
    public void reportError(final DatabaseError err) {
        super.reportError(err);
        if (err.getCode() == ErrorCode.DATASOURCE_OPEN) {
            // For example, a dataSource of "orders" gives ", data source: orders" as the argument
            // at index 0.
            err.setArg(", data source: " + this.dataSource, 0);
        }
    }
}
