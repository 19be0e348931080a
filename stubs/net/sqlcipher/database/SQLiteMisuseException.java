/*
 * Stand-in for SQLCipher's exception of the same name (the served library's native code can't load on
 * this JVM). The password is taken and not used for encryption: the database is a plain SQLite file
 * run by android.database.sqlite.
 */
package net.sqlcipher.database;

public class SQLiteMisuseException extends SQLiteException {
    public SQLiteMisuseException(String error) {
        super(error);
    }
}
