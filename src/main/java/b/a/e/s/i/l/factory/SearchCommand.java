/*
 * Runs a search on the current table with a formatted copy of the metadata row and the clause
 * given to setFilterClause. When the result is not the default, reportError fills the error
 * arguments.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.schema.Annotation;

public class SearchCommand extends AbstractDbCommand {

    private String filterClause;

    public final void setFilterClause(final String filterClause) {
        this.filterClause = filterClause;
    }

    public DatabaseError execute() {
        final DatabaseError err = new DatabaseError();
        Annotation annotation = (Annotation) this.getRow().clone();
        this.applyFormat(annotation);
        err.setCode(this.getTable().getDatabase().search(this.getRecord(), annotation, this.getFilterClause()));
        this.reportError(err);
        return err;
    }

    public final String getFilterClause() {
        return this.filterClause;
    }
}
