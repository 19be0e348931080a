/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement (the served library's native code
 * can't load on this JVM). The password is taken and not used for encryption: the database is a plain
 * SQLite file run by android.database.sqlite.
 */
package net.sqlcipher.database;

/**
 * A compiled statement: hands each call on to an android.database.sqlite.SQLiteStatement.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void execute() {
        try {
            statement.execute();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public long simpleQueryForLong() {
        try {
            return statement.simpleQueryForLong();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public String simpleQueryForString() {
        try {
            return statement.simpleQueryForString();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void close() {
        statement.close();
    }
}
