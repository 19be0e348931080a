/*
 * Holds the horizontal scroll bar settings coded 1 to 3. Each constant keeps its own code and also
 * registers it in a shared SparseArray during class initialization.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum HorizontalScrollBarMode
{
	HORIZONTAL_SCROLL_BAR_YES(1),
	HORIZONTAL_SCROLL_BAR_NO(2),
	HORIZONTAL_SCROLL_BAR_WORD_WRAP(3);
	
	private static SparseArray<HorizontalScrollBarMode> valueMap;
	 
	private int value;
	
	HorizontalScrollBarMode(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}
	 
	private static SparseArray<HorizontalScrollBarMode> getValueMap() {
		// Lazy loading of value map
		if( valueMap == null) {
			// Double locking for thread safety
			synchronized (HorizontalScrollBarMode.class) {
				if( valueMap == null) {
					valueMap = new SparseArray<HorizontalScrollBarMode>();
				}
			}
		}
		return valueMap;
	}
	
	/**
	 * Returns the code given at declaration, e.g. 3 for HORIZONTAL_SCROLL_BAR_WORD_WRAP.
	 */
	public int getValue()
	{
		return this.value;
	}
}
