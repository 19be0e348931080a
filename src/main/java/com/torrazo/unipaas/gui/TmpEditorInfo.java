/*
 * Immutable record of a table editor's pending text: every field is final and set once in the
 * constructor; text is read as a public field, the control and line through getters.
 */
package com.torrazo.unipaas.gui;

import app.data.query.FormControl;

/** The text still pending in a table's editor, with the control and the table line it belongs to. */
public class TmpEditorInfo {
	private final FormControl control;
	private final int line;
	public final String text;

	public TmpEditorInfo(FormControl control, int line, String text) {
		this.control = control;
		this.line = line;
		this.text = text;
	}

	public FormControl getControl() {
		return control;
	}

	public int getLine() {
		return line;
	}
}
