/*
 * Groups a SQL string, its compiled SQLCipher statement, a cursor, an id, state flags and table
 * and column references.
 */
package app.sqlite;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteStatement;

public class CursorHandle 
{

	public String sql;
	public SQLiteStatement statement;
	public Cursor cursor;
	public int cursorId;
	public boolean isClosed;
	public boolean isPrepared;
	public boolean isOpenK;
	public String columnRef;
	public String tableRef;
}
