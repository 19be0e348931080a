/*
 * Edits rows through a host RowController, which must be set with setHost before any other call
 * because every accessor reads the host. The host supplies the task context, whose data view is
 * the edit state, along with the selection cache, the query store and the grid form. buildResult
 * opens an edit by loading or creating records, locating a row, possibly entering create mode, and
 * then clearing the changed flag. The other public methods insert, move to, remove or reset
 * records in the view, and most of them finish by scrolling the grid when a form exists.
 */
package app.form.edit;

import app.client.ClientManager;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.common.MessageCatalog;
import app.data.query.TableForm;
import app.data.view.DataView2;
import app.data.view.DcValues;
import app.data.view.RowOperation;
import app.dataview.RowController;
import app.dataview.ViewKey;
import app.field.DataView;
import app.field.Record;
import app.field.Refreshable;
import app.gui.subform.Task;
import app.links.EntryState;
import app.links.IndexedEntry;
import com.prirara.java.elemnts.Holder;

public class EditController{
	
	/**
	 * Every getter below goes through this host, so a null host fails on the first call.
	 */
	private RowController controller;

	// set while the row controller runs a local data-view command
	private boolean inTransaction;
	
	private DataView getEditState(){
		return (DataView) getContext().getDataView();
	}
	
	/**
	 * An insert-operation current record has its deleted flag cleared and the view is marked
	 * unchanged; any other record clears the changed flag only in an interactive task.
	 */
	final private void finishEdit(){
		Record rs = getEditState().getCurrRec();
		if(rs != null && rs.getOperation() ==  RowOperation.INSERT){
			rs.setDeletedFlag(false);		    
			getEditState().setChanged(false);	
		}else if(getContext().getTaskState().isInteractive()){
		   getEditState().setChanged(false);	
		}
	}
	
	/**
	 * Copies the selection cache's sorted and grouped flags into the view's include-first and
	 * include-last settings.
	 */
	public void loadFields(){
		getEditState().setIncludesFirst(getSession().isSorted());
		getEditState().setIncludesLast(getSession().isGrouped());
	}
	
	/**
	 * A negative index is ignored, so the current record stays as it was.
	 */
	public final void setCurrentRecord(int lastChanged) {
		if(lastChanged >=0)
		   getEditState().setCurrRecByIdx(lastChanged, false, true, false, Integer.MIN_VALUE);
	}
	
	public final DataView2 getCurrentRecord() {
		return getEditState().getCurrRec();
	}

	
	public final void setRowFlag(boolean val){
		getEditState().setKeepCurrent(val);
	}
	
	public final RowController getHost() {
		return controller;
	}

	public final void setHost(RowController controller) {
		this.controller = controller;
	}

	public final boolean isInTransaction() {
		return inTransaction;
	}

	public final void setInTransaction(boolean value) {
		inTransaction = value;
	}
	
	public final void setCurrentRow(int lastChangedRecord){
		getEditState().setCurrRec(lastChangedRecord, true);
	}
	
	final protected SelectionCache getSession() {
		return getHost().getRowFilter();
	}
	
	final protected Task getContext() {
		return getHost().getView();
	}

	final protected QueryPlan getStore() {
		return getHost().getScanner();
	}
	
	/**
	 * Null when the task has no form, so every caller checks for null before using the grid.
	 */
	final private TableForm getGrid(){
		return (TableForm) getContext().getForm();
	}
	
	/**
	 * Scrolls to the row numbered by the view's current size, so a view of 5 records scrolls to
	 * row 5.
	 */
	final private void syncGrid(){
		if(getGrid() != null)
			getGrid().scrollToRow(getEditState().getSize());
	}
	/** Puts a record read from the table into the view, at its insert position, as the current one. */
	final public void setRecordFlag(DataView2 record){
		getEditState().insertRecord((Record) record);
		finishRecord(record);
	}

	/** The record the handlers have processed, already in the view, stays the current one. */
	final public void finishRecord(DataView2 record){
		getEditState().moveToRecord((Record) record);
		syncGrid(); 
	}
	
	/**
	 * Locates the record's previous neighbour, or its next one when it has none; with neither,
	 * the empty-view state is synced instead of locating a row.
	 */
	final public void applyRecord(DataView2 record) {
		Record arec = (Record) record;
		Record v = arec.getPrev();
		if(v == null)
			v = arec.getNext();

		// The neighbour is located before insertRecord runs, then the store is told of the change.
		if(v != null)
			locateRecord(v.getId());
		else
			getEditState().checkEmptyDataview();
		
		getEditState().insertRecord(arec);
		getStore().propagateChange(record);
		
		syncGrid();
	}

	final public void clearEdit() {
		getEditState().clearAtTop();
	}

	final public void reselect() {
		getEditState().setDbViewSize(getEditState().getSize());
	}

	final public void refresh() {		
		getEditState().reset();
		getHost().resetRowFilter();
	}
	
	final public Record getCurrent() {
		return getEditState().getCurrRec();
	}
	
	/**
	 * When complete is true a current record must exist, because rs is used without a null check.
	 * The view is refreshed in both cases, and only an incomplete edit marks the transaction
	 * cleared after that refresh.
	 */
	final public void endEdit(boolean complete) {
		Refreshable vue = getEditState();
        Record rs = getCurrent();
         
        if(complete){
           rs.clearValues();
		   rs.clearFlags();
		   rs.setDirtyFlag((byte) 64);
		   getContext().setHasCondition(false);
        }
        
	    vue.refresh();
	    
	    if(!complete)
	       getEditState().setTransCleared();   
	}
	
