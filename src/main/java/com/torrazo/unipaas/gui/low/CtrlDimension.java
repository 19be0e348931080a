/*
 * Wraps one ControlData value given at construction and read back through getMode.
 */
package com.torrazo.unipaas.gui.low;

import app.data.query.ControlData;

public class CtrlDimension {

	private ControlData mode;

	public ControlData getMode() {
		return mode;
	}
	public CtrlDimension(ControlData mode) {
		this.mode = mode;
	}
}
