/*
 * Top, center and bottom alignment coded 1 to 3; each constant keeps its code for getValue and
 * registers under it so fromValue can invert it.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum VerticalAlignment {
	TOP (1),
	CENTER (2),
	BOTTOM (3);

	private static SparseArray<VerticalAlignment> valueMap;
	private int value;
	
	private VerticalAlignment(int value){
		this.value = value;
		getValueMap().put(value, this);
	}
	
	private static SparseArray<VerticalAlignment> getValueMap() {
		if (valueMap == null) 
			synchronized (VerticalAlignment.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<VerticalAlignment>();
			}
		return valueMap;
	} 	
	
	public int getValue(){
		return value;
	}
	
	/**
	 * Any code other than 1, 2 or 3 returns null.
	 */
	public static VerticalAlignment fromValue(int value) {
		return getValueMap().get(value);
	}
}
