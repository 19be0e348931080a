/*
 * Search result markers; NOT_FOUND carries -1, which getValue returns, and each constant is also
 * registered under its code in a table created on first use.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum SearchResult {
	NOT_FOUND (-1);

	private static SparseArray<SearchResult> valueMap;
	private int value;
	
	private SearchResult(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}
	
	private static SparseArray<SearchResult> getValueMap() {
		if (valueMap == null) 
			synchronized (SearchResult.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<SearchResult>();
			}
		return valueMap;
	} 	
	
	public int getValue() {
		return value;
	}
}
