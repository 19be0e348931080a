/*
 * Three table sources coded 1 to 3; each constant stores its code for getValue and registers
 * itself under it in a table created on first use.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum TableSource {
	APPL_TBL (1),
	RT_INT_TBL (2),
	STUDIO_TBL (3);

	private static SparseArray<TableSource> valueMap;
	private int value;
	
	private TableSource(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}
	
	private static SparseArray<TableSource> getValueMap() {
		if (valueMap == null) 
			synchronized (TableSource.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<TableSource>();
			}
		return valueMap;
	} 	
	
	public int getValue() {
		return value;
	}
}