	public void redraw() {
		if(getGrid() != null)
		   getGrid().syncTopIndexFromGui();
	}
	
	public final void applyState(EntryState sorter,
				DataView2 targetRecord, boolean first, boolean second) {
       ((IndexedEntry) sorter).setFieldValue(targetRecord, first, second);
	}
	
	public final void applyState(EntryState sorter,
				DataView2 targetRecord) {
       ((IndexedEntry) sorter).copyFieldValues(targetRecord);
	}

	public void addDcValue(DcValues dcVal, ViewKey key) {
		getEditState().addDcValues(dcVal);
		// The host caches the values' index under key, which is how findDcValue finds them again.
		getHost().cacheValue(key, dcVal.getIndex());

	}
	
	public void applyRecord(DcValues dcVal,
			DataView2 targetRecord, int counterPart) {
		targetRecord.moveRow(counterPart, dcVal.getIndex());
		getContext().setFieldEnabled(counterPart, dcVal.getIndex());
	}
	final public void markDeleted(final DataView2 targetRecord) {
        final Record target = (Record) targetRecord;
        getEditState().removeRecord(target);
        syncGrid();
    }

	public DcValues findDcValue(ViewKey key) {
		// Starts at 0 and is filled only when the lookup succeeds; a key that was never cached
		// makes the method return null.
		Holder ra = new Holder<>(0);
		
		if (getHost().lookupCachedValue(key, ra)) {
			int lookup = (Integer) ra.value;
			
			return getEditState().getValues(lookup);
		}
		
		return null;
	}
	
	/**
	 * The order matters: the flags load first, then an empty view gets a new record in mode 'C' or
	 * is fetched otherwise. Table refresh is turned off, rowid is located, prepareInsert decides
	 * create mode and finishEdit clears the changed flags. The prepareInsert result is returned.
	 */
	public ConfigNode buildResult(int rowid) {
		loadFields();
		if(getEditState().getSize() == 0){
			if(getContext().getMode() == 'C')
				getEditState().addNewRecord(false, false);
			else
				getEditState().fetchRecords();
		}
		if(getGrid() != null)
			getGrid().enableTableRefresh(false);
		
		locateRecord(rowid);
		ConfigNode result = prepareInsert();
		finishEdit();
		getContext().setLevel('T');
		
		return result;
	}
	
	// Enters create mode when the view is empty and creating is allowed
	public ConfigNode prepareInsert() {
		ConfigValue result = new ConfigValue();
		// Create mode is considered only when both the selection cache and the data view are
		// empty, and the size is checked again after checkEmptyDataview.
		if(getSession().size() == 0 && ((DataView) getContext().getDataView()).isEmptyDataview()){
			getEditState().checkEmptyDataview();
			if(getEditState().getSize() == 0){
				if(getContext().checkRight(202, true)){
					// In a task already in mode 'C' only the creating flag is set, and the current
					// record's operation is left as it is.
					if(getContext().getMode() != 'C'){
						getContext().setMode('C');
						getContext().setInitialMode('C');
						getEditState().getCurrRec().setOperation(RowOperation.INSERT);
						getEditState().getCurrRec().markNew();
					}
					getContext().setCreating(true);
				}else{
					// When the right is refused, the message is returned as the result instead of
					// an empty value.
					result = new ConfigValue(MessageCatalog.rtStrModeNotallowed);
				}
			}
		}else{
			getEditState().setChanged(false);
		}
		return result;
	}
	
	public void scrollToTop() {
		if(getGrid() != null)
			getGrid().moveInView('T', 'B');
	}
	
	public final void resetView() {
		// Turns off the client manager's event pump and clears the task's condition flag.
		ClientManager.getInstance().getEventPump().setEnabled(false);
		getContext().setHasCondition(false);	
	}
	
	public final DataView2 buildRecord(boolean first) {
		DataView2 selected;
		
		if(first){
		   // The first-record branch still takes a value from the data context even though it
		   // creates no record.
		   selected = getEditState().getRecByIdx(0);
		   getHost().getDataContext().nextValue();
		}else{
		   selected = newRecord();
		   setRecordFlag(selected);
		}
		return selected;
	}
	
	public final DataView2 newRecord() {
		// The same id is passed to the constructor and to setId.
		int id = getHost().getDataContext().nextValue();
		Record record = new Record(id, getEditState(), true);
		record.setId(id);
		return record;
	}
	
	/**
	 * A record id missing from the view falls back to the first row when the view has rows; in an
	 * empty view nothing happens. For example, id 9 absent in a 3-row view selects index 0.
	 */
	public final void locateRecord(int recordId) {
		int index = getEditState().getRecIdx(recordId);
		if(index != -1)
			setCurrentRecord(index);
		else if(getEditState().getSize() > 0)
			setCurrentRecord(0);
	}
	
    public final void setInsertPosition(boolean val) {
		// True gives the BEFORE code and false gives the AFTER code, cast to char; the view is
		// then marked unchanged.
		getEditState().setInsertAt(
				(char) (val? InsertPosition.BEFORE.getCode() : InsertPosition.AFTER.getCode()));
		getEditState().setChanged(false);
	}
}
