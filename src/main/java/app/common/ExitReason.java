/*
 * Exit reasons, each with an integer code. Each constant's constructor registers it under that
 * code in a SparseArray that is created on first use.
 */
package app.common;

import android.util.SparseArray;

// 終了理由
public enum ExitReason {
	NORMAL(0),
	CANCEL_WITH_NO_ROLLBACK(1),
	CANCEL_IS_QUIT(2),
	RT_REFRESH_VIEW_USE_CURRENT_ROW(3),
	EXIT_DUE_TO_ERROR(4);

	// コードと終了理由のマップ
	private static SparseArray<ExitReason> codeMap;
	private static SparseArray<ExitReason> codeMap() {
		if (codeMap == null) {
			synchronized(ExitReason.class) {
				if (codeMap == null) {
					codeMap = new SparseArray<ExitReason>();
				}
			}
		}
		return codeMap;
	}

	ExitReason(int code) {
		codeMap().put(code, this);
	}
}
