/*
 * Maps one-character mode codes to constants; each constructor registers itself in a lazily
 * created SparseArray, and initInternal returns the constant for a code, or null for an unknown
 * code.
 */
package app.event;

import android.util.SparseArray;

public enum EventModeCode {
	
	NONE('N'), 
	EDITING ('E'), 
	CONTROL ('C'), 
	RECORD_PRE_UPDATE ('R'), 
	RECORD_POST_UPDATE ('P');
	
	/**
	 * Has no initializer, so class initialization does not clear what the constant constructors
	 * stored.
	 */
	private static SparseArray<EventModeCode> codeTable;
	
	private static SparseArray<EventModeCode> getForceExit() {
		if (codeTable == null) {
			synchronized (EventModeCode.class) {
				if (codeTable == null) 
					codeTable = new SparseArray<EventModeCode>();
			}
		}
		return codeTable;
	}
	
	EventModeCode(int code) {
		getForceExit().put(code, this);
	}
	
	
	public static EventModeCode initInternal(int code) {
		return getForceExit().get(code);
	}

}
