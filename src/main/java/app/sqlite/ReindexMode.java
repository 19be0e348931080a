/*
 * Lists three reindex modes numbered 0 to 2. Each constant's constructor stores its number in a
 * SparseArray that getLookup creates on first use.
 */
package app.sqlite;

import android.util.SparseArray;

public enum ReindexMode {

	REINDEX_CLOSE_MODE(0),
	CREATE_MODE(1),
	REINDEX_OPEN_MODE(2);
	
	 private ReindexMode(final int type){ getLookup().put(type, this);}
	 private static  SparseArray<ReindexMode> lookup;

	 private static SparseArray<ReindexMode> getLookup(){
		 if(lookup == null){
			synchronized (ReindexMode.class){
				if(lookup == null){
					lookup = new SparseArray<ReindexMode>();
				}
			}
		 }
		 return lookup;
	 }
	
}
