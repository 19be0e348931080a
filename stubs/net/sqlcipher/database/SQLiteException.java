/*
 * Stand-in for SQLCipher's exception of the same name (the served library's native code can't load on
 * this JVM). The password is taken and not used for encryption: the database is a plain SQLite file
 * run by android.database.sqlite.
 */
package net.sqlcipher.database;

import android.database.SQLException;

/**
 * An SQLite error; the stand-in turns each android.database.sqlite exception into the one of this
 * package that has the same name.
 */
public class SQLiteException extends SQLException {
    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }

    /**
     * A helper the SQLCipher class does not have: the first instanceof test that matches picks the
     * exception of the same name here, so the base SQLiteException test must stay last. Non-SQLite
     * exceptions return unchanged, and the Android one is kept as the cause.
     */
    static RuntimeException from(RuntimeException e) {
        String msg = e.getMessage();
        SQLiteException r;
        if (e instanceof android.database.sqlite.SQLiteConstraintException) r = new SQLiteConstraintException(msg);
        else if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) r = new SQLiteDatabaseCorruptException(msg);
        else if (e instanceof android.database.sqlite.SQLiteAbortException) r = new SQLiteAbortException(msg);
        else if (e instanceof android.database.sqlite.SQLiteDoneException) r = new SQLiteDoneException(msg);
        else if (e instanceof android.database.sqlite.SQLiteFullException) r = new SQLiteFullException(msg);
        else if (e instanceof android.database.sqlite.SQLiteMisuseException) r = new SQLiteMisuseException(msg);
        else if (e instanceof android.database.sqlite.SQLiteDiskIOException) r = new SQLiteDiskIOException(msg);
        else if (e instanceof android.database.sqlite.SQLiteException) r = new SQLiteException(msg);
        else return e;
        r.initCause(e);
        return r;
    }
}
