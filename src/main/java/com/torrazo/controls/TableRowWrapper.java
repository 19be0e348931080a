/*
 * Takes a TableRowInfo but keeps no reference to it and holds no state.
 */
package com.torrazo.controls;

public class TableRowWrapper {
	public TableRowWrapper(TableRowInfo rowInfo) {
	}
}
