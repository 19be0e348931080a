/*
 * Maps numeric window type codes to constants and back: getValue gives a constant's code, and
 * fromValue finds the constant for a code.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum WindowType
{
	DEFAULT(1),
	
	SDI(2),
	
	CHILD_WINDOW(3),
	
	SPLITTER_CHILD_WINDOW(4),
	
	FLOATING(5),
	
	MODAL(6),
	
	APPLICATION_MODAL(7),
	
	TOOL(8),
	
	FIT_TO_MDI(9),
	
	MDI_CHILD(10),
	MDI_FRAME(11),
	
	/**
	 * special for logon dialog
	 */
	LOGON_APPLICATION_WINDOW(97),
	
	/**
	 * Codes jump from 11 to 97 and 98; a SparseArray stores only the keys in use, so the gap costs
	 * nothing.
	 */
	TK_DOCK_CHILD(98);
	
	
	private static SparseArray<WindowType> valueMap;
	 
	private int value;

	WindowType(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}
	 
	private static SparseArray<WindowType> getValueMap() {
		// Lazy loading of value map
		if( valueMap == null) {
			// Double locking for thread safety
			synchronized (WindowType.class) {
				if( valueMap == null) {
					valueMap = new SparseArray<WindowType>();
				}
			}
		}
		return valueMap;
	}
	
	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * Inverse of getValue, so fromValue(8) is TOOL; codes in the gap, such as 50, give null.
	 */
	public static WindowType fromValue(int value) {
		return getValueMap().get(value);
	 }	
	
	
}
