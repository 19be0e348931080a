/*
 * Grid cell position; the constructor takes the column first, then the row.
 */
package com.torrazo.unipaas.gui;

public class IntPoint {
	public int row;
	public int column;

	public IntPoint(int column, int row) {
		this.column = column;
		this.row = row;
	}
}
