/*
 * Three auto-fit modes, each bound to a numeric code; every constructor registers its constant in
 * a lazily built table that fromValue reads.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum AutoFitMode {
	AUTO_FIT_NONE (1),
	AUTO_FIT_AS_CONTROL (2),
	AUTO_FIT_AS_CALLED_FORM (3);

	private static SparseArray<AutoFitMode> valueMap;
	
	private AutoFitMode(int value) {
		getValueMap().put(value, this);
	}
	
	private static SparseArray<AutoFitMode> getValueMap() {
		if (valueMap == null) 
			synchronized (AutoFitMode.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<AutoFitMode>();
			}
		return valueMap;
	} 	
	
	/**
	 * Unknown codes such as 0 or 4 yield null.
	 */
	public static AutoFitMode fromValue(int value) {
		return getValueMap().get(value);
	}
}
