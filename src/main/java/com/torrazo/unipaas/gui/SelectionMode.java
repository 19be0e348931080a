package com.torrazo.unipaas.gui;

import android.util.SparseArray;

/**
 * Specifies how many items of the control can be selected
 */
public enum SelectionMode {
	/**
	 * Only one row can be selected at a time
	 */
	SINGLE(1),

	/**
	 * Several rows can be selected at the same time
	 */
	MULTIPLE(2);

	private int value;

	/**
	 * The value is both stored and registered, so getValue and fromValue round-trip.
	 */
	private SelectionMode(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}

	private static SparseArray<SelectionMode> valueMap;

	private static SparseArray<SelectionMode> getValueMap() {
		if (valueMap == null) {
			synchronized (SelectionMode.class) {
				if (valueMap == null) {
					valueMap = new SparseArray<SelectionMode>();
				}
			}
		}
		return valueMap;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for a value with no constant, for example 0 or 3.
	 */
	public static SelectionMode fromValue(int value) {
		SelectionMode type = getValueMap().get(value);
		return type;
	}
}
