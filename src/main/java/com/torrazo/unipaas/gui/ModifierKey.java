/*
 * Keyboard modifier combinations coded by character values; each constant keeps its code for
 * getValue and registers it for reverse lookup by fromValue.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum ModifierKey {
	MODIFIER_ALT (65), //'A'
	MODIFIER_CTRL (67), // 'C'
	MODIFIER_SHIFT (83), // 'S'
	MODIFIER_NONE (32), // 'Blank'
	MODIFIER_SHIFT_CTRL (88), // 'X'
	MODIFIER_ALT_CTRL (89), // 'Y'
	MODIFIER_ALT_SHIFT (90); // 'Z';

	private static SparseArray<ModifierKey> valueMap;
	private int value; 
		
	private ModifierKey(int value){
		this.value = value;
		getValueMap().put(value, this);
	}
	
	private static SparseArray<ModifierKey> getValueMap() {
		if (valueMap == null) 
			synchronized (ModifierKey.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<ModifierKey>();
			}
		return valueMap;
	} 	
	
	public int getValue(){
		return value;
	}
	
	/**
	 * A code outside the seven listed, such as 66, gives null; 88 gives MODIFIER_SHIFT_CTRL.
	 */
	public static ModifierKey fromValue(int value) {
		return getValueMap().get(value);
	}
}
