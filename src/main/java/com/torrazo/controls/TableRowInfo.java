/*
 * Holds a row's index, row object and visibility for its owner table. refresh hands the row back
 * to the table's disposeItem.
 */
package com.torrazo.controls;

import com.torrazo.unipaas.gui.low.ItemList;

public class TableRowInfo {
	private TableControl table; // the owner table
	public int rowIndex;
	public ItemList row; // The row object
	public boolean visible;

	/**
	 * rowIndex stays 0 and row stays null until callers assign them.
	 */
	public TableRowInfo(int row, TableControl table) {
		this.table = table;
		this.row = null;
		visible = true;
	}

	public boolean isVisible() {
		return visible;
	}

	public void refresh() {
		table.disposeItem(this);
	}

}
