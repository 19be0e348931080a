/*
 * Maps the integer codes -1, 0 and 1 to the directions BACK, NONE and FORE, keeping each constant
 * in a lookup table keyed by its code.
 */
package app.gui.subform;

import android.util.SparseArray;

public enum Direction {
	BACK(-1), NONE(0), FORE(1);

	private Direction(int value) {
		// Enum constants are built before the class's other static setup, so the map is created
		// lazily here rather than by a field initializer.
		getValueMap().put(value, this);
	}

	private static SparseArray<Direction> valuesByCode;

	private static SparseArray<Direction> getValueMap() {
		if (Direction.valuesByCode == null) {
			synchronized (Direction.class) {
				if (Direction.valuesByCode == null) {
					Direction.valuesByCode = new SparseArray<Direction>();
				}
			}
		}
		return Direction.valuesByCode;
	}


}
