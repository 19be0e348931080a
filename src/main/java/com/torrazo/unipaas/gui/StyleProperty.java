package com.torrazo.unipaas.gui;

/** refers to a style property */
public enum StyleProperty{
	/**
	 * No numeric codes; constants are identified by name or ordinal only.
	 */
	BACKGROUND_COLOR, BORDER_COLOR, CORNER_RADIUS, BORDER_WIDTH, BORDER_FOCUS_WIDTH, 
	BORDER_VISIBLE, BORDER_FOCUS_COLOR, GRADIENT_STYLE, GRADIENT_COLOR;
}
