/*
 * Base for a task's record view. Subclasses supply sizes, records, columns and the move to a new
 * current record. This class keeps the visibility, edit and read-only flags, the field table and
 * the DcValues stored per index. The public record accessors in the lower half only forward to the
 * abstract methods, so a subclass changes their behaviour by overriding those methods.
 */
package app.data.view;

import android.util.SparseArray;

import app.bridge.CallbackHub;
import app.gui.subform.Task;
import app.task.schedule.TaskDescriptor;
import com.torrazo.unipaas.management.gui.NodeTree;

public abstract class DataView {
	protected NodeTree tree;
	protected Task task;
	protected FieldsTable fieldTable;
	protected boolean visible, editable, includesFirst, includesLast;
	/**
	 * Keyed by DcValues index; getValues looks here for every index except -2.
	 */
	protected SparseArray<DcValues> dcValsCollection = new SparseArray<DcValues>();
	private boolean readOnly;
	
	public abstract int getHeight();
	public abstract int getWidth();
	public abstract void setHeight(int height);
	
	/**
	 * Both are built with index -2, but getValues(-2) returns only baseValues, so altValues is
	 * reached only through getAltValues.
	 */
	private DcValues baseValues = new DcValues(true,false), altValues = new DcValues(true,true);
	public abstract int getOffset();
	public abstract int getDataLength(int offset);
	public abstract DataView2 getRowInfo();
	
	public abstract FieldsTable getFieldsTab();
	/**
	 * Reads the protected fieldTable field rather than calling getFieldsTab(), so it logs and
	 * returns null unless a subclass has set that field.
	 */
	public Field getField(int select) {
		if (fieldTable!= null)
			return fieldTable.getField(select);
		
		CallbackHub.logInfo("in DataView.getField(int): There is no fieldsTab object");
		return null;
	}
	public abstract DataView2 getColumn(int offset);	
	public abstract TaskDescriptor getDisplayType();
	public DcValues getBaseValues(){return baseValues;}
	public DcValues getAltValues(){return altValues;}
	
	public abstract void clear2();
	public boolean isReadOnly(){
		return readOnly;
	}

	public void setReadOnly(boolean b) {
		readOnly = b;		
	}
	public abstract boolean isActive();
	public boolean isVisible(){return visible;}
	public DcValues getValues(int index){
		// -2 is the index of the base values
		if (index == -2) 
			return getBaseValues();
		// SparseArray.get gives null for an index that was never stored.
		return dcValsCollection.get(index);
	}
	
	public boolean isEditable(){return editable;}
	/**
	 * True when either the visibility or the editability differs from the given pair.
	 */
	public boolean differs(boolean b, boolean editable2) {
		return b != isVisible() || editable2 !=  isEditable();		
	}
	
	public void setController(NodeTree nodeController) {		
		tree = nodeController;
	}
	public abstract void update(int left, boolean visible, boolean editable, boolean readOnly, int dataTemplateIndex);

	public abstract void fillHeaderData();
	public abstract boolean isEmpty();
	public abstract int getSize();
	public abstract int getTopRecIdx();
	public abstract void setTopRecIdx(int idx);
	public abstract int getCurrRecIdx();
	public abstract Task getTask();
	public abstract Record getRecByIdx(int idx);
	public abstract int getRecIdx(int id);
	public abstract Record getCurrRec();
	public abstract Record getRecord();
	public abstract boolean isEmptyDataview();
	public abstract void setEmptyDataview(boolean value);

	// the view's records and fields as callers name them

	/** Moves to the record at the index; a record out of the view's bounds throws RecordException. */
	public void fetchRecord(int idx, boolean doSuffix, boolean ignoreCurrRec, boolean compute, int newDisplayLine)
			throws RecordException {
		setCurrRecByIdx(idx, doSuffix, ignoreCurrRec, compute, newDisplayLine);
	}

	public Record getCurrentRecord() {
		return getCurrRec();
	}

	public Record getRecordAt(int idx) {
		return getRecByIdx(idx);
	}

	public int getRecordIdx(int id) {
		return getRecIdx(id);
	}

	public int getRecordCount() {
		return getSize();
	}

	/**
	 * getFieldsTable and getFields are two names for the same getFieldsTab() call.
	 */
	public FieldsTable getFieldsTable() {
		return getFieldsTab();
	}

	public FieldsTable getFields() {
		return getFieldsTab();
	}

	public boolean includesFirst() {
		return includesFirst;
	}

	public boolean includesLast() {
		return includesLast;
	}
	public abstract void setCurrRecByIdx(int newIdx, boolean doSuffix, boolean ignoreCurrRec, boolean compute, int newDisplayLine);
}
