/*
 * Lists SQLite's five storage classes numbered 0 to 4. The constructors fill a lazily built
 * SparseArray that fromValue reads.
 */
package app.sqlite;

import android.util.SparseArray;

/**
 * Describes SQLite datatype possible values
 */
public enum SqliteType {
	SQLITE_NULL(0),
	SQLITE_INTEGER(1),
	SQLITE_FLOAT(2),
	SQLITE_TEXT(3), 
	SQLITE_BLOB(4);
	 
	 SqliteType(final int type){ getLookup().put(type, this);}
	 private static  SparseArray<SqliteType> lookup;
	 
	 private static SparseArray<SqliteType> getLookup(){
		 if(lookup == null){
			synchronized (SqliteType.class){
				if(lookup == null){
					lookup = new SparseArray<SqliteType>();
				}
			}
		 }
		 return lookup;
	 }
	 
	 /**
	  * Returns null for any number outside 0 to 4.
	  */
	 public static SqliteType fromValue(int value) {
		 return getLookup().get(value);
	 }
}
