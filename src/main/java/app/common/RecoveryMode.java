/*
 * Recovery modes, each registering itself under its character code ('N', 'F', 'D' or 'R') in a
 * SparseArray created on first use.
 */
package app.common;

import android.util.SparseArray;

// 復旧モード
public enum RecoveryMode {
	NORMAL('N'),
	FAST('F'),
	DAMAGED('D'),
	REINDEX('R');

	private static SparseArray<RecoveryMode> codeMap;
	private static SparseArray<RecoveryMode> codeMap() {
		if (codeMap == null) {
			synchronized(RecoveryMode.class) {
				if (codeMap == null) {
					codeMap = new SparseArray<RecoveryMode>();
				}
			}
		}
		return codeMap;
	}

	RecoveryMode(int c) {
		codeMap().put(c, this);
	}

}
