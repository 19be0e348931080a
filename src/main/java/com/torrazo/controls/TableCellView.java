/*
 * Contract for a table cell: position, start row, size, flags, enablement, push-button check and
 * column data.
 */
package com.torrazo.controls;

public interface TableCellView {


	public void setFlag(int flag, boolean b);
	public boolean isPushButton();
	public boolean isEnabled3();
	public TableColumn getCellData();
	public int getRow();
	public int getColumn();
	public int  getWidth();
	public int getHeight2();
	public void setStartRow(int startRow);
	public int getStartRow();
}
