/*
 * Passes the name, factory and version straight to SQLCipher's SQLiteOpenHelper. onCreate and
 * onUpgrade are empty, so opening a new file or one with another version changes nothing in it.
 */
package app.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the database file named; the gateway creates its tables itself, so creating and upgrading
 * the file add nothing.
 */
public class DbOpenHelper extends SQLiteOpenHelper {
    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
