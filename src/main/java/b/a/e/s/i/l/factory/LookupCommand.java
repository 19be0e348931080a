/*
 * Runs a lookup on the current table with a formatted copy of the metadata row and the value given
 * to setParameterValue. The overridden reportError first lets the base fill the table name and
 * error location, then replaces the first argument with the parameter value.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.schema.Annotation;

public class LookupCommand extends AbstractDbCommand {
    private String parameterValue;

    public final void setParameterValue(final String parameterValue) {
        this.parameterValue = parameterValue;
    }

    /**
     * Executes database request.
     *
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        final DatabaseError err = new DatabaseError();
        Annotation annotation = (Annotation) this.getRow().clone();
        this.applyFormat(annotation);
        err.setCode(this.getTable().getDatabase().lookup(this.getRecord(), annotation, this.getParameterValue()));
        this.reportError(err);
        return err;
    }

    public final String getParameterValue() {
        return this.parameterValue;
    }

    @Override
    protected void reportError(final DatabaseError err) {
        super.reportError(err);
        if (!err.isDefault()) {
            // The base call sets the arguments to the table name and then the symbol. Index 0 now
            // holds the looked-up value instead, so the message names the value rather than the
            // table.
            err.getArgs()[0] = this.getParameterValue();
        }
    }
}
