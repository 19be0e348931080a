/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the served library's native code can't load on this
 * JVM). The password is taken and not used for encryption: the database is a plain SQLite file run by
 * android.database.sqlite.
 */
package net.sqlcipher;

/**
 * A query result; the same members as {@link android.database.Cursor}.
 */
public interface Cursor extends android.database.Cursor {
}
