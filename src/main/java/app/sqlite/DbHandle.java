/*
 * Pairs a database name and path with its open SQLCipher database and a failure flag, exception
 * and error code.
 */
package app.sqlite;

import net.sqlcipher.database.SQLiteDatabase;

public class DbHandle{
	
	public SQLiteDatabase database;
	public String name;
	public String path;
	public boolean failed;
	public Exception error;
	public int errorCode;
	
	public DbHandle(String dbName, String dbPath){
		this.name = dbName;
		this.path = dbPath;
	}
	
}
