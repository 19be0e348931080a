/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (the served library's native code
 * can't load on this JVM). The password is taken and not used for encryption: the database is a plain
 * SQLite file run by android.database.sqlite.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens (and creates) the database file named; hands on to android.database.sqlite.SQLiteOpenHelper.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory argument is dropped and null passed, so every query gets the default cursor,
        // whereas SQLCipher's helper hands the factory on to the database it opens.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null) database = new SQLiteDatabase(db);
        return database;
    }

    /** The password is taken and not used: the stand-in does not encrypt. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            return wrap(helper.getWritableDatabase());
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
