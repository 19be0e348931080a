/*
 * A mutable width and height; the setters change it in place, so a Size shared between owners
 * changes for all of them.
 */
package com.prirara.java.elemnts;

/** A width and a height in pixels. */
public class Size {
	private int width;
	private int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
