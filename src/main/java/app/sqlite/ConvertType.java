/*
 * Lists value conversion modes numbered 0 to 4. Each constant registers its number in a
 * SparseArray that is built when the first constant is constructed.
 */
package app.sqlite;

import android.util.SparseArray;

public enum ConvertType {
	NORMAL_TYPE(0),
	DATE_TO_DATE(1),
	DATETIME_TO_CHAR(2),
	DATETIME4_TO_CHAR(3),
	DATE_TO_SQLCHAR(4);
	
	 private ConvertType(final int type){ getLookup().put(type, this);}
	 private static  SparseArray<ConvertType> lookup;

	 private static SparseArray<ConvertType> getLookup(){
		 if(lookup == null){
			synchronized (ConvertType.class){
				if(lookup == null){
					lookup = new SparseArray<ConvertType>();
				}
			}
		 }
		 return lookup;
	 }

	
}
