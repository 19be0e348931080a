/*
 * Lists the affinity kinds numbered 1 to 5. Each constant's constructor records its number in a
 * SparseArray that getLookup creates when the first constant is built.
 */
package app.sqlite;

import android.util.SparseArray;

/**
 *  Types that affinity can get.
 *
 */
public enum AffinityType {

	TYPE_AFFINITY_TEXT(1),
	TYPE_AFFINITY_NUMERIC(2),
	TYPE_AFFINITY_INTEGER(3),
	TYPE_AFFINITY_REAL(4),
	TYPE_AFFINITY_NONE(5);
	
	 private AffinityType(final int type){ getLookup().put(type, this);}
	 private static  SparseArray<AffinityType> lookup;

	 private static SparseArray<AffinityType> getLookup(){
		 if(lookup == null){
			synchronized (AffinityType.class){
				if(lookup == null){
					lookup = new SparseArray<AffinityType>();
				}
			}
		 }
		 return lookup;
	 }
	
}
