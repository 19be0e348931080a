/*
 * Names the docking choices, from NONE to TOP, with no numeric codes attached.
 */
package com.torrazo.unipaas.gui;

public enum DockSide
{
	NONE, 
	BOTTOM, 
	FILL, 
	LEFT, 
	RIGHT, 
	TOP
}
