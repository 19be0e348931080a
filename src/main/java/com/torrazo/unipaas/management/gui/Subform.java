/*
 * Wraps one ControlBase, possibly null; isValid is false for a null control or one that reports
 * itself disposed, so check it before each use.
 */
package com.torrazo.unipaas.management.gui;

/**
 * The subform control a form is shown in.
 */
public class Subform {
	private final ControlBase control;

	public Subform(ControlBase control) {
		this.control = control;
	}

	/**
	 * The subform may be used while its control still belongs to a form.
	 */
	public boolean isValid() {
		return control != null && !control.isDisposed();
	}
}
