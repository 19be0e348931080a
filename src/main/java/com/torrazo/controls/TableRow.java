package com.torrazo.controls;

public class TableRow implements TableCellView{

	private TableColumn state;
	private int  index,  startRow, endRow,offset;
	private final TableControl table;
	private boolean visible, selected;

	public void setStartRow(int top) {
		startRow = top;
	}
	
	@Override
	public boolean isEnabled3() {
		return selected;
	}
	
	/**
	 * Inserts a new TableColumn into the table's rows, at the front while the table is right-to-left and
	 * at the end otherwise.
	 */
	public TableRow(TableControl table, int viewPos) {
		this.table = table;
		index = viewPos;
		selected = true;
		int position = table.isRightToLeft() ? 0 : this.table.getRows().size();
		state = new TableColumn();
		this.table.getRows().add(position,state);
		setVisible(true);
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getStartRow() {
		return startRow;
	}

	@Override
	public TableColumn getCellData() {
		return state;
	}

	@Override
	public int getRow() {
		// Row relative to the current offset; the result can be negative when the offset passes
		// startRow.
		return startRow-offset;
	}

	@Override
	public int getColumn() {
		return state==null?-1:index;
	}

	@Override
	public int getWidth() {
		return endRow;
	}

	@Override
	public int getHeight2() {
		return startRow;
	}

	@Override
	public boolean isPushButton() {
		return visible;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public void setFlag(int pos,boolean refresh) {
		updatePosition(pos, refresh, false);
	}

	/**
	 * The stored width of the cell data follows the new position only when a refresh is requested.
	 * With scrollToTop set, rows are dropped from index 0 while right-to-left, otherwise from this row's
	 * index.
	 */
	public void updatePosition(int pos,boolean refresh, boolean scrollToTop) {
		startRow = pos;
		if(state!=null && refresh) {
			state.setWidth(pos);
			table.refreshHeaderVisibility();
			table.getTableAdapter().notifyDataSetChanged();
		}
		if(scrollToTop) {
			if(table.isRightToLeft()){
				table.removeRowsFrom(0);
			} else {
				table.removeRowsFrom(index);
			}
		}
	}
}
