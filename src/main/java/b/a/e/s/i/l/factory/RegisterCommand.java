/*
 * Creates a new cursor for the context's statement with a REGULAR join and registers it with the
 * database, using a formatted copy of the metadata row. On success it stores the cursor in the
 * session cache under the current context, where the other commands find it through getCursor.
 */
package b.a.e.s.i.l.factory;

import app.db.session.DatabaseError;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.schema.Annotation;

public class RegisterCommand extends AbstractDbCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        beforeExecute();
        final QueryContext queryContext = new QueryContext(getContext().getStatement());
        queryContext.setJoinType(JoinType.REGULAR);
        final DatabaseError err = new DatabaseError();
        Annotation annotation = (Annotation)getRow().clone();
        applyFormat(annotation);
        err.setCode(getTable().getDatabase().register(queryContext, annotation));
        if (err.isDefault()) {
            getTable().addCursor(getContext(), queryContext);
        }
        reportError(err);
        return err;
    }
}
