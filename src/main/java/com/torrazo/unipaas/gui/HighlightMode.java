/*
 * Four highlight modes coded 1 to 4; constructors register each constant in a table created on
 * first use, and fromValue maps a code back, e.g. 2 to HIGHLIGHT_FRAME.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum HighlightMode {
	HIGHLIGHT_NONE (1),
	HIGHLIGHT_FRAME (2),
	HIGHLIGHT_BACKGROUND (3),
	HIGHLIGHT_BACKGROUND_CONTROLS (4);

	private static SparseArray<HighlightMode> valueMap;
	
	private HighlightMode(int value) {
		getValueMap().put(value, this);
	}
	
	private static SparseArray<HighlightMode> getValueMap() {
		if (valueMap == null) 
			synchronized (HighlightMode.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<HighlightMode>();
			}
		return valueMap;
	} 	
	
	/**
	 * Null for codes outside 1 to 4.
	 */
	public static HighlightMode fromValue(int value) {
		return getValueMap().get(value);
	}
}
