/*
 * The default setBackColor hands the colour to setBackgroundColor when the control is also
 * Paintable, and otherwise does nothing.
 */
package com.torrazo.controls;

import com.torrazo.unipaas.env.MgColor;

import Controls.com.torrazo.support.Paintable;

/**
 * A control that takes a back colour; one that does not set it itself paints it as its background.
 */
public interface ColorConsumer extends AccessibleControl
{
	public default void setBackColor(MgColor color)
	{
		if (this instanceof Paintable)
			((Paintable) this).setBackgroundColor(color);
	}
}
