/*
 * Direction of a scroll step: forward or backward.
 */
package com.torrazo.unipaas.gui;

public enum ScrollDirection {
	SCROLL_FORWARD,
	SCROLL_BACKWARD;	
}
