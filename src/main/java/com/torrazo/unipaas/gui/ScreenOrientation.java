/*
 * Screen orientations parsed case-insensitively from text; null or unrecognised input gives
 * NOVALUE.
 */
package com.torrazo.unipaas.gui;

public enum ScreenOrientation {
	PORTRAIT, LANDSCAPE, NOVALUE;

	public static ScreenOrientation parse(String value) {
		try {
			return valueOf(value.toUpperCase(java.util.Locale.ROOT));
		} catch (Exception e){
			return NOVALUE;
		}
	}
}
