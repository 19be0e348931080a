/*
 * A single-method contract for controls that accept an accessibility text.
 */
package com.torrazo.controls;

/**
 * A control that takes a text for accessibility services.
 */
public interface AccessibleControl
{
	public void setAccessibilityText(String text);
}
