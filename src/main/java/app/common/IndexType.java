/*
 * Maps the two index-type character codes to constants through a SparseArray filled during
 * construction; fromCode returns null for any other code.
 */
package app.common;

import android.util.SparseArray;

public enum IndexType {
	ACCORDING_TO_INDEX ('A'), 
	UNIQUE ('U');
	private static SparseArray<IndexType> codeMap;

	IndexType(int code) {
		getCodeMap().put(code, this);

	}

	private static SparseArray<IndexType> getCodeMap() {
		if (codeMap == null) 
			synchronized(IndexType.class) {
				if (codeMap == null)
					codeMap = new SparseArray<IndexType>();
			}
		return codeMap;
	}
	
    public static IndexType fromCode(int code) {
        return getCodeMap().get(code);
    }

}
