/*
 * Two row display modes coded 1 and 2, registered by their constructors in a table built on first
 * use; fromValue returns the matching mode or null.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum RowDisplayMode{
	None(1),
	RowHeight(2);
	
	private static SparseArray<RowDisplayMode> valueMap;

	private RowDisplayMode(int value){
		getValueMap().put(value, this);		
	}
	
	private static SparseArray<RowDisplayMode> getValueMap() {
		if (valueMap == null)
			synchronized (RowDisplayMode.class) {
				if (valueMap == null)
					valueMap = new SparseArray<RowDisplayMode>();
			}
		return valueMap;
	}
	
	public static RowDisplayMode fromValue(int value) {
		return getValueMap().get(value);
	}
}
