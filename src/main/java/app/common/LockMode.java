/*
 * Lock modes, each registering itself under its character code in a SparseArray created on first
 * use, with a space standing for NOSHARE.
 */
package app.common;

import android.util.SparseArray;

// ロック状態
public enum LockMode {
	NOSHARE(' '),
	WRITE('W'),
	READ('R'),
	NONE('N');

	private static SparseArray<LockMode> codeMap;
	private static SparseArray<LockMode> codeMap() {
		if (codeMap == null) {
			synchronized(LockMode.class) {
				if (codeMap == null) {
					codeMap = new SparseArray<LockMode>();
				}
			}
		}
		return codeMap;
	}

	LockMode(int c) {
		codeMap().put(c, this);
	}

}
