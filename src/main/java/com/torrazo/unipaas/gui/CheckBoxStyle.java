/*
 * Four check box styles coded 1 to 4; the constructor keeps each code for getValue and registers
 * the constant in a shared table, so fromValue maps a code back, for example 3 to
 * CHECKBOX_MAIN_STYLE_SWITCH.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

/**
 * An enum describes the various CheckBox styles 
 */
public enum CheckBoxStyle {
	CHECKBOX_MAIN_STYLE_BOX (1),
	CHECKBOX_MAIN_STYLE_BUTTON (2),
	CHECKBOX_MAIN_STYLE_SWITCH (3),
	CHECKBOX_MAIN_STYLE_TWO_STATE_BUTTON (4);

	private static SparseArray<CheckBoxStyle> valueMap;
	private int value;
	
	private CheckBoxStyle(int value){
		this.value = value; 
		getValueMap().put(value, this);
	}
	
	private static SparseArray<CheckBoxStyle> getValueMap() {
		if (valueMap == null) 
			synchronized (CheckBoxStyle.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<CheckBoxStyle>();
			}
		return valueMap;
	} 	
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns null when no style has that code.
	 */
	public static CheckBoxStyle fromValue(int value) {
		return getValueMap().get(value);
	}
}
