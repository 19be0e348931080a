/*
 * Maps integer codes to subform refresh modes. Each constant registers itself by code in a sparse
 * array at creation, and getCode gives the code back.
 */
package app.gui.subform;

import android.util.SparseArray;

public enum RefreshMode {
	NO_SUBFORM(-1), SET_FOCUS(0), FIRST_TIME(1), REFRESH(2);

	private int code;

	private RefreshMode(int code) {
		this.code = code;
		// The map is created on first use because constants are built before other static
		// initialization.
		getValueMap().put(code, this);
	}

	private static SparseArray<RefreshMode> valuesByCode;

	private static SparseArray<RefreshMode> getValueMap() {
		if (RefreshMode.valuesByCode == null) {
			synchronized (RefreshMode.class) {
				if (RefreshMode.valuesByCode == null) {
					RefreshMode.valuesByCode = new SparseArray<RefreshMode>();
				}
			}
		}
		return RefreshMode.valuesByCode;
	}

	public int getCode() {
		return code;
	}
}
