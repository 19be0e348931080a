/*
 * Lists four drop targets (table, index, view, primary key) numbered 1 to 4. Each constant
 * registers its number in a lazily built SparseArray.
 */
package app.sqlite;

import android.util.SparseArray;

public enum DropType {

	SQL3_DROP_TABLE(1),
	SQL3_DROP_INDEX(2),
	SQL3_DROP_VIEW(3),
	SQL3_DROP_PRMKEY(4);
	
	 private DropType(final int type){ getLookup().put(type, this);}
	 private static  SparseArray<DropType> lookup;

	 private static SparseArray<DropType> getLookup(){
		 if(lookup == null){
			synchronized (DropType.class){
				if(lookup == null){
					lookup = new SparseArray<DropType>();
				}
			}
		 }
		 return lookup;
	 }
	
}
