package com.torrazo.unipaas.gui.low;

import android.view.View;

/**
 * The abstract class represents all controls that contain integer value.
 */
public abstract class IntValueControl extends ControlWrapper {
	
	/**
	 * Contains the actual value of the control
	 */
	protected int value;

	public IntValueControl(View parent) {
		super(parent);
	}
	
	/**
	 * Abstract method which sets the new value
	 */
	public abstract void setValue(int value);
	
	/**
	 * Getter of the value property
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Declared abstract, so every subclass must supply it.
	 */
	public abstract int getTopIndex();
}
