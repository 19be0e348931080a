package com.torrazo.unipaas.gui;

import android.util.SparseArray;

/**
 * class defines what is the type of subform
 *
 */
public enum SubformType {
	/**
	 * Subform kinds, with codes starting at 1.
	 */
	CTRL_SUBFORM_PROGRAM(1),
	CTRL_SUBFORM_SUBTASK(2),
	CTRL_SUBFORM_FORM(3),
	CTRL_SUBFORM_NONE(4);
	
	private static SparseArray<SubformType> valueMap;

	/**
	 * Registers the code through the lazy map, since a constant cannot touch the enum's statics
	 * directly.
	 */
	SubformType(int value) {
		getValueMap().put(value, this);
	}

	private static SparseArray<SubformType> getValueMap() {
		// Lazy loading of value map
		if( valueMap == null) {
			// Double locking for thread safety
			synchronized (SubformType.class) {
				if( valueMap == null) {
					valueMap = new SparseArray<SubformType>();
				}
			}
		}
		return valueMap;
	}

	/**
	 * Returns null for codes outside 1 to 4.
	 */
	public static SubformType fromValue(int value) {
		return getValueMap().get(value);
	}
}
