/*
 * A list subclass that also keeps its own internal columns list; reorderColumns rebuilds that
 * internal list, not the list itself.
 */
package com.torrazo.controls;

import java.util.ArrayList;

public class TableColumnList extends ArrayList<TableColumn> {

	ArrayList<TableColumn> columns = new ArrayList<TableColumn>();

	public TableColumnList(TableControl table) {

	}

	
	/**
	 * list[k] is the old index of the column that goes to position k; for example, [2,0,1] puts
	 * the old third column first. Columns not named in list are dropped.
	 */
	public void reorderColumns(Integer[] list) {
		ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>(columns.size());

		for (int newIndex = 0; newIndex < list.length; newIndex++) {
			newColumns.add(newIndex, columns.get(list[newIndex]));
		}

		columns.clear();
		columns = newColumns;
	}
}
