/*
 * Maps one-character access codes to constants; each constant registers under its code in a lazily
 * built SparseArray, so fromCode returns null for unknown codes.
 */
package app.common;

import android.util.SparseArray;

public enum AccessMode {
	NOACCESS ('\40'), // 32
	READ ('R'),
	WRITE ('W');

	private static SparseArray<AccessMode> codeMap;
	
	AccessMode(int code) {
		getCodeMap().put(code, this);
	}

	private static SparseArray<AccessMode> getCodeMap() {
		if (codeMap == null) 
			synchronized(AccessMode.class) {
				if (codeMap == null)
					codeMap = new SparseArray<AccessMode>();
			}
		return codeMap;
	}
	
    public static AccessMode fromCode(int code) {
        return getCodeMap().get(code);
    }
}
