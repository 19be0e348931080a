/*
 * Maps the codes 1 to 4 to measurement units, registering them in a lazily created SparseArray as
 * the constants are built.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum MeasureUnit {
	DIALOG_UNITS(1),
	MILLIMETERS(2),
	INCHES(3),
	PIXELS(4);
	
	private static SparseArray<MeasureUnit> valueMap;
	 
	MeasureUnit(int value) {
		getValueMap().put(value, this);
	}
	 
	private static SparseArray<MeasureUnit> getValueMap() {
		// Lazy loading of value map
		if( valueMap == null) {
			// Double locking for thread safety
			synchronized (MeasureUnit.class) {
				if( valueMap == null) {
					valueMap = new SparseArray<MeasureUnit>();
				}
			}
		}
		return valueMap;
	}
	 
	/**
	 * For example fromValue(4) gives PIXELS; unlisted codes give null.
	 */
	public static MeasureUnit fromValue(int value) {
		return getValueMap().get(value);
	 }	
}
