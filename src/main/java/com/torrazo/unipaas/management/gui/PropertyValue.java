/*
 * An immutable wrapper around one string, set in the constructor and read through getValue.
 */
package com.torrazo.unipaas.management.gui;

/**
 * A value given to a property of every control of a form.
 */
public class PropertyValue {
	private final String value;

	public PropertyValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
