/*
 * Two control kinds, radio and button, coded 1 and 2; constructors fill a lazily created table
 * that fromValue reads, and any other code gives null.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum ControlKind {
	RADIO (1),
	BUTTON (2);

	private static SparseArray<ControlKind> valueMap;
	
	private ControlKind(int value) {
		getValueMap().put(value, this);
	}
	
	private static SparseArray<ControlKind> getValueMap() {
		if (valueMap == null) 
			synchronized (ControlKind.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<ControlKind>();
			}
		return valueMap;
	}
	
	public static ControlKind fromValue(int value) {
		return getValueMap().get(value);
	}
}
