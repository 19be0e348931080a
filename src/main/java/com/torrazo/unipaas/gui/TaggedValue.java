/*
 * Pairs a Control type and a size, both fixed at construction, with a text field that stays
 * publicly writable.
 */
package com.torrazo.unipaas.gui;

import app.data.query.Control;

public class TaggedValue {
	private Control valueType;
	private int size;
	public String text;

	public TaggedValue(Control valueType, int size, String text) {
		this.valueType = valueType;
		this.size = size;
		this.text = text;
	}

	public final int getSize() {
		return this.size;
	}

	public final Control getValueType() {
		return this.valueType;
	}

}
