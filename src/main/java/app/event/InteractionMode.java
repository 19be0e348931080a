/*
 * Three interaction levels numbered 0 to 2; as each constant is constructed, it registers itself
 * under its number in a lazily created SparseArray.
 */
package app.event;

import android.util.SparseArray;

public enum InteractionMode {
	NONE(0),
	NON_INTERACTIVE(1),
	ALL (2);
	
	private static SparseArray<InteractionMode> modeTable;
	
	private static SparseArray<InteractionMode> getLookup(){
		if (modeTable == null) {
			synchronized (InteractionMode.class) {
				if (modeTable == null) 
					modeTable = new SparseArray<InteractionMode>();
			}
		}
		return modeTable;
	}
	
	InteractionMode(int code) {
		getLookup().put(code, this);
	}
}
