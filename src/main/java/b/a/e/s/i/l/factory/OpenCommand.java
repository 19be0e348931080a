/*
 * Opens the current table in its database and counts opens through a StatementHandle kept by the
 * session cache. The database open call runs only when the handle is not yet referenced. Each
 * successful execute acquires the handle once more, including runs that skip the call. Set the
 * database name and access options before execute; the lock and recovery modes are fixed to WRITE
 * and NORMAL.
 */
package b.a.e.s.i.l.factory;

import app.common.AccessMode;
import app.common.LockMode;
import app.common.RecoveryMode;
import app.db.session.DatabaseError;
import app.db.session.StatementHandle;
import app.db.schema.Annotation;

import java.io.FileNotFoundException;

public class OpenCommand extends AbstractDbCommand {

    private String databaseName;

    private AccessMode openOptions;

    public final void setDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
    }

    public DatabaseError execute() {
        beforeExecute();
        final DatabaseError err = new DatabaseError();
        StatementHandle origin = getTable().getStatement(getRecord());
        // When the cache has no handle for this table, a new one is created for the record and
        // given this cache.
        if (origin == null) {
            origin = new StatementHandle(getRecord());
            origin.setCache(getTable());
        }
        if (!origin.isReferenced()) {
            try {
                final Annotation annotation = (Annotation) getRow().clone();
                applyFormat(annotation);
                err.setCode(getTable().getDatabase().open(getRecord(), annotation, getDatabaseName(),
                        this.getOpenOptions(), LockMode.WRITE, RecoveryMode.NORMAL, null));
            } catch (FileNotFoundException e) {
                // A missing database file is rethrown as an unchecked exception, with the original
                // exception kept as its cause.
                throw new RuntimeException("The SQLite database couldn't be opened.", e);
            }
        }
        if (err.isDefault()) {
            origin.acquire();
        }
        reportError(err);
        return err;
    }

    public final AccessMode getOpenOptions() {
        return this.openOptions;
    }

    public final String getDatabaseName() {
        return this.databaseName;
    }

    public final void setOpenOptions(final AccessMode openOptions) {
        this.openOptions = openOptions;
    }
}
