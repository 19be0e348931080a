/*
 * Tri-state check values numbered 1 to 3 that convert both ways. getValue gives the number, and
 * fromValue looks it up in a SparseArray that each constant fills while it is constructed,
 * returning null for unmatched numbers.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum CheckState2 {
	UNCHECKED(1), CHECKED(2), INDETERMINATE(3);

	private int value;

	private CheckState2(int value) {
		this.value = value;
		getStateMap().put(value, this);
	}

	private static SparseArray<CheckState2> stateMap;

	private static SparseArray<CheckState2> getStateMap() {
		if (stateMap == null) {
			synchronized (CheckState2.class) {
				if (stateMap == null) {
					stateMap = new SparseArray<CheckState2>();
				}
			}
		}
		return stateMap;
	}

	public int getValue() {
		return value;
	}

	public static CheckState2 fromValue(int value) {
		CheckState2 state = getStateMap().get(value);
		return state;
	}
}
