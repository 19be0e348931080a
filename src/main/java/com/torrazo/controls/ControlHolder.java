/*
 * Single accessor through which implementers expose their LineHelper model.
 */
package com.torrazo.controls;

public interface ControlHolder
{
	LineHelper getModel();
}
