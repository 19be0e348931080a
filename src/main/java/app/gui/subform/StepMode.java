/*
 * Maps integer codes to step modes, with fromCode giving the constant for a code.
 */
package app.gui.subform;

import android.util.SparseArray;

public enum StepMode {
	NONE(0), STEP(1), FAST(2);

	private StepMode(int value) {
		getValueMap().put(value, this);
	}

	private static SparseArray<StepMode> valuesByCode;

	private static SparseArray<StepMode> getValueMap() {
		if (StepMode.valuesByCode == null) {
			synchronized (StepMode.class) {
				if (StepMode.valuesByCode == null) {
					StepMode.valuesByCode = new SparseArray<StepMode>();
				}
			}
		}
		return StepMode.valuesByCode;
	}


	public static StepMode fromCode(int mode) {
		// A code with no constant yields null: fromCode(2) gives FAST, while fromCode(3) gives
		// null.
		return StepMode.getValueMap().get(mode);
	}
}
