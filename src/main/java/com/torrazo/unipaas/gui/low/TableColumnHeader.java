/*
 * Represents one column of a table. It hands position, size, flags and selection to a TableRow,
 * and copies text, font, alignment and sort state onto that row's cell data. The constructor
 * collects from the table manager the controls whose layer is one past the column index, in order,
 * and gives each its slot in that list. It then adds the header item to the TableControl and links
 * the cell data's ViewTag back to this header, the link TableColumnClickHandler follows on clicks.
 * Setting a sort direction on one header resets every other header in the table to unsorted.
 */
package com.torrazo.unipaas.gui.low;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.torrazo.controls.TableCellView;
import com.torrazo.controls.TableColumn;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableHeaderItem;
import com.torrazo.controls.TableRow;

import app.data.query.Control;

import java.util.ArrayList;

public class TableColumnHeader extends GuiControl implements TableCellView {
	public boolean expanded;
	/**
	 * Controls whose layer equals the column index plus one, in table order; each one's slot index
	 * is its position in this list.
	 */
	private ArrayList<Control> filteredRows;
	private TableManager table;
	private TableControl tableControl;
	TableRow tableRow;
	// Whether a click on the header may sort the column
	public boolean sortable;
	// Whether the column follows the table's width when the table is resized
	private boolean columnPlacement;

	protected void applyProperties() {

	}

	public TableColumnHeader(TableManager table, Control col, int index) {
		super(col,table.getTable());

		this.table=table;
		filteredRows=new ArrayList<Control>();
		ArrayList<Control> rows = table.getControls();
		for (int i=0; i<rows.size(); i++){
			Control row = rows.get(i);
			// E.g. for index 0 the controls with layer 1 are taken and get slots 0, 1, 2 in the
			// order found.
			if (row.getLayer()-1==index) {
				filteredRows.add(row);
				table.setSlotIndex(row,filteredRows.size()-1);
			}
		}

		tableControl = table.getTable();
		tableRow =new TableRow(tableControl,index);

		// A new ViewTag becomes the cell data's owner and is pointed at this header below.
		getCellData().owner= new ViewTag();
		ViewTag tag = (ViewTag)getCellData().owner;
		tableControl.addHeaderView(getCellData().getHeaderItem());

		tag.setAlignment(this);
	}

	@Override
	public String isSubform(){
		return super.isSubform();
	}

	public void setIndex(int column){
		tableRow.setIndex(column);
	}

	@Override
	public void setStartRow(int startRow){
		tableRow.setStartRow(startRow);
	}

	@Override
	public boolean isEnabled3() {
		return tableRow.isEnabled3();
	}

	@Override
	public int getStartRow(){
		return tableRow.getStartRow();
	}

	@Override
	public int getRow(){
		return tableRow.getRow();
	}

	@Override
	public int getColumn(){
		return tableRow.getColumn();
	}

	@Override
	public int getWidth(){
		return tableRow.getWidth();
	}

	@Override
	public int getHeight2() {
		return tableRow.getHeight2();
	}

	public int getColumnIndex(){
		return tableRow.getIndex();
	}

	/**
	 * The column's original width, which getWidth reports.
	 */
	public void setOrgWidth(int width){
		tableRow.setEndRow(width);
	}

	public void setColumnPlacement(boolean columnPlacement){
		this.columnPlacement = columnPlacement;
	}

	public boolean hasColumnPlacement(){
		return columnPlacement;
	}

	/**
	 * The table manager, whose value is the selected row.
	 */
	public IntValueControl getValueControl(){
		return table;
	}

	public void setColumnWidth(int width){
		tableRow.setOffset(width);
	}

	public void setSelected(boolean selected){
		tableRow.setSelected(selected);
	}

	@Override
	public TableColumn getCellData(){
		return tableRow != null ? tableRow.getCellData() : null; // null while GuiControl's constructor sets the alignment
	}

	public void setSortDirection(int sortDirection){
		// Maps -1, 0 and 1 to NON, UP and DOWN; any other value leaves this header's state
		// unchanged but still resets the others.
		switch (sortDirection){
			case -1:
				getCellData().setHeaderState(TableHeaderItem.SortDirection.NON);
				break;
			case 0:
				getCellData().setHeaderState(TableHeaderItem.SortDirection.UP);
				break;
			case 1:
				getCellData().setHeaderState(TableHeaderItem.SortDirection.DOWN);
				break;
		}

		// Leaves at most this header with a sort state: every other column is reset to NON, and
		// headers with no cell data are skipped.
		for (TableCellView header : table.getColumnList()){
			TableColumnHeader columnHeader = (TableColumnHeader) header;
			if (columnHeader!=this){
				if (columnHeader.getCellData()!=null){
					columnHeader.getCellData().setHeaderState(TableHeaderItem.SortDirection.NON);
				}
			}
		}
	}

	public int getSortDirection(){
		// Gives 1 for UP, 0 for NON and DOWN, -1 otherwise; e.g. after setSortDirection(0) this
		// returns 1, and after setSortDirection(1) it returns 0.
		int i=1;
		switch (getCellData().getHeaderState()){
			case NON:
			case DOWN:
				i=0;
				break;
			case UP:
				break;
			default:
				i=-1;
				break;
		}
		return i;
	}

	public ArrayList<Control> getFilteredRows(){
		return filteredRows;
	}

    @Override
    public void setVisible(boolean visible) {

	    // The header visibility and table adapter are refreshed only when isPushButton() differs
	    // from the requested value; the TableRow and base class are updated in every case.
	    if (!isPushButton()==visible) {

	        setSuperVisible(visible);
            tableControl.refreshHeaderVisibility();
            tableControl.getTableAdapter().notifyDataSetChanged();
        }

        tableRow.setVisible(visible);
		// When the branch above ran, the base class receives the same value a second time.
		super.setVisible(visible);
    }

	public void notifyOwner(){
		ControlRegistry.getInstance().removeKey(isFrameForm());
	}

	public void setSuperVisible(boolean visible){
		super.setVisible(visible);
	}

	@Override
	public boolean isPushButton(){
		return super.isPushButton();
	}

	@Override
	public void setText(String text){
		super.setText(text);
		// The cell data shows the value of isSubform() after the base class has stored the text;
		// calls made before the row exists are skipped.
		if (getCellData()!=null) {
			getCellData().setText(isSubform());
		}
	}

	public void updatePosition(int scrollViewHeight, boolean increase, boolean ignoreHeight){
		tableRow.updatePosition(scrollViewHeight,increase,ignoreHeight);
	}

	@Override
	public void setFont(Font font){
		// The font goes only to the cell data; the base class is not called.
		getCellData().setFont(font);
	}

	@Override
	public void setAlignment(ContentAlignmentEnum.ContentAlignment alignment){
		super.setAlignment(alignment);
		if (getCellData()!=null){
			getCellData().setAlignment(alignment);
		}
	}

	@Override
	public void setFlag(int flag, boolean value){
		// Flags go only to the TableRow; the base class does not see them.
		tableRow.setFlag(flag,value);
	}

}
