/*
 * Left, center and right alignment coded 1 to 3; each constant keeps its code for getValue and
 * registers it in a shared table for fromValue.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum HorizontalAlignment {
	LEFT (1),
	CENTER (2),
	RIGHT (3);

	private static SparseArray<HorizontalAlignment> valueMap;
	private int value;

	private HorizontalAlignment(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}

	private static SparseArray<HorizontalAlignment> getValueMap() {
		if (valueMap == null) 
			synchronized (HorizontalAlignment.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<HorizontalAlignment>();
			}
		return valueMap;
	} 	

	public int getValue() {
		return value;
	}

	/**
	 * Inverse of getValue for codes 1 to 3; any other code gives null.
	 */
	public static HorizontalAlignment fromValue(int value) {
		return getValueMap().get(value);
	}
}
