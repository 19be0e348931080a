/*
 * GUI property names that parse resolves from text regardless of case.
 */
package com.torrazo.unipaas.gui;

public enum GuiProperty {
	CORRECTION, 
	ORIENTATION, 
	BORDERCOLOR,
	CORNERRADIUS,
	BORDERWIDTH,
	BORDERFOCUSWIDTH,
	BORDERFOCUSCOLOR,
	PICKER,
	POPUP,
	DEFAULTALIGNMENT,
	EDITDIALOG,
	ENTERANIMATION,
	EXITANIMATION,
	NAVIGATIONDRAWER,
	HINT,
	NOVALUE,
	KEYBOARD,
	RETURNKEY,
	KEYBOARDAUTOCORRECTION,
	KEYBOARDAUTOCOMPLETE;

	public static GuiProperty parse(String value) {
		try {
			// Locale.ROOT keeps upper-casing independent of the device language; null or unknown
			// names fall to NOVALUE, so "hint" gives HINT but "hints" gives NOVALUE.
			return valueOf(value.toUpperCase(java.util.Locale.ROOT));
		} catch (Exception e) {
			return NOVALUE;
		}
	}
}
