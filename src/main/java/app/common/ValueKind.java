/*
 * Value kinds registered by integer code in a SparseArray created on first use; fromCode returns
 * null for a code that is not registered.
 */
package app.common;

import android.util.SparseArray;

// 値種別
public enum ValueKind {
	STRING(1),
	NORMAL(2);

	private static SparseArray<ValueKind> codeMap;
	private static SparseArray<ValueKind> codeMap() {
		if (codeMap == null) {
			synchronized(ValueKind.class) {
				if (codeMap == null) {
					codeMap = new SparseArray<ValueKind>();
				}
			}
		}
		return codeMap;
	}

	ValueKind(int code) {
		codeMap().put(code, this);
	}

	public static ValueKind fromCode(int code) {
		ValueKind val = codeMap().get(code);
		return val;
	}

}
