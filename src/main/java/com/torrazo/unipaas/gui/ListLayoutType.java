package com.torrazo.unipaas.gui;

import android.util.SparseArray;

/**
 * An enum describing the layout type for presenting a list of items
 * */
public enum ListLayoutType {
	COLUMN (1),

	TABLE (2);
	

	/**
	 * Kept without an initializer, which would otherwise reset it after the constants register.
	 */
	private static SparseArray<ListLayoutType> valueMap;
	
	private ListLayoutType(int value) {
		getValueMap().put(value, this);
	}
	
	private static SparseArray<ListLayoutType> getValueMap() {
		if (valueMap == null) 
			synchronized (ListLayoutType.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<ListLayoutType>();
			}
		return valueMap;
	} 	
	
	/**
	 * Null unless 1 or 2.
	 */
	public static ListLayoutType fromValue(int value) {
		return getValueMap().get(value);
	}
}
