/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (the served library's native code
 * can't load on this JVM). The password is taken and not used for encryption: the database is a plain
 * SQLite file run by android.database.sqlite.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

/**
 * An open database: hands each call on to an android.database.sqlite.SQLiteDatabase.
 */
public class SQLiteDatabase {
    /** Makes the cursors of a query; the stand-in only takes null, for the default cursor. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Loads the native libraries; android.database.sqlite needs none. */
    public static void loadLibs(Context context) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new QueryCursor(db.rawQuery(sql, selectionArgs));
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void close() {
        db.close();
    }

    private static class QueryCursor extends CursorWrapper implements Cursor {
        QueryCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
