package com.torrazo.unipaas.gui;

import android.util.SparseArray;

/**
 * Specifies the kind of button.
 */
public enum ButtonType {
	/**
	 * The button is a push button.
	 */
	CTRL_BUTTON_PUSH(1),

	/**
	 * The button is an image button.
	 */
	CTRL_BUTTON_IMAGE(2),

	/**
	 * The button is a hypertext button.
	 */
	CTRL_BUTTON_HYPERTEXT(3),

	/**
	 * The button is a text on image button.
	 */
	CTRL_BUTTON_TEXT_ON_IMAGE(4);

	/**
	 * Values 1 to 4 are registered for fromValue; there is no getValue.
	 */
	private ButtonType(int value) {
		getButtonMap().put(value, this);
	}

	private static SparseArray<ButtonType> buttonMap;

	private static SparseArray<ButtonType> getButtonMap() {
		if (buttonMap == null) {
			synchronized (ButtonType.class) {
				if (buttonMap == null) {
					buttonMap = new SparseArray<ButtonType>();
				}
			}
		}
		return buttonMap;
	}

	/**
	 * Returns null for any number that is not 1 to 4.
	 */
	public static ButtonType fromValue(int value) {
		ButtonType type = getButtonMap().get(value);
		return type;
	}
}
