/*
 * Identifies a control either by its form data or by a screen control plus a position. equals and
 * hashCode compare screen, position and form together.
 */
package com.torrazo.unipaas.gui.low;

import app.data.query.ControlData;
import com.torrazo.unipaas.management.gui.ControlBase;

/**
 * Holds a reference to a control
 * 
 */
public class ControlRef {
	private ControlBase screen;
	private ControlData form;
	private int position;
	private CtrlDimension dimension;

	public ControlRef(ControlData form) {
		this.form = form;
	}

	public ControlBase getScreen() {
		return screen;
	}

	public ControlData getForm() {
		return form;
	}

	public int getPosition() {
		return position;
	}

	public CtrlDimension getDimension() {
		return dimension;
	}

	public boolean equals(Object o) {
		// screen and form are compared by identity with ==, not with equals.
		ControlRef ctrl = (ControlRef) o;
		if (ctrl == this)
			return true;
		if (ctrl == null)
			return false;
		if (ctrl.screen != screen)
			return false;
		if (ctrl.position != position)
			return false;
		if (ctrl.form != form)
			return false;
		return true;
	}

	public int hashCode() {
		// Hashes the same fields that equals compares.
		return java.util.Objects.hash(screen, position, form);
	}

	/**
	 * Position takes part in equals and hashCode, so a ref held in a hash map must not change
	 * position while stored.
	 */
	public void setPosition(int pos) {
		position = pos;
	}

	/**
	 * This constructor leaves form null; the other one leaves screen null and position 0.
	 */
	public ControlRef(ControlBase screen, int position) {
		this.screen = screen;
		this.position = position;
	}

}
