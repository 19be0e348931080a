/*
 * Float coordinate pair whose constructor narrows its double arguments to float, so precision may
 * drop.
 */
package com.torrazo.unipaas.gui;

public class FloatPoint {
	public float xPos;
	public float yPos;

	public FloatPoint(double x, double y) {
		this.xPos = (float) x;
		this.yPos = (float) y;
	}
}
