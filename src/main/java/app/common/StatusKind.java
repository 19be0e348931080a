/*
 * Registers each status kind under its character code in a lazily created SparseArray as the
 * constants are built.
 */
package app.common;

import android.util.SparseArray;

public enum StatusKind {
	BOX ('B'),
	STATUS ('S'),
	NONE('N') ;
	private static SparseArray<StatusKind> codeMap;
	
	private StatusKind(int code) {
		getCodeMap().put(code, this);

	}
	private static SparseArray<StatusKind> getCodeMap() {
		if (codeMap == null) 
			synchronized(StatusKind.class) {
				if (codeMap == null)
					codeMap = new SparseArray<StatusKind>();
			}
		return codeMap;
	}


}
