/*
 * Maps the integer codes 1 to 7 to border-style constants; fromValue turns a stored code back into
 * its constant, or null for any other code.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum ControlDimension {
	CTRL_DIM_2D(1), 
	CTRL_DIM_3D(2),
	CTRL_DIM_3D_SUNKEN(3),
	CTRL_DIM_WINDOWS_3D(4),
	CTRL_DIM_WINDOWS(5),
	CTRL_DIM_EMBOSS(6),
	CTRL_DIM_NO_BORDER(7),
	;
	
	/**
	 * Must stay without an initializer, because one would run after the constants are built and
	 * discard the entries they put here.
	 */
	private static SparseArray<ControlDimension> valueMap;
	 
	ControlDimension(int value) {
		getValueMap().put(value, this);
	}
	 
	private static SparseArray<ControlDimension> getValueMap() {
		// Lazy loading of value map
		if( valueMap == null) {
			// Double locking for thread safety
			synchronized (ControlDimension.class) {
				if( valueMap == null) {
					valueMap = new SparseArray<ControlDimension>();
				}
			}
		}
		return valueMap;
	}
	 
	public static ControlDimension fromValue(int value) {
		return getValueMap().get(value);
	 }
}
