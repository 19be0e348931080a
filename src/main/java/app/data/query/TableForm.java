/*
 * Drives a data form that shows a data view's records either one at a time or in a table, keeping
 * the table's GUI rows, top index and selected row in step with the view while the user moves
 * between records and controls. A doubly linked chain of FormControls gives the tab order:
 * createTabOrderChain builds it per form from property 314, and relinkSubforms splices the chains
 * of embedded subforms into their parent's chain. moveInRow, moveToNextValidCtrl and the
 * getXxxCtrl methods walk that chain to move focus. moveInView changes the current record and then
 * calls refreshDisplay, which rebuilds the visible rows through refreshTable, and
 * refreshPendingRows later fills the remaining rows in short time slices. Shared flags such as
 * refreshing, busy and actionActive mark these passes so that nested calls and other classes can
 * see them.
 */
package app.data.query;

import app.client.ClientManager;
import app.client.GuiController;
import app.field.DataView;
import app.field.FieldDefinition;
import app.field.Record;
import app.server.session.CommandException;
import app.gui.subform.Direction;
import app.gui.subform.Task;
import app.bridge.RuntimeFacade;
import app.data.view.DecimalNumber;
import app.data.view.RecordException;
import app.data.view.RowOperation;
import app.task.schedule.BaseTask;
import app.common.CommonUtils;
import app.common.Logger;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.gui.TmpEditorInfo;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlList;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.PropTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Table mode is simply table != null. The optional nodeTree remaps display rows to record indices
 * in toDisplayIndex and toRecordIndex; without it both indices are equal.
 */
public class TableForm extends Form {

	/** The form's task. */
	@Override
	public Task getTask() {
		// For this class the GUI context is the Task, as the cast requires.
		return (Task) getGuiContext();
	}

	/**
	 * '\0' leaves the state open, 'Y' makes the chain rebuild, and 'N' makes createTabOrderChain
	 * and relinkSubforms return at once. relinkSubforms sets 'Y' or 'N' from whether any control's
	 * property 314 has an expression, and clearTabOrderState resets it to '\0'.
	 */
	private char tabOrderState = 0;

	private int pendingIndex;

	// chain of the form's controls in tab order
	private FormControl firstField, lastField;

	private boolean skipValidation;

	// menu state saved when the first record is entered
	private boolean savedMenuState;

	/**
	 * Set by markSkipRefresh and cleared just before a page move in moveInView. While it is set, a
	 * failed move that leaves the same record current does not raise event 1004.
	 */
	private boolean skipRefresh;

	/**
	 * True while rows are rebuilt by refreshTable, refreshTableFrom or refreshPendingRows, and
	 * exposed through isRefreshing.
	 */
	private boolean refreshing;

	/**
	 * True for the whole of moveInView, and reset in its finally block.
	 */
	private boolean busy;

	private boolean sorting;

	// the record keeps the form's field bound while the first record is entered
	private boolean boundField;

	// last row refreshed by refreshPendingRows; -1 when the table was invalidated
	private int loopIndex = -1;

	// the GUI scrolled the table since the top index was last synchronized
	private boolean scrolled;

	/**
	 * Set when refreshTable starts rebuilding rows. While it is set, later refreshTable calls keep
	 * the existing top instead of re-centring, and refreshDisplay('C') calls updateSelection in
	 * table mode too.
	 */
	private boolean tableRefreshing;

	/**
	 * Set once through setLinkedField, which asserts that it was unset and that the new value is
	 * non-null.
	 */
	private FieldDefinition linkedField;

	// rows still wait for refreshPendingRows
	private boolean pendingRefresh;

	// set while refreshDisplay runs
	private boolean actionActive;

	/** True while refreshDisplay runs. */
	public boolean isInFormRefresh() {
		return actionActive;
	}

	// the view's content asks for a refresh of all rows
	private boolean refreshAllRows;

	// the form must be refreshed before it is shown again
	private boolean refreshRequired;

	// a chunk of records is being fetched from the server
	private boolean fetching;

	public final void setRefreshAll(boolean refreshAll) {
		this.refreshAllRows = refreshAll;
	}

	public final boolean isRefreshAll() {
		return refreshAllRows;
	}

	public final void setRefreshRequired(boolean refreshRequired) {
		this.refreshRequired = refreshRequired;
	}

	public final boolean isRefreshRequired() {
		return refreshRequired;
	}

	public final void setFetching(boolean fetching) {
		this.fetching = fetching;
	}

	public final boolean isFetching() {
		return fetching;
	}

	public boolean hasDataView() {
		return getDataView() != null;
	}

	/** The data view's content was refreshed from the server. */
	public boolean isViewLoaded() {
		return ((DataView) getDataView()).isViewRefreshed();
	}

	/** Drops the GUI's current row until a record is made current again. */
	public void clearCurrRowLine() {
		// Integer.MIN_VALUE is the value this class also treats as "no current record index", as
		// in getRelativeCurrRow.
		setZOrder(Integer.MIN_VALUE);
	}

	/** The table's rows follow the view's records: as a record is read into a local view, its count (EditController.syncGrid). */
	public void scrollToRow(int row) {
		// Passes the row as the new item count with sizeChanged false, so the GUI gets the view's
		// own includes-first and includes-last flags along with it.
		setItemsCount(row, false);
	}

	/** The GUI's current row: the row the controls are refreshed on, selected in the table. */
	public void setGuiCurrentRow(int row) {
		// Takes a display index, not a record index. Callers holding a record index go through
		// updateGuiCurrentRow, which maps it with toDisplayIndex first.
		selectedRow = row;
		setZOrder(row);
		refreshSelection();
	}

	public final boolean hasPendingRefresh() {
		return pendingRefresh;
	}

	/** Marks rows for refreshPendingRows while the table has rows past the last refreshed one. */
	private void checkTableSize() {
		// Example: after invalidateTable loopIndex is -1, so with 5 records 0 < 5 and a refresh is
		// pending. Once refreshPendingRows has reached row 4, 5 < 5 is false and the flag clears.
		// Without a table the flag stays false.
		pendingRefresh = table != null && loopIndex + 1 < getDataView().getSize();
	}

	/** Suspends or resumes the table's painting while its rows are rebuilt. */
	public void enableTableRefresh(boolean enable) {
		if (table != null) {
			// Each suspend must be matched by a resume. The row loops therefore call this with
			// false before and true after each rebuild, and refreshPendingRows repeats the resume
			// in its finally block.
			RuntimeFacade.notifyLayoutWith(enable ? GuiCommand.RESUME_PAINT : GuiCommand.SUSPEND_PAINT, table);
		}
	}

	/** Line mode: the form shows its records in a table. */
	public boolean isTableMode() {
		return table != null;
	}

	/** Screen mode: the form shows one record at a time. */
	public boolean isScreenMode() {
		return !isTableMode();
	}

	/**
	 * Search state shared by the recursive calls of getFirstCtrlFromCursor. Direction 'B' starts
	 * at firstField and walks forward, and 'E' starts at lastField and walks back. found is set by
	 * whichever call, including one inside a subform, reaches a focusable control, and that also
	 * stops the outer loops.
	 */
	private class RowCursor {
		public boolean found;
		public TableForm form;
		public char direction;

		public RowCursor(TableForm form, char direction) {
			this.form = form;
			this.direction = direction;
		}
	}

	/**
	 * @return the first control of the chain that is not a subform
	 */
	public FormControl getFirstNonSubformCtrl() {
		FormControl curr;

		// Returns null when the chain is empty or holds only subform controls.
		curr = firstField;

		while (curr != null) {
			if (!curr.isSubform())
				break;

			curr = curr.getNextCtrl();
		}

		return curr;
	}

	/**
	 * @return the first control that is not a subform or is parkable
	 */
	public FormControl getFirstTabCtrl() {
		FormControl curr = firstField;

		// Stops at the first control that is not a subform, or that is a subform control able to
		// take focus; returns null when the chain runs out.
		for (;;) {
			if (curr == null || !curr.isSubform()) {
				break;
			}
			else {
				if (curr.canGetFocus(true)) {
					break;
				}
			}

			curr = curr.getNextCtrl();
		}

		return curr;
	}

	/**
	 * @return the first parkable control within this form and its subforms
	 */
	public FormControl getFirstParkableCtrl() {
		// Passing true makes the search descend into the target form of the first skipped subform
		// control that has a subform target.
		return findFirstParkableCtrl(true);
	}

	public String getLinkPropValue() {
		// Returns null without a property table, or when neither this form nor any parent form
		// defines property 54.
		if (propTable == null) {
			return null;
		}

		Property prop = getLinkProp();

		if (prop == null) {
			return null;
		}

		return prop.getValue();
	}

	/**
	 * @return the property 54 of this form, or of the parent task's form when this form has a parent form
	 */
	public Property getLinkProp() {
		PropTable props = this.propTable;

		if (props == null) {
			return null;
		}

		// This form is checked first. Only when the property is absent here and the form has a
		// parent does the search climb to the parent task's form, recursively, so the nearest
		// definition wins.
		Property ret = props.getEntry(54);

		if ((ret == null) && hasParent()) {
			BaseTask factor = ((Task) getTask()).getParentTask();

			if (factor != null && factor.getForm() != null) {
				ret = ((TableForm) factor.getForm()).getLinkProp();
			}
		}

		return ret;
	}

	public final boolean isSorting() {
		return sorting;
	}

	public final boolean isBoundField() {
		return boundField;
	}

	public final boolean isBusy() {
		return busy;
	}

	/**
	 * Walks the chain from the first non-subform control and returns the last control that is not
	 * a subform and belongs to the same task as that first control. Runs of controls from embedded
	 * forms are skipped by jumping from their form's parent control to the control after it.
	 */
	public FormControl getLastCtrlOfTask() {
		FormControl curr = getFirstNonSubformCtrl();
		FormControl next = null;
		FormControl factor;
		FormControl ret;

		if (curr != null) {
			FormControl first = curr.getNextCtrl();

			if (first != null) {
				next = (FormControl) first.getForm().getParentControl();
			}

			factor = next;
			next = first;
			ret = curr;
		}
		else {
			ret = null;
			factor = null;
		}

		while (next != null) {
			// skip the controls of other forms
			while ((next != null) && (factor != null) && curr.isInOtherForm(next)) {
				// next lies in another form, so that form's parent control is taken and the walk
				// resumes after it. When that parent control is null, factor becomes null and the
				// loop ends with next unchanged.
				factor = (FormControl) next.getForm().getParentControl();

				if (factor != null) {
					next = factor.getNextCtrl();
				}
			}

			if (next != null) {
				// ret keeps its task, so only controls of the starting control's task can replace
				// it.
				if (!next.isSubform() && ret.getTask() == next.getTask()) {
					ret = next;
				}

				next = next.getNextCtrl();

				if (next != null) {
					factor = (FormControl) next.getForm().getParentControl();
				}
			}
		}

		return ret;
	}

	/**
	 * @return the last control that is not a subform or is parkable
	 */
	public FormControl getLastTabCtrl() {
		FormControl curr;

		curr = lastField;

		while (curr != null) {
			if (!curr.isSubform() || curr.canGetFocus(true)) {
				break;
			}
			curr = curr.getPrevCtrl();
		}
		return curr;
	}

	/**
	 * @return the last control of the chain that is not a subform
	 */
	public FormControl getLastNonSubformCtrl() {
		FormControl curr;

		curr = lastField;

		// Requires lastField to be non-null, with at least one non-subform control at or before it
		// in the chain.
		while (curr.isSubform()) {
			curr = curr.getPrevCtrl();
		}

		return curr;
	}

	public final boolean isSkipValidation() {
		return skipValidation;
	}

	public void moveInView(char val, char moveHint) {
		// The public overload passes move true, so after the move the current control is validated
		// and focus moves into the row. moveToNextValidCtrl uses the private overload with false,
		// which skips that step.
		moveInView(val, moveHint, true);
	}

	public final int getPendingIndex() {
		return pendingIndex;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public FormControl getNextControl(FormControl aCrtrlInfo) {
		return getNextOrPrevControl(aCrtrlInfo, true);
	}

	public int getRelativeCurrRow() {
		// A missing current record (Integer.MIN_VALUE) counts as index 0, and a negative top
		// counts as 0. Example: current 12 and top 10 give row 2 of the page; a missing current
		// record with top 3 gives -3.
		return ((getDataView().getCurrRecIdx() != Integer.MIN_VALUE) ? getDataView().getCurrRecIdx() : 0) - (Math.max(getDataView().getTopRecIdx(), 0));
	}

	public FormControl getPrevControl(FormControl aCrtrlInfo) {
		return getNextOrPrevControl(aCrtrlInfo, false);
	}

	public void invalidateTable() {
		// Marks every cached row state invalid, so isRowUpToDate returns false for it and the next
		// row loop rebuilds it.
		for (int i = 0; i < getRowStates().size(); i++) {
			Form.TableRowState rs = (Form.TableRowState) getRowStates().get(i);

			if (rs != null) {
				rs.setValid(false);
			}
		}

		ControlBase tbl = table;

		if (tbl != null) {
			RuntimeFacade.notifyLayoutWith(GuiCommand.INVALIDATE_TABLE, tbl);
		}

		// Resetting loopIndex to -1 makes refreshPendingRows start again from row 0.
		// checkTableSize then sets pendingRefresh if the table's view holds any records.
		loopIndex = -1;

		checkTableSize();
	}

	public void setLinkedField(FieldDefinition ctrl) {
		CommonUtils.assertTrue(linkedField == null && ctrl != null);

		linkedField = ctrl;
	}

	public boolean isCycleInsideTask() {
		// True when the task's property 465 starts with 'R' or 'P'. getNextCycleCtrl uses it to
		// wrap from the last control back to the first.
		return isCycleRemainInRecord() || isCycleParentTask();
	}

	public int getTopIndex() {
		int i = super.getTableTopIndex();

		// In screen mode the GUI's top index is copied back into the data view, mapped through
		// toRecordIndex. In table mode the view's top is left alone and only the GUI value is
		// returned.
		if (isScreenMode()) {
			getDataView().setTopRecIdx(toRecordIndex(i));
		}

		return i;
	}

	public void refreshControlsState() {
		// Each FormControl first updates its changed state, and refreshControls(false) then runs
		// once for the whole form.
		for (int i = 0; i < controls.size(); i++) {
			ControlBase ctrl = controls.getAt(i);

			if (ctrl instanceof FormControl) {
				((FormControl) ctrl).refreshChangedState();
			}
		}

		refreshControls(false);
	}

	public FormControl getCtrl(String act) {
		FormControl control = (FormControl) controls.findByName(act);

		return control;
	}

	/**
	 * Cuts this subform's run of controls out of the surrounding chain. The control before
	 * firstField is linked straight to the control after lastField and back, and the run's outer
	 * links are set to null. Forms of tasks that are not subforms keep their links.
	 */
	public void removeLinks() {
		// destroy links between task controls
		if (!getTask().isSubform())
			return;

		// The control before the run is saved first, because the first block clears firstField's
		// back link before the second block needs it.
		FormControl prevPrev = firstField != null ? firstField.getPrevCtrl() : null;
		if (firstField != null && firstField.getPrevCtrl() != null) {
			FormControl foreFoll = lastField != null ? lastField.getNextCtrl() : null;
			firstField.getPrevCtrl().setNextCtrl(foreFoll);
			firstField.setPrevCtrl(null);
		}

		if (lastField != null && lastField.getNextCtrl() != null) {
			lastField.getNextCtrl().setPrevCtrl(prevPrev);
			lastField.setNextCtrl(null);
		}
	}

	/**
	 * Searches this form and then each parent form in turn for a subform control whose
	 * getSubformTask() equals actName. Returns the match from the nearest form that has one, or
	 * null.
	 */
	public FormControl findSubformCtrl(String actName) {
		FormControl ctrl = null;

		for (Form frm = this; frm != null; frm = frm.getParentForm()) {
			ControlList cl = frm.getControlList();

			for (int i = 0; i < cl.size(); i++) {
				FormControl m = (FormControl) cl.getAt(i);

				if (m != null && m.isSubform()) {
					if ((m.getSubformTask() != null) && m.getSubformTask().equals(actName)) {
						ctrl = m;
						break;
					}
				}
			}

			if (ctrl != null)
				return ctrl;
		}

		return ctrl;
	}

	public void clearFocusControls() {
		// The task's focus is detached only when the GUI's current control lies on this form. The
		// forced flags are cleared on every control either way.
		ControlBase currCtrl = GuiController.getCurrentWindow();
		if ((currCtrl != null) && currCtrl.getForm() == this) {
			GuiController.attach((Task) getTask(), null);
		}

		for (int i = 0; i < controls.size(); i++) {
			controls.getAt(i).setForced(false);
		}
	}

	/**
	 * A subform rebuilds from its parent task's form, so the whole nested chain is relinked;
	 * nothing happens while the task is closed or its refresh is suspended. The GUI tab order is
	 * sent afterwards only when this form's chain is non-empty, since setGuiTabOrder starts from
	 * firstField.
	 */
	public void recalculateTabOrder(boolean fullHeader) {
		TableForm myMgForm = (TableForm) getTask().getForm();

		if (!getTask().isOpened() || ((Task) getTask()).isRefreshSuspended())
			return;

		TableForm eForm = null;

		if (getTask().isSubform())
			eForm = (TableForm) getTask().getParentTaskForm();
		else
			eForm = myMgForm;

		eForm.refreshForms(fullHeader);

		if (firstField != null) {
			setGuiTabOrder();
		}
	}

	public void clearTabOrderState() {
		tabOrderState = '\0';
	}

	public void markSkipRefresh() {
		skipRefresh = true;
	}

	public void clearSortMark(boolean refresh) {
		if (refresh) {
			// The clear command goes out only when refresh is true and the form has a table, which
			// is cast to FormControl.
			FormControl firstFormControl = (FormControl) getTable();
			if (firstFormControl != null) {
				RuntimeFacade.notifyLayoutWith(GuiCommand.CLEAR_TABLE_COLUMNS_SORT_MARK, firstFormControl);
			}
		}
	}

	/**
	 * Fills the table rows that the first refresh left out, one by one from loopIndex + 1, for a
	 * slice of at most 50 timestamp units per call, so it can be called repeatedly until
	 * hasPendingRefresh turns false. Each stale row is built by making its record current and
	 * refreshing the controls into it. The original current record and focused control are put
	 * back afterwards.
	 */
	public void refreshPendingRows() {
		CommonUtils.assertTrue(!CommonUtils.isGuiThread());

		int idx = getDataView().getCurrRecIdx();
		long endTime = CommonUtils.getTimestamp() + 50L;
		ControlBase savedCtrl = getTask().getFocusedControl();

		try {
			// The current record is copied before any other row becomes current, so
			// restoreRecordAt can put it back unchanged.
			Record crtRec = ((DataView) getDataView()).getCurrRecCopy();
			boolean refresh = false;

			try {
				// refresh as many rows as possible within the time slice
				while (CommonUtils.getTimestamp() < endTime && hasPendingRefresh() && (loopIndex + 1) < getDataView().getSize()) {
					loopIndex++;
					refreshing = true;

					enableTableRefresh(false);

					if (!isRowUpToDate(loopIndex)) {
						ensureTableRow(loopIndex);

						// The original current record's row is built but not refilled. Any other
						// row is made current with the task's current window cleared, and its
						// controls are refreshed into it.
						if (loopIndex != idx) {
							refresh = true;

							getTask().setCurrentWindow(null);
							setCurrRow(loopIndex, false, true);
							refreshControls(true);
						}
					}

					enableTableRefresh(true);
					refreshing = false;
				}
			}
			finally {
				// A row that failed to build leaves the table painting again.
				if (refreshing) {
					enableTableRefresh(true);
					refreshing = false;
				}

				// Restoring happens only if some other row was made current; otherwise the current
				// record never moved.
				if (refresh) {
					restoreRecordAt(idx, crtRec);
					refreshControls(true);
					getTask().setCurrentWindow(savedCtrl);
				}
			}
		}
		catch (Exception e) {
			// loopIndex already points at the row that failed, so the next call continues with the
			// row after it.
			Logger.getInstance().warn(e.toString());
		}

		// Cleared and then recomputed, so the flag stays set only while rows past loopIndex
		// remain.
		pendingRefresh = false;

		checkTableSize();
	}

	/**
	 * Property 408 holds the button's name, which is looked up among the button controls. With
	 * onlyReady, a disabled or hidden button yields null.
	 */
	public FormControl getDefaultButton(boolean onlyReady) {
		FormControl ctrl = null;

		Property propVal = getProperty(408);
		if (propVal != null) {
			ctrl = (FormControl) findControl(propVal.getValue(), ControlType.CTRL_TYPE_BUTTON);

			if (onlyReady) {
				// disabled or invisible button is ignored
				if (ctrl != null && (!ctrl.isEnabled() || !ctrl.isVisible())) {
					ctrl = null;
				}
			}
		}

		return ctrl;
	}

	public void updateGuiCurrentRow() {
		// Maps the view's current record index to a display row before selecting it; without a
		// nodeTree both are the same.
		setGuiCurrentRow(toDisplayIndex(getDataView().getCurrRecIdx()));
	}

	/**
	 * Skips subform controls and controls that cannot take focus. With avoid, the first skipped
	 * subform control that has a target form hands the whole search to that form, even if a later
	 * control of this form could take focus.
	 */
	public FormControl findFirstParkableCtrl(boolean avoid) {
		FormControl m;

		for (m = firstField; m != null && (m.isSubform() || !m.canGetFocus(false)); m = m.getNextCtrl()) {
			if (avoid && m.isSubform() && (m.getSubformTarget() != null)) {
				return ((TableForm) m.getSubformTarget().getForm()).getFirstParkableCtrl();
			}
		}

		return m;
	}

	/**
	 * Builds one flat list across subforms. On reaching a subform control that has a form, the
	 * walk jumps to that form's first parkable control and continues along the chain from there.
	 * Only text controls that have properties 61 and 62 set and can take focus are listed, and
	 * they are sent with the first control's current row as the offset.
	 */
	protected void setGuiTabOrder() {
		ArrayList m1 = new ArrayList();
		FormControl m = firstField;
		// Requires firstField to be non-null; recalculateTabOrder checks this before calling.
		int offsetBasis = m.getCurrentRow(false);

		while (m != null) {
			if ((m.getCtrlType() == ControlType.CTRL_TYPE_SUBFORM) && (m.getSubformForm() != null)) {
				// continue with the first parkable control of the subform
				m = ((TableForm) m.getSubformForm()).getFirstParkableCtrl();

				if (m == null) {
					break;
				}
			}

			if (m.isText() && m.getPropFlag(61, true) && m.getPropFlag(62, true) && m.canGetFocus(true)) {
				m1.add(m);
			}

			m = m.getNextCtrl();
		}

		// tell the GUI to reorder the tab order of the entire form
		if (m1.size() > 0) {
			RuntimeFacade.notifyLayoutPair(GuiCommand.SET_GUI_TAB_ORDER, m1, offsetBasis, 0);
		}
	}

	public final void setSorting(boolean sorting) {
		this.sorting = sorting;
	}

	public final void setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
	}

	/**
	 * Display and record indices are the same unless nodeTree maps them.
	 */
	public int toDisplayIndex(int currIndx) {
		NodeTree fldManag = this.nodeTree;
		return (fldManag != null ? ((RecordTree) fldManag).getFirstChildId(currIndx) : currIndx);
	}

	/**
	 * When the requested top lies within the first pages + 1 rows and the view holds more than a
	 * page of records, the top becomes 0 and is sent with sizeChanged true. Example: pages 10 and
	 * 30 records turn newTopIndx 8 into 0, while 15 stays and is sent with false. The count is
	 * then set again from the view's size.
	 */
	public void resetTableItemsCount(int newTopIndx) {
		int rows = this.pages;
		boolean resetTop = true;

		if ((newTopIndx <= rows + 1) && (getDataView().getSize() > this.pages))
			newTopIndx = 0;

		setItemsCount(newTopIndx, newTopIndx != 0 ? false : resetTop);
		updateTableItemsCount(false);
	}

	public void initPropertyValues() {
		Task mgTask = (Task) getTask();

		// Only when the task asks for form initialization are property 42 of the form and
		// properties 88 and 676 of each control reset through Property.resetToStudioValue.
		if (mgTask.isFormInitNeeded()) {
			if (hasProperty(42)) {
				Property.resetToStudioValue(this, 42);
			}

			for (int i = 0; i < controls.size(); i++) {
				ControlBase ctrl = controls.getAt(i);

				if (ctrl.hasProp(88)) {
					Property.resetToStudioValue(ctrl, 88);
				}

				if (ctrl.hasProp(676)) {
					Property.resetToStudioValue(ctrl, 676);
				}
			}
		}
	}

	public void restoreCurrRow(int index) {
		try {
			// boundField is true only for the duration of this setCurrRow call, and finally resets
			// it even when the call throws. A failure is swallowed, so callers cannot tell whether
			// the row was restored.
			boundField = true;
			setCurrRow(index, false, true);
		}
		catch (Exception e) {
			return;
		}
		finally {
			boundField = false;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("{").append(TableForm.class).append(": task=").append(getTask()).append(", Id=").append(getUserStateId()).append("}");

		return sb.toString();
	}

	public final void setPendingIndex(int pendingIndex) {
		this.pendingIndex = pendingIndex;
	}

	/**
	 * Rebuilds firstField..lastField as a doubly linked list over this form's controls in tab
	 * order, leaving out table and column controls. Links to controls outside the form are reset
	 * here and restored by relinkSubforms.
	 */
	protected void createTabOrderChain() {
		if (tabOrderState == 'N') {
			return;
		}

		firstField = null;
		lastField = null;

		ArrayList<ControlBase> tabOrderedList = new ArrayList<ControlBase>();

		sortByTabOrder(tabOrderedList);

		// Marks the parent form with 'Y', so its next createTabOrderChain does not return early.
		if (hasParent()) {
			((TableForm) getParentForm()).tabOrderState = 'Y';
		}

		for (int i = 0; i < tabOrderedList.size(); i++) {
			FormControl m = (FormControl) tabOrderedList.get(i);

			if (!m.isTable() && !m.isColumn()) {
				if (firstField == null) {
					lastField = m;
					firstField = m;
					m.setNextCtrl(null);
					lastField.setPrevCtrl(null);
				}
				else {
					lastField.setNextCtrl(m);
					m.setPrevCtrl(lastField);
					lastField = m;
					m.setNextCtrl(null);
				}
			}
		}
	}

	/** Creating a record is blocked while the create action (event 37) is disabled. */
	public boolean isInsertBlocked() {
		return !getTask().getMenus().isEnabled(37);
	}

	/** The form's table control is shown. */
	public boolean isTableVisible() {
		return table != null && table.isVisible();
	}

	public boolean isFlowMonitorActive() {
		return ((Task) getTask()).getFlowMonitor().isReporting();
	}

	/**
	 * Undoes enterFirstRecord: the task's menus are unlocked and entry 61 gets back the enabled
	 * state saved there.
	 */
	public void leaveFirstRecord() {
		getTask().getMenus().setLocked(false);
		getTask().getMenus().enable(61, savedMenuState);
	}

	public void forceRefreshTable() {
		if (table != null) {
			// Dropping the cached row states first makes every row stale. The final REFRESH_TABLE
			// notification then goes to the GUI for the rebuilt table.
			invalidateTable();
			updateTableItemsCount(false);
			refreshTable();
			updateGuiCurrentRow();

			FormControl tableCtrl = (FormControl) getTable();
			if (tableCtrl != null) {
				RuntimeFacade.notifyLayoutOption(GuiCommand.REFRESH_TABLE, tableCtrl, 0, true);
			}
		}
	}

	/**
	 * The view's top is sent to the GUI only when it differs from lastTableIndex, so repeated
	 * calls send nothing; a missing top (Integer.MIN_VALUE) is sent as 0. The method always
	 * returns false.
	 */
	public boolean setTableTopIndex() {
		if (table != null) {
			int top = getDataView().getTopRecIdx();

			if (top == Integer.MIN_VALUE) {
				top = 0;
			}

			if (top != lastTableIndex) {
				RuntimeFacade.notifyLayoutPair(GuiCommand.SET_TABLE_TOP_INDEX, table, 0, top);
				lastTableIndex = top;
			}
		}

		return false;
	}

	/**
	 * Reads the GUI's top row and pulls it back so the current record stays on the page. Example
	 * with pages 10 and current 25: GUI top 30 gives top 25; GUI top 12 gives 10 + 12 - 1 = 21 <
	 * 25, so top 25 - 10 + 1 = 16. The view's top then follows, and the rows from the new top are
	 * refreshed.
	 */
	public void syncTopIndexFromGui() {
		try {
			if (table != null && !getTask().getDataView().isEmptyDataview()) {
				int top = RuntimeFacade.getTopIndex(table);
				int curr = getDataView().getCurrRecIdx();

				// lastTableIndex takes the GUI's value first, so setTableTopIndex below sends the
				// corrected top only if it differs from what the GUI shows.
				lastTableIndex = top;

				// keep the current record inside the visible page
				if (top > curr) {
					scrolled = true;
					top = curr;
				}
				else if (pages + top - 1 < curr) {
					scrolled = true;

					if (pages > 0) {
						top = curr - pages + 1;
					}
					else {
						top = curr;
					}
				}

				// scrolled forces the refresh even when the view's top already matched, because
				// the GUI's top had moved away from it.
				if (getDataView().getTopRecIdx() != top || scrolled) {
					getDataView().setTopRecIdx(top);
					setTableTopIndex();
					refreshTableFrom(Integer.MIN_VALUE, false, null);
					scrolled = false;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delRecord() {
		// Computed before the removal. When the removed record was the top row in table mode, the
		// new current record becomes the top row.
		boolean keepTop = isTableMode() && getDataView().getTopRecIdx() == getDataView().getCurrRecIdx();

		((DataView) getDataView()).removeCurrRec();

		// Unless the task is in transition mode, an emptied view either gets a record through
		// addRec (empty data view), or switches to mode 'C' and raises event 37 when property 202
		// allows it and inserts are not blocked, or else raises event 14.
		if (getDataView().isEmpty() && !((Task) getTask()).isTransitionMode()) {
			if (getTask().getDataView().isEmptyDataview()) {
				addRec(false, 0, 0);
			}
			else if (getTask().getBooleanProperty(202, true) && !isInsertBlocked()) {
				if (getTask().getMode() != 'C') {
					getTask().setMode('C');
				}

				ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 37);
			}
			else {
				ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 14);
			}
		}

		if (!getDataView().isEmpty()) {
			if (keepTop) {
				getDataView().setTopRecIdx(getDataView().getCurrRecIdx());
			}

			if (isTableMode()) {
				// With a table control, the item count is reset around the current record before
				// the full refresh; a table form without one only refreshes the controls.
				if (hasTableControl()) {
					resetTableItemsCount(getDataView().getCurrRecIdx());
					refreshDisplay('F');
				}
				else {
					refreshDisplay('C');
				}
			}
			else {
				// In screen mode the current record is fetched again before the controls refresh;
				// a failed fetch is ignored and the refresh still runs.
				try {
					getDataView().fetchRecord(getDataView().getCurrRecIdx(), true, true, true, Integer.MIN_VALUE);
				}
				catch (Exception e) {
				}

				refreshDisplay('C');
			}
		}
	}

	public void refreshLockStatus() {
		FieldDefinition fileD = (FieldDefinition) getTask().getMenuState();

		if (fileD == null)
			return;

		// Element 0 equal to "1" gives the boolean flag and element 1 is the value passed on. A
		// null array leaves the field unchanged.
		String[] a1 = ((DataView) getDataView()).getPrevRecFieldValue(fileD);

		if (a1 != null) {
			String lockMethod = a1[1];
			boolean fileLocked = a1[0].equals("1") ? true : false;

			fileD.setValueAndStartRecompute(lockMethod, fileLocked, true, true, false);
			fileD.refreshDisplay();
		}
	}

	public int getDisplayLine() {
		final int firstRow = super.getTableTopIndex();

		return getSelectedRow() - firstRow + 1;
	}

	public int getSelectedRow() {
		return selectedRow;
	}

	/**
	 * Moves the current record by val and moveHint, then fixes the table's top and raises event
	 * 1003. For val 'T', hint 'B' fetches with Integer.MIN_VALUE and makes row 0 current, and any
	 * other hint fetches with Integer.MAX_VALUE and puts the current record on the page's last
	 * row. For val 'P' in table mode the distance comes from the page, and any other case moves
	 * one record; hints 'P' and 'B' negate the distance. The client's busy flag is cleared during
	 * the move and restored in finally.
	 */
	private void moveInView(char val, char moveHint, boolean move) {
		// The record that was current on entry, used after a failed move to flag it again as a new
		// insert.
		Record currRec = (Record) getDataView().getCurrRec();
		boolean waitStatus = ClientManager.getInstance().isBusy();
		ClientManager.getInstance().setBusy(false);

		try {
			int nPos = 0;
			boolean moveByPage = false;
			int nCurrPos = 0;
			boolean cleanAfterTableOperation = false;

			busy = true;

			// The selected display row before the move, used to restore the row when the move is
			// stopped or fails.
			int currRowOriginal = getSelectedRow();

			// A form with nodeTree navigates through its own layout and skips the table logic.
			if (nodeTree != null) {
				if (!navigateRow(val, moveHint))
					return;
			}
			else if (val == 'T') {
				try {
					if (moveHint == 'B') {
						getDataView().fetchRecord(Integer.MIN_VALUE, true, false, true, Integer.MIN_VALUE);

						if (isTableMode()) {
							getDataView().setTopRecIdx(0);
							setCurrRow(0, false, false);
						}
					}
					else {
						getDataView().fetchRecord(Integer.MAX_VALUE, true, false, true, Integer.MIN_VALUE);

						if (isTableMode()) {
							// Example: pages 10 and current record 25 give top 16, which puts the
							// current record on the page's last row. With 4 records the top would
							// be -6, so it is set to 0.
							getDataView().setTopRecIdx(getDataView().getCurrRecIdx() - pages + 1);

							if (getDataView().getTopRecIdx() >= 0) {
								setCurrRow(getDataView().getCurrRecIdx(), false, false);
							}
							else {
								getDataView().setTopRecIdx(0);
								setCurrRow(getDataView().getCurrRecIdx(), false, false);
							}
						}
					}

					updateGuiCurrentRow();
					refreshDisplay('F');
				}
				catch (RecordException e) {
					Logger.getInstance().logException(e);
				}
			}
			else {
				// Called for its side effect: in screen mode the view's top is synced from the GUI
				// before the offsets are computed.
				getTopIndex();

				if (val == 'P' && isTableMode()) {
					if (moveHint == 'B') {
						// Example with top 20, pages 10 and current 24: hint 'B' gives 4 and then
						// -4, which leads to row 20. Hint 'E' gives min(29, size - 1) - 24, which
						// is 5 with 40 records. Hint 'N' gives 10 with moveByPage set.
						nPos = getDataView().getCurrRecIdx() - getDataView().getTopRecIdx();
					}
					else if (moveHint == 'E') {
						nPos = Math.min((getDataView().getTopRecIdx() + pages - 1), (getDataView().getSize() - 1)) - getDataView().getCurrRecIdx();
					}
					else {
						nPos = pages;
						moveByPage = true;
					}
				}
				else {
					nPos = 1;
				}

				if ((moveHint == 'P') || (moveHint == 'B')) {
					nPos = -nPos;
				}

				// In screen mode the view fetches the target record directly. A RecordException on
				// a forward move leads to enterCreateMode when the task has not started and is not
				// in mode 'C', and otherwise to event 37.
				if (!isTableMode()) {
					try {
						// keeps the catch clause legal, the exception is thrown without being declared
						if (false) {
							throw (CommandException) null;
						}
						getDataView().fetchRecord(getDataView().getCurrRecIdx() + nPos, true, false, true, Integer.MIN_VALUE);

						refreshDisplay('F');
					}
					catch (RecordException e) {
						if (nPos > 0) {
							if (!getTask().isStarted() && getTask().getMode() != 'C') {
								((Task) getTask()).enterCreateMode();
								return;
							}

							ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 37);
							return;
						}

						Logger.getInstance().logException(e);
						return;
					}
					catch (CommandException e) {
						((Task) getTask()).cancelPendingActions();
						((Task) getTask()).resetRecord();
						// Pending actions are cancelled and the record reset before the client
						// handles the exception. Unlike the other catches, this one falls through
						// to the table-top and event 1003 steps below.
						ClientManager.getInstance().handleException(e);
					}
					catch (Exception e) {
						Logger.getInstance().logError(e.getMessage() + ":" + e.toString());
						return;
					}
				}
				else {
					// Row of the current record within the visible page. Values below 0 become 0
					// and values above pages + 1 become pages, and cleanAfterTableOperation
					// records the clamping, which later decides how a page move places the top.
					nCurrPos = getRelativeCurrRow();

					// keep the position inside the visible page
					if (nCurrPos < 0) {
						nCurrPos = 0;
						cleanAfterTableOperation = true;
					}

					if (nCurrPos > (pages + 1)) {
						nCurrPos = pages;
						cleanAfterTableOperation = true;
					}

					// The top scrolls with the record for a page move with hint 'N' or 'P', and
					// for a one-row move ('R') that leaves the page: hint 'N' from the last
					// visible line, or 'P' from the first. Other moves only change the current row
					// within the page.
					if (((val == 'P') && ((moveHint == 'N') || (moveHint == 'P'))) || ((val == 'R') && (((moveHint == 'N')
							&& (nCurrPos == (pages - 1))) || ((moveHint == 'P') && (nCurrPos == 0))))) {

						if ((moveHint == 'P') && (val == 'R' || val == 'P') && (nCurrPos == 0) && (getDataView().getCurrRecIdx() == 0)
								&& (getDataView().includesFirst()))
							return;

						// Likewise, no page move forward past the last record when the view
						// includes it.
						if ((moveHint == 'N') && (val == 'P') && (nCurrPos == getVisibleRowCount()) && (getDataView().getCurrRecIdx() == getDataView().getSize() - 1)
								&& (getDataView().includesLast())) {
							return;
						}

						int activeIndex;

						// Kept to tell, after a failed move, whether the same record is still
						// current.
						activeIndex = getDataView().getCurrRec().getId();
						// The top is shifted first, and setCurrRow then moves the current record
						// by the same offset, so the record keeps its line on the page.
						getDataView().setTopRecIdx(getDataView().getTopRecIdx() + nPos);

						((DataView) getDataView()).setSkipVerify(true);

						try {
							this.skipRefresh = false;
							// Row verification is skipped only for this setCurrRow call; it is
							// turned back on right after it, or in the catch when the call fails.
							setCurrRow(getDataView().getCurrRecIdx() + nPos, true, false);
							((DataView) getDataView()).setSkipVerify(false);
							refreshDisplay('F');
						}
						catch (Exception e) {
							if (e instanceof RecordException) {
								RecordException recEx = ((RecordException) e);
								((DataView) getDataView()).setSkipVerify(false);

								// When the event pump reports a stop, the move is undone: the
								// previous top and row are restored.
								if (ClientManager.getInstance().getEventPump().isStopExecution()) {
									((DataView) getDataView()).restoreTopRecIdx();
									restoreCurrRow(currRowOriginal);
									return;
								}

								// A move before the start clamps the top to 0 and retries on row
								// 0.
								if (getDataView().getTopRecIdx() < 0) {
									getDataView().setTopRecIdx(0);

									try {
										setCurrRow(0, true, false);
									}
									catch (Exception e1) {
										if (ClientManager.getInstance().getEventPump().isStopExecution()) {
											((DataView) getDataView()).restoreTopRecIdx();
											restoreCurrRow(currRowOriginal);
											return;
										}
									}

									refreshDisplay('F');
								}
								else {
									// A one-row move, or a page move whose new top record is not
									// in the view, is undone. A one-row move forward then goes on
									// to a new record, as in screen mode.
									if ((val == 'R') || !((DataView) getDataView()).recExistsByIdx(getDataView().getTopRecIdx())) {
										((DataView) getDataView()).restoreTopRecIdx();
										restoreCurrRow(currRowOriginal);

										if (val == 'R' && moveHint == 'N') {
											if (!getTask().isStarted() && getTask().getMode() != 'C') {
												((Task) getTask()).enterCreateMode();
												return;
											}

											ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 37);
										}

										return;
									}

									// still on the same record
									if (getDataView().getCurrRec().getId() == activeIndex && !skipRefresh) {
										// The failed move left the same record current, so event
										// 1004 is raised. Unless that stops execution, the table
										// is refreshed and the row at top plus the visible row
										// count is made current, and errors there are ignored.
										ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 1004);

										if (ClientManager.getInstance().getEventPump().isStopExecution()) {
											((DataView) getDataView()).restoreTopRecIdx();
											restoreCurrRow(currRowOriginal);
											return;
										}

										try {
											refreshDisplay('F');
											setCurrRow(getDataView().getTopRecIdx() + getVisibleRowCount(), false, true);
										}
										catch (Exception ex) {
										}
									}
								}

								Logger.getInstance().logException(recEx);
							}
						}
					}
					else {
						// Moves within the page: the current row shifts by nPos from the row
						// selected on entry.
						int activeId = Integer.MIN_VALUE;
						char taskMode = ' ';

						try {
							taskMode = getTask().getMode();
							activeId = getDataView().getCurrRec().getId();
							setCurrRow(currRowOriginal + nPos, true, false);

							// When the record left is gone from the view (its suffix dropped it),
							// the rows after it moved up: the original row is made current unless
							// the task is in create mode and moving back, and the display is
							// refreshed.
							if (!((DataView) getDataView()).recExistsById(activeId)) {
								if (nPos > 0 || taskMode != 'C') {
									if (nPos == -1 && !((DataView) getDataView()).recExistsByIdx(currRowOriginal)) {
										Logger.getInstance().logDev("skipped setcurrRow for row {%d}", Integer.valueOf(currRowOriginal));
									}
									else {
										setCurrRow(currRowOriginal, false, false);
									}
								}

								refreshDisplay('F');
							}
							else if (ClientManager.getInstance().getEventPump().isStopExecution()) {
								refreshDisplay('C');
							}
						}
						catch (Exception e) {
							if (e instanceof RecordException) {
								RecordException recEx = (RecordException) e;

								// The record is still in the view, so the original row is kept. A
								// record that was in create mode is re-flagged as a new insert.
								if (((DataView) getDataView()).recExistsById(activeId)) {
									restoreCurrRow(currRowOriginal);

									if (!currRec.isNewRec() && taskMode == 'C') {
										getTask().setMode('C');
										currRec.clearFlags();
										currRec.setOperation(RowOperation.INSERT);
										currRec.setNewRec();
									}

									refreshDisplay('C');

									if (getTask().getCurrentControl() != null) {
										app.bridge.ClientManager.focusControl(getTask().getCurrentControl(), -1);
									}
								}
								else {
									// The left record is gone. In mode 'C' the row above the
									// original one is restored, when there is one.
									if (taskMode == 'C' && currRowOriginal > 0) {
										restoreCurrRow(currRowOriginal - 1);
									}

									refreshDisplay('F');
								}

								// A forward move that failed without a stop goes on to a new
								// record: enterCreateMode before the task starts, event 37 when
								// the task's menus enable it, and otherwise tryCreateRecord, with
								// handleCreateNotAllowed when that also refuses.
								if (nPos > 0 && !ClientManager.getInstance().getEventPump().isStopExecution()) {
									if (!getTask().isStarted() && getTask().getMode() != 'C') {
										((Task) getTask()).enterCreateMode();
										return;
									}

									if (getTask().getMenus().isEnabled(37)) {
										ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 37);
									}
									else {
										Holder<Boolean> param = new Holder<>(true);

										if (!ClientManager.getInstance().getEventPump().tryCreateRecord((Task) getTask(), param)) {
											ClientManager.getInstance().getEventPump().handleCreateNotAllowed((Task) getTask(), this, false);
										}
									}
								}
								else {
									Logger.getInstance().logException(recEx);
								}

								if (getTask().getCurrentControl() != null) {
									app.bridge.ClientManager.focusControl(getTask().getCurrentControl(), -1);
								}

								return;
							}
						}
					}
				}
			}

			// After a page move the top is fixed up. A clamped row puts the top at the current
			// record, or pages rows above it. Otherwise the record on the line where the move
			// started is made current.
			if (moveByPage) {
				if (cleanAfterTableOperation) {
					if (nCurrPos == 0) {
						getDataView().setTopRecIdx(getDataView().getCurrRecIdx());
					}
					else {
						getDataView().setTopRecIdx(getDataView().getCurrRecIdx() - pages);
					}

					setTableTopIndex();
				}
				else {
					setTableTopIndex();
					setCurrRow(getDataView().getTopRecIdx() + nCurrPos, false, true);
				}
			}
			else {
				setTableTopIndex();
			}

			// Raised after every move that gets this far, including moves within the page.
			ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 1003);

			// With move set, the current control is validated. If that fails and no control of the
			// row can be entered, handleNoValidControl is raised.
			if (move) {
				FormControl ctrl = (FormControl) getTask().getCurrentControl();

				if (ctrl != null && !ctrl.validateOnExit() && !moveInRow(null, 'N')) {
					ClientManager.getInstance().getEventPump().handleNoValidControl(getTask());
				}
			}
		}
		catch (RecordException e) {
			CommonUtils.printException(e, System.err);
		}
		finally {
			// Runs after the early returns above too, so the client's busy flag, the GUI row and
			// busy are restored on every path.
			ClientManager.getInstance().setBusy(waitStatus);
			updateGuiCurrentRow();
			busy = false;
		}
	}

	/**
	 * Asks nodeTree for the target row and makes it current. A RecordException that reports no
	 * record is answered by RecordTree.findRecord, and any other by false, which makes moveInView
	 * return without its table-top and event steps.
	 */
	private boolean navigateRow(char val, char moveHint) {
		int row = nodeTree.navigate(moveHint, val, 0);

		try {
			setCurrRow(row, true, false);
			refreshDisplay('F');
			return true;
		}
		catch (RecordException e) {
			if (e.isNoRecord()) {
				return ((RecordTree) nodeTree).findRecord(row);
			}

			return false;
		}
	}

	/**
	 * True only for a control in a form with a parent, when that control cannot take focus,
	 * property 465 selects 'R' or 'N', and this form has no parkable control at all.
	 */
	private boolean canCycleOut(FormControl ctrl) {
		boolean ret = false;

		if (ctrl != null && hasParent() && !ctrl.canGetFocus(true)) {
			boolean remainInRecord = isCycleRemainInRecord();
			boolean nextRecord = isCycleNextRecord();

			if ((remainInRecord || nextRecord) && getFirstParkableCtrl() == null) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Bypasses a subform control in the chain by linking its neighbours to each other; the
	 * control's own links are left as they were.
	 */
	private static void unlinkField(FormControl m) {
		CommonUtils.assertTrue(m.isSubform());

		FormControl prev = m.getPrevCtrl();
		FormControl next = m.getNextCtrl();

		if (prev != null) {
			prev.setNextCtrl(next);
		}

		if (next != null) {
			next.setPrevCtrl(prev);
		}
	}

	/**
	 * The three cycle checks read only the first character of the task's property 465, where 'N',
	 * 'P' and 'R' select the cases.
	 */
	private boolean isCycleNextRecord() {
		Property prop = getTask().getProperty(465);
		return prop != null && prop.getValue().charAt(0) == 'N';
	}

	private boolean isCycleParentTask() {
		Property prop = getTask().getProperty(465);
		return prop != null && prop.getValue().charAt(0) == 'P';
	}

	private boolean isCycleRemainInRecord() {
		Property prop = getTask().getProperty(465);
		return prop != null && prop.getValue().charAt(0) == 'R';
	}

	/**
	 * Rebuilds this form's chain and then, recursively, each embedded subform's. At the top call,
	 * fullHeader makes relinkSubforms splice all the rebuilt chains back together.
	 */
	private void refreshForms(boolean fullHeader) {
		if (!getTask().isOpened())
			return;

		// keeps the links of the header while the chain is rebuilt
		FormControl qring = null;

		// For a subform, a temporary FormControl carries the outer neighbours of the old chain, so
		// the rebuilt chain can be linked back between them. This requires firstField and
		// lastField from an earlier build.
		if (fullHeader && getTask().isSubform()) {
			qring = new FormControl();
			qring.setPrevCtrl(firstField.getPrevCtrl());
			qring.setNextCtrl(lastField.getNextCtrl());
		}

		createTabOrderChain();

		for (int i = 0; i < controls.size(); i++) {
			ControlBase m = controls.getAt(i);

			// subform control whose form exists
			if (m.isSubform() && (m.getSubformForm() != null)) {
				((TableForm) m.getSubformForm()).refreshForms(false);
			}
		}

		if (fullHeader) {
			relinkSubforms(qring);
		}
	}

	/**
	 * Tries each control from the first focusable one in tab order and enters the first that
	 * validates. The last control seen that can take focus but is not a tab stop is kept as a
	 * fallback, and it is entered, blocked around the call, if nothing else validated.
	 */
	private boolean focusFirstCtrl(boolean forceRefresh) {
		FormControl ctrl = getFirstCtrlFromCursor(new RowCursor(this, 'B'), ClientManager.getInstance().isRunning());
		FormControl fallback = null;
		boolean valid = false;

		for (; ctrl != null; ctrl = ctrl.getNextCtrl()) {
			valid = ctrl.getEffectiveControl().validateAndEnter(forceRefresh, true);

			if (valid) {
				break;
			}

			if (ctrl.canGetFocus(forceRefresh) && !ctrl.isTabStop()) {
				fallback = ctrl;
			}
		}

		if (!valid && fallback != null) {
			fallback.setBlocked(true);
			valid = fallback.validateAndEnter(forceRefresh, true);
			fallback.setBlocked(false);
		}

		return valid;
	}

	/**
	 * Rebuilds up to pages + 2 rows from the view's top. Each row other than the current record's
	 * line is made current and its controls refreshed, and the saved current record is restored at
	 * the end.
	 */
	private void refreshTable() {
		Logger.getInstance().logDev("Start form.refreshTable()", new Object[0]);
		updateTableItemsCount(false);

		updateGuiCurrentRow();

		int row = getSelectedRow();
		int currIdx = getDataView().getCurrRecIdx();

		// Outside a table refresh with a valid current record, the page is re-centred. Example:
		// pages = 10 and row = 25 give top 25 - 9 / 2 = 21; pages = 1 (the row count is not known
		// yet at the start) gives the row itself. When the row fits on the first page, top becomes 0.
		if (!tableRefreshing && currIdx >= 0) {
			row = getDataView().getCurrRecIdx();
			table.getProp(24).refreshDisplay(false);

			// place the current record in the middle of the page
			if (row + 1 > pages) {
				getDataView().setTopRecIdx(row - (pages - 1) / 2);
			}
			else {
				getDataView().setTopRecIdx(0);
			}
		}
		else {
			// During a table refresh, or with no current record, the selected row stays. A missing
			// top takes the current index, which may itself be missing and then stops the method
			// below.
			if (row == Integer.MIN_VALUE) {
				row = 0;
			}

			if (getDataView().getTopRecIdx() == Integer.MIN_VALUE) {
				getDataView().setTopRecIdx(currIdx);
			}
		}

		// The list shows no row past the view's end, so the top is at most the last page's, as a move
		// to the last record places it (current - pages + 1). Example: 7 records and pages = 4 give 3.
		int lastTop = Math.max(getDataView().getSize() - pages, 0);
		if (getDataView().getTopRecIdx() > lastTop) {
			getDataView().setTopRecIdx(lastTop);
		}

		// A top that is still negative here, such as Integer.MIN_VALUE from a missing current
		// index, stops the refresh before any row is built.
		if (getDataView().getTopRecIdx() < 0) {
			return;
		}
		setTableTopIndex();

		// Page line of the current record; the loop builds this row but does not make it current.
		int currLine = row - getDataView().getTopRecIdx();
		Record currLogRec = ((DataView) getDataView()).getCurrRecCopy();

		tableRefreshing = true;
		refreshing = true;
		enableTableRefresh(false);

		int i = 0;

		// The top is re-read and clamped at 0 on each pass, since making rows current can change
		// it, as refreshRows also allows for.
		while (i < pages + 2) {
			int top = getDataView().getTopRecIdx();

			if (top < 0) {
				getDataView().setTopRecIdx(0);
				top = 0;
			}

			int idx = top + i;

			try {
				ensureTableRow(idx);

				if (i != currLine) {
					setCurrRow(idx, false, true);
					refreshControls(true);
				}

				i++;
			}
			catch (Exception e) {
				if (isRowCreated(idx)) {
					undoCreateRow(idx);
				}

				break;
			}
		}

		enableTableRefresh(true);
		refreshing = false;

		// The saved record goes back to its page line under the top as it now stands.
		restoreRecordAt(currLine + getDataView().getTopRecIdx(), currLogRec);
		refreshControls(true);

		Logger.getInstance().logDev("End form.refreshTable()", new Object[0]);
	}

	/**
	 * Refreshes the table rows starting from the given index.
	 */
	public void refreshTableFrom(int startFrom, boolean forceRefresh, TmpEditorInfo tmpEditControl) {
		// startFrom Integer.MIN_VALUE means the view's current top. A negative start resets the
		// top to 0 and sets eol, and a start whose page plus one reaches the view's size sets bol
		// (pages 10, size 20, start 9: 20 >= 20). Either flag lets the top move afterwards by the
		// rows the view shifted during the refresh.
		int originalCurr = getDataView().getCurrRecIdx();
		Integer zero;
		// Collects how far the view's top moved while rows were made current, so originalCurr +
		// rowOffs still names the original record afterwards.
		AtomicReference<Integer> rowOffs = new AtomicReference<Integer>(zero = Integer.valueOf(0));

		boolean eol = false, bol = false;

		if (startFrom != Integer.MIN_VALUE) {
			if (startFrom < 0) {
				getDataView().setTopRecIdx(0);
				eol = true;
			}
			else if (pages + startFrom + 1 >= getDataView().getSize()) {
				bol = true;
			}
		}
		else {
			startFrom = getDataView().getTopRecIdx();
		}

		Record currLogRec = ((DataView) getDataView()).getCurrRecCopy();

		refreshing = true;
		enableTableRefresh(false);

		boolean res = refreshRows(startFrom, forceRefresh, originalCurr, rowOffs);

		if (eol && rowOffs.get() != 0 || bol) {
			getDataView().setTopRecIdx(startFrom + rowOffs.get());

			if (setTableTopIndex())
				refreshRows(getDataView().getTopRecIdx(), forceRefresh, originalCurr, new AtomicReference<Integer>(zero));

			if (scrolled)
				scrolled = false;
		}

		enableTableRefresh(true);

		refreshing = false;

		// restore the potentially overridden current record
		if (res) {
			restoreRecordAt(rowOffs.get() + originalCurr, currLogRec);
			refreshControls(true);
		}

		updateGuiCurrentRow();

		// After a start before row 0, an editor open on this table is refocused on the selected
		// row, and its pending text is written to the original record's shifted row when it
		// belongs to that line. Without such an editor, the GUI is told to update its editor index
		// and redraw the table.
		if (eol) {
			FormControl editor = GuiController.getCurrentWindow();

			if ((editor != null) && (editor.getParentFormControl() == table)) {
				if (tmpEditControl != null && editor == tmpEditControl.getControl() && originalCurr == tmpEditControl.getLine())
					RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_TEXT, editor, (originalCurr + rowOffs.get()), tmpEditControl.text, 0);

				app.bridge.ClientManager.focusControl(editor, getSelectedRow());
			}
			else {
				RuntimeFacade.notifyLayoutWith(GuiCommand.UPDATE_TMP_EDITOR_INDEX, table);
				RuntimeFacade.notifyLayoutOption(GuiCommand.REFRESH_TABLE, table, 0, true);
			}
		}
		else if (res)
			RuntimeFacade.notifyLayoutOption(GuiCommand.REFRESH_TABLE, table, 0, true);
	}

	/**
	 * The saved copy is put back with moveToRecord only when it has a non-negative id still found
	 * in the view, its operation is NONE, index lies within the view and a record is current. In
	 * every other case the row at index is made current again through restoreCurrRow.
	 */
	public void restoreRecordAt(int index, Record currLogRecCopy) {
		if (currLogRecCopy.getId() < 0 || getDataView().getRecIdx(currLogRecCopy.getId()) < 0 || index < 0 || index >= getDataView().getSize() || getDataView().getCurrRecIdx() < 0
				|| currLogRecCopy.getOperation() != RowOperation.NONE) {
			restoreCurrRow(index);
		}
		else {
			((DataView) getDataView()).moveToRecord(currLogRecCopy);
			updateGuiCurrentRow();
		}
	}

	/**
	 * Builds up to pages + 2 rows from t1, only stale ones unless forceRefresh. rowDiff
	 * accumulates the shift of the view's top, so the original current record at originalCurr +
	 * rowDiff is never made current here. Returns true if any row was rebuilt or the view's
	 * includes-first or includes-last flags changed.
	 */
	private boolean refreshRows(int t1, boolean forceRefresh, int originalCurr, AtomicReference<Integer> rowDiff) {
		rowDiff.set(0);

		boolean includesFirst = getDataView().includesFirst();
		boolean includesLast = getDataView().includesLast();
		boolean ret = false;

		for (int it = 0; it < pages + 2; it++) {
			int i = t1 + it;
			int initDataViewIndex = getDataView().getTopRecIdx();

			try {
				if (!isRowUpToDate(i) || forceRefresh) {
					if (i >= 0) {
						ensureTableRow(i);
					}

					if (rowDiff.get() + originalCurr != i) {
						setCurrRow(i, false, true);
						refreshControls(true);
					}

					ret = true;
				}
			}
			catch (Exception e) {
				if (isRowCreated(i)) {
					undoCreateRow(i);
				}

				break;
			}
			finally {
				// Runs for a failing row too, so rowDiff includes any shift that row caused.
				rowDiff.set(rowDiff.get() + (getDataView().getTopRecIdx() - initDataViewIndex));

				getDataView().getTopRecIdx();

				if (!ret && ((DataView) getDataView()).includesChanged(includesFirst, includesLast)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Walks back from the last focusable control in tab order and enters the first that validates.
	 * set4Update is true when compareOrder(currCtrl, nextCtrl) is not positive.
	 */
	private boolean focusLastCtrl(FormControl currCtrl) {
		FormControl nextCtrl = getFirstCtrlFromCursor(new RowCursor(this, 'E'), ClientManager.getInstance().isRunning());
		boolean valid = false;

		for (; nextCtrl != null; nextCtrl = nextCtrl.getPrevCtrl()) {
			boolean set4Update = currCtrl != null && !(FormControl.compareOrder(currCtrl, nextCtrl) > 0);

			valid = nextCtrl.validateAndEnter(ClientManager.getInstance().isRunning(), set4Update);

			if (valid)
				break;
		}

		return valid;
	}

	/**
	 * Moves focus within the current record. 'B' enters the first control that validates and 'E'
	 * the last; 'N' and 'P' enter the next or previous valid control from in_currentControl, or
	 * from the current control. When no move succeeds, the current control is validated again in
	 * place.
	 */
	public boolean moveInRow(FormControl in_currentControl, char moveHint) {
		boolean valid;
		FormControl currCtrl, firstCtrl, last;

		getTask().setDirection(moveHint);

		currCtrl = (FormControl) getTask().getCurrentControl();
		firstCtrl = (FormControl) getTask().getFirstControl();

		if (currCtrl != null) {
			// Event 1006 is raised on the control being left, and a stop from it aborts the move.
			ClientManager.getInstance().getEventPump().handleControlEvent(currCtrl, 1006);

			if (ClientManager.getInstance().getEventPump().isStopExecution()) {
				return false;
			}
		}
		else
			currCtrl = (FormControl) ClientManager.getInstance().getEventPump().getLastParkedCtrl();

		switch (moveHint) {
		case 'B':
			valid = focusFirstCtrl(ClientManager.getInstance().isRunning());
			break;
		case 'E':
			valid = focusLastCtrl(currCtrl);
			break;
		case 'N':
			// When the start is the task's first control and it cannot take focus or is not a tab
			// stop, a neighbour in the row is entered directly: the next one, or the previous one
			// when there is no next.
			if ((in_currentControl != null) && (in_currentControl == firstCtrl) && (!in_currentControl.canGetFocus(false) || !in_currentControl.isTabStop())) {
				if ((last = getNextCtrlInRow(in_currentControl)) == null) {
					last = getPrevCtrlInRow(in_currentControl);
				}

				if (last != null) {
					valid = last.validateAndEnter(ClientManager.getInstance().isRunning(), true);
				}
				else {
					valid = false;
				}
			}
			else {
				if (in_currentControl == null) {
					in_currentControl = currCtrl;
				}

				if (in_currentControl != null) {
					valid = moveToNextValidCtrl(in_currentControl, currCtrl, false, 'N');
				}
				else {
					valid = false;
				}
			}
			break;
		case 'P':
			if ((in_currentControl != null) && (in_currentControl == firstCtrl) && (!in_currentControl.canGetFocus(false) || !in_currentControl.isTabStop())) {
				if ((last = getPrevCtrlInRow(in_currentControl)) == null) {
					last = getNextCtrlInRow(in_currentControl);
				}

				if (last != null) {
					valid = last.validateAndEnter(ClientManager.getInstance().isRunning(), true);
				}
				else {
					valid = false;
				}
			}
			else {
				if (in_currentControl == null) {
					in_currentControl = currCtrl;
				}

				if (in_currentControl != null) {
					valid = moveToNextValidCtrl(in_currentControl, currCtrl, false, 'P');
				}
				else {
					valid = false;
				}
			}
			break;
		default:
			Logger.getInstance().warn(String.format("in Form.moveInRow() illigal move direction: {%c}", Character.valueOf(moveHint)));

			getTask().setDirection(' ');

			return false;
		}

		// try to set the focus back to the current control
		if (!valid && currCtrl != null) {
			currCtrl.setBlocked(true);
			valid = currCtrl.validateOnExit();
			currCtrl.setBlocked(false);
		}

		getTask().setDirection(' ');
		return valid;
	}

	/**
	 * Steps through the chain, skipping controls on the same top-most form but another layer (of a
	 * tab or radio control) than the start, and any control that is not parkable or not a tab stop.
	 * Requires a non-null start control.
	 */
	private FormControl getNextOrPrevControl(FormControl aCrtrlInfo, boolean forward) {
		// the form of the given control, to skip the controls of the same form on another layer
		Object aCallersForm = aCrtrlInfo != null ? aCrtrlInfo.getTopForm() : null;

		FormControl nextCtrl = aCrtrlInfo;
		boolean otherLayer;

		do {
			otherLayer = false;

			if (forward)
				nextCtrl = nextCtrl.getNextCtrl();
			else
				nextCtrl = nextCtrl.getPrevCtrl();

			// A control on the same top form but on another layer is always skipped; a control on
			// another top form is judged only by focus and tab stop.
			if (nextCtrl != null && aCallersForm == nextCtrl.getTopForm() && aCrtrlInfo.getLayer() != nextCtrl.getLayer()) {
				otherLayer = true;
			}
		} while (otherLayer || nextCtrl != null && (!nextCtrl.canGetFocus(ClientManager.getInstance().isRunning()) || !nextCtrl.isTabStop()));

		return (nextCtrl != null) ? nextCtrl.getEffectiveControl() : nextCtrl;
	}

	public boolean moveToFirstCtrl(boolean forceRefresh, boolean tellUser) {
		boolean valid = focusFirstCtrl(forceRefresh);

		if (!valid) {
			if (tellUser) {
				ClientManager.getInstance().getEventPump().handleNoValidControl(getTask());
			}
		}

		return valid;
	}

	/**
	 * Counts positions in the chain up to fc, starting inside any leading subforms. Each run of
	 * controls from an embedded form of this task counts once, by its parent control, and this
	 * task's own controls count once each. Example: a chain A, B, C of this task with fc = C
	 * counts A and B and then C, giving 3. Returns -1 for a null fc, or when the walk reaches
	 * lastField before fc.
	 */
	public int getCtrlOrder(FormControl fc) {
		if (fc == null)
			return (-1);

		FormControl ctrl;

		// start from the first control of the leading subforms
		for (ctrl = firstField; ctrl != null && ctrl.isSubform() && ctrl.getSubformTarget() != null; ctrl = ((TableForm) ctrl.getSubformTarget().getForm()).firstField) {
		}

		FormControl lastParent = null;
		int cnt = 0;

		for (; ctrl != null && ctrl != lastField && ctrl != fc; ctrl = ctrl.getNextCtrl()) {
			FormControl factor = (FormControl) ctrl.getForm().getParentControl();

			if (factor != null && lastParent != factor && factor.getTask() == getTask()) {
				cnt++;
				lastParent = factor;
			}
			else if (ctrl.getTask() == getTask()) {
				cnt++;
			}
		}

		if (ctrl == fc && (fc.getTask() == getTask() || (FormControl) ctrl.getForm().getParentControl() != null && ((TableForm) ctrl.getForm()).firstField == ctrl
				&& ctrl.getPrevCtrl() != null && ctrl.getPrevCtrl().getTask() != ctrl.getTask())) {
			cnt++;
		}

		if (ctrl != null && (ctrl != lastField || ctrl == fc)) {
			return cnt;
		}

		return -1;
	}

	/**
	 * Steps from lastInvalidCtrl along the row in moveHint's direction and enters the first
	 * control that validates. At the end of the chain with no cycle setting, event 1006 is raised
	 * and, for 'N', the record is left and the next one entered. With a cycle setting the search
	 * wraps to the first parkable control; for 'P' or cycle-out it first continues in the parent
	 * form from this form's parent control.
	 */
	private boolean moveToNextValidCtrl(FormControl lastInvalidCtrl, FormControl currCtrl, boolean valid, char moveHint) {
		boolean retInput = canCycleOut(currCtrl);
		boolean prevInput = isCycleParentTask();
		boolean nextInput = isCycleRemainInRecord();

		if (moveHint == 'N') {
			lastInvalidCtrl = getNextCtrlInRow(lastInvalidCtrl);
		}
		else if (moveHint == 'P') {
			lastInvalidCtrl = getPrevCtrlInRow(lastInvalidCtrl);
		}
		else {
			CommonUtils.assertTrue(false);
		}

		// The walk ends when it gets back to currCtrl, so a full circle without a valid control
		// stops there.
		while (lastInvalidCtrl != currCtrl) {
			boolean lastInvalid = true;

			if (lastInvalidCtrl == null) {
				if (!prevInput && !retInput && !nextInput) {
					ClientManager.getInstance().getEventPump().handleControlEvent(currCtrl, 1006);

					if (!ClientManager.getInstance().getEventPump().isStopExecution()) {
						if (moveHint == 'N') {
							ClientManager.getInstance().getEventPump().exitRecord(currCtrl.getTask(), currCtrl);

							if (!ClientManager.getInstance().getEventPump().isStopExecution()) {
								moveInView('R', 'N', false);

								if (ClientManager.getInstance().getEventPump().isStopExecution()) {
									return valid;
								}

								if (getTask().getMode() == 'C') {
									valid = true;
								}
								else {
									valid = moveInRow(lastInvalidCtrl, 'B');
								}
							}
						}
						else {
							getFirstParkableCtrl();
						}

						if (ClientManager.getInstance().getEventPump().isStopExecution()) {
							return valid;
						}
					}

					return valid;
				}

				lastInvalidCtrl = getFirstParkableCtrl();

				if ((prevInput || retInput) && hasParent()) {
					valid = ((TableForm) getParentControl().getForm()).moveToNextValidCtrl((FormControl) getParentControl(), currCtrl, valid, moveHint);

					if (valid) {
						return valid;
					}
				}

				if (lastInvalidCtrl != null) {
					lastInvalidCtrl = lastInvalidCtrl.getEffectiveControl();
				}
			}

			// lastInvalid, passed to validateAndEnter, is false for a control ordered before
			// currCtrl (compareOrder positive) or when there is no current control.
			if (currCtrl == null || FormControl.compareOrder(currCtrl, lastInvalidCtrl) > 0) {
				lastInvalid = false;
			}

			if (lastInvalidCtrl != null) {
				valid = lastInvalidCtrl.validateAndEnter(ClientManager.getInstance().isRunning(), lastInvalid);
			}

			if (valid) {
				break;
			}

			if (lastInvalidCtrl == null) {
				return false;
			}

			// continue goes back to the loop test, which ends the loop because the control is
			// currCtrl.
			if (lastInvalidCtrl == currCtrl) {
				continue;
			}

			if (moveHint == 'N') {
				lastInvalidCtrl = lastInvalidCtrl.getNextCtrl();
			}
			else {
				lastInvalidCtrl = lastInvalidCtrl.getPrevCtrl();
			}

			if (lastInvalidCtrl == null) {
				break;
			}
		}

		return valid;
	}

	public int getPrevRowIndex(int i1) {
		NodeTree fldManag = nodeTree;
		// Without a nodeTree the previous row is simply i1 - 1.
		return fldManag != null ? fldManag.getPrevIndex(i1) : i1 - 1;
	}

	public void refreshMenus(int i1, boolean refresh) {
		// The keys are copied to an array first. Each MenuStyle key's menu then updates its
		// enabled states against this form.
		Collection keys = menus.keySet();

		if (keys.size() > 0) {
			Object[] arr = keys.toArray();

			for (Object element : arr) {
				if (element instanceof MenuStyle)
					((MgMenu) menus.get((MenuStyle) element)).updateEnabledStates(this);
			}
		}
	}

	/**
	 * Saves entry 61's enabled state, then locks the menus with that entry disabled.
	 * leaveFirstRecord restores it, so the two must be called in pairs.
	 */
	protected void enterFirstRecord(ControlBase currControl) {
		savedMenuState = getTask().getMenus().isEnabled(61);
		getTask().getMenus().setLocked(true);
		getTask().getMenus().enable(61, false);
	}

	public int toRecordIndex(int i1) {
		NodeTree fldManag = nodeTree;
		// Maps a display row back to a record index through RecordTree.getRecordIndex; without a
		// nodeTree the value is returned as is.
		return fldManag != null ? ((RecordTree) fldManag).getRecordIndex(i1) : i1;
	}

	/**
	 * Only "recompute" is handled, by recomputing the task; null or any other action returns
	 * false.
	 */
	public boolean invokeAction(String actionType) {
		if (actionType == null) {
			return false;
		}

		if (actionType.equals("recompute")) {
			Logger.getInstance().logDev("goes to recompute form", new Object[0]);
			((Task) getTask()).recompute();
			return true;
		}

		return false;
	}

	/**
	 * Walks from firstField ('B') or lastField ('E') while the control is an ancestor of the
	 * cursor's form, stopping at the first that can take focus. A focusable subform control with a
	 * target recurses into that form with the same cursor, and the control found there wins.
	 * forward is passed on only to canGetFocus.
	 */
	private FormControl getFirstCtrlFromCursor(RowCursor startCursor, boolean forward) {
		char method = startCursor.direction;
		FormControl nextCtrl = null;

		if (method == 'E') {
			nextCtrl = lastField;
		}
		else if (method == 'B') {
			nextCtrl = firstField;
		}
		else {
			CommonUtils.assertTrue(false);
		}

		if (nextCtrl != null) {
			// startCursor.found is shared with the recursive calls, so a control found in a
			// subform also ends this loop.
			while ((nextCtrl != null) && (!startCursor.found) && nextCtrl.isAncestorOf(startCursor.form)) {
				if (nextCtrl.canGetFocus(forward)) {
					if (nextCtrl.isSubform() && (nextCtrl.getSubformTarget() != null)) {
						FormControl tempNextCtrl = ((TableForm) nextCtrl.getSubformTarget().getForm()).getFirstCtrlFromCursor(startCursor, forward);

						if (tempNextCtrl != null) {
							startCursor.found = true;
							nextCtrl = tempNextCtrl;
						}
					}
					else {
						startCursor.found = true;
					}
				}

				if (!startCursor.found) {
					char bMethod = startCursor.direction;

					if (bMethod == 'E') {
						nextCtrl = nextCtrl.getPrevCtrl();
					}
					else if (bMethod == 'B') {
						nextCtrl = nextCtrl.getNextCtrl();
					}
				}
			}
		}

		return nextCtrl;
	}

	/**
	 * @return the next control in the given direction, or null if there is none; embedded subforms are handled
	 */
	public FormControl getNextTabCtrl(FormControl currentControl, Direction direction) {
		// A neighbour in another form is replaced by that form's parent control. While the result
		// is a subform control, it is replaced by its form's next cycle control, climbing out
		// through parent controls whenever that lies in another form. A subform neighbour in this
		// form is skipped along getNeighbor until a non-subform control or null.
		FormControl first = getFirstNonSubformCtrl();
		FormControl nextCtrl = null;

		if (currentControl == null)
			return null;

		if (direction == Direction.FORE) {
			nextCtrl = currentControl.getNextCtrl();
		}
		else {
			nextCtrl = currentControl.getPrevCtrl();
		}

		if (nextCtrl == null) {
			return nextCtrl;
		}

		if (first.isInOtherForm(nextCtrl)) {
			FormControl pFct = (FormControl) nextCtrl.getForm().getParentControl();

			if (pFct != null) {
				nextCtrl = pFct;

				while ((nextCtrl != null) && (nextCtrl.isSubform())) {
					nextCtrl = ((TableForm) nextCtrl.getForm()).getNextCycleCtrl(nextCtrl, direction == Direction.FORE ? true : false);

					if ((nextCtrl != null) && (first.isInOtherForm(nextCtrl))) {
						pFct = (FormControl) nextCtrl.getForm().getParentControl();

						while ((pFct != null) && (first.isInOtherForm(pFct))) {
							pFct = (FormControl) pFct.getForm().getParentControl();
						}

						if (pFct != null) {
							nextCtrl = pFct;
						}
						else {
							nextCtrl = null;
							break;
						}
					}
				}
			}
		}
		else {
			if (nextCtrl.isSubform()) {
				do {
					nextCtrl = nextCtrl.getNeighbor(direction);
				} while ((nextCtrl != null) && (nextCtrl.isSubform()));
			}
		}

		return nextCtrl;
	}

	/**
	 * Both lookups share one cursor, whose found flag carries over to the second. When property
	 * 465 selects 'R' or 'N', a start that matches either result gives null, which
	 * moveToNextValidCtrl treats as the end of the chain.
	 */
	private FormControl getNextCtrlInRow(FormControl from) {
		FormControl nextCtrl = getNextControl(from);
		RowCursor startCursor = new RowCursor((TableForm) from.getForm(), 'E');
		FormControl firstInTable = getFirstCtrlFromCursor(startCursor, true);
		FormControl lastInTable = getFirstCtrlFromCursor(startCursor, false);

		if ((from == firstInTable || from == lastInTable) && (isCycleRemainInRecord() || isCycleNextRecord()))
			nextCtrl = null;

		return nextCtrl;
	}

	private FormControl getPrevCtrlInRow(FormControl from) {
		FormControl nextCtrl = getPrevControl(from);
		RowCursor startCursor = new RowCursor((TableForm) from.getForm(), 'B');
		FormControl firstInTable = getFirstCtrlFromCursor(startCursor, true);
		FormControl lastInTable = getFirstCtrlFromCursor(startCursor, false);

		if ((from == firstInTable || from == lastInTable) && (isCycleRemainInRecord() || isCycleNextRecord()))
			nextCtrl = null;

		return nextCtrl;
	}

	/**
	 * 'F' and 'T' rebuild the table rows when the table control is shown. 'R' with a nodeTree
	 * resets the tree to node 1. 'F', 'C' and 'R' refresh the controls. A pending task action 'R'
	 * overrides eAction and is cleared afterwards. Returns false, doing nothing, while the task is
	 * aborting or neither started nor initializing, while the current record is an inserted record
	 * still computing, or while another refreshDisplay runs.
	 */
	public boolean refreshDisplay(char eAction) {
		if (!getTask().isAborting() && (getTask().isStarted() || getTask().isInitializing())) {
			Record mpData = (Record) getDataView().getCurrRec();

			if ((mpData != null) && mpData.isInserted() && mpData.isComputing()) {
				return false;
			}

			// skip a request that arrives while an action is already running
			if (this.actionActive) {
				return false;
			}
			else {
				this.actionActive = true;
			}

			if (getTask().getPendingAction() == 'R')
				eAction = getTask().getPendingAction();

			try {
				if ((eAction == 'F' || eAction == 'T') && hasTableControl() && isTableVisible()) {
					refreshTable();
				}

				if ((eAction == 'R') && nodeTree != null) {
					getDataView().setTopRecIdx(0);
					updateGuiCurrentRow();
					((RecordTree) nodeTree).setCurrent(1);

					if (isTableVisible())
						nodeTree.visitSubtree(1);
					updateTableItemsCount(true);
				}

				if (eAction == 'F' || eAction == 'C' || eAction == 'R') {
					if (eAction == 'C' && isScreenMode()) {
						setTableTopIndex();
						updateGuiCurrentRow();
					}

					clearCache();
					refreshControls(false);
				}
			}
			catch (Exception e) {
				// Errors are logged and the call still returns true; actionActive is cleared in
				// finally either way.
				Logger.getInstance().logError(String.format("%s : %s in getTask() %s", e.getCause(), e.toString(), ((Task) getTask()).getName()));
			}
			finally {
				this.actionActive = false;
			}

			if (getTask().getPendingAction() == 'R') {
				getTask().clearPendingAction();
			}

			// updateSelection runs for 'C' in screen mode, or in table mode once tableRefreshing
			// has been set.
			if (eAction == 'C' && (!isTableMode() || tableRefreshing == true)) {
				updateSelection(true);
			}
		}
		else {
			return false;
		}

		return true;
	}

	public void addRec(boolean closeRow, int rowY, int cellX) {
		// For a nodeTree form whose data view is not empty, rowY and cellX are set as the tree's
		// selection only around addNewRecord.
		boolean isExternForm = nodeTree != null && !getTask().getDataView().isEmptyDataview();
		int currIndx;

		if (!getTask().getDataView().isEmptyDataview()) {
			currIndx = getRelativeCurrRow();
		}
		else {
			currIndx = -1;
		}

		if (isExternForm)
			((RecordTree) nodeTree).setSelection(rowY, cellX);

		int bRet = ((DataView) getDataView()).addNewRecord(closeRow, false);

		if (isExternForm)
			((RecordTree) nodeTree).clearSelection();

		// A negative result from addNewRecord skips the placement and refresh.
		if ((bRet > -1) && isTableMode()) {
			int rowInPage;

			if (getDataView().getSize() != 0 && getDataView().getTopRecIdx() != Integer.MIN_VALUE) {
				if (currIndx == (pages - 1)) {
					getDataView().setTopRecIdx(getDataView().getTopRecIdx() + 1);
					rowInPage = getRelativeCurrRow();
				}
				else {
					rowInPage = currIndx + 1;
				}
			}
			else {
				getDataView().setTopRecIdx(0);
				rowInPage = 0;
			}

			int objectCnt;

			if (nodeTree != null) {
				if (!getTask().getDataView().isEmptyDataview()) {
					objectCnt = getSelectedRow();
				}
				else {
					// On an empty data view with a nodeTree, the default control's indicator is
					// updated with 2 and row 1 is used.
					defaultControl.updateIndicator(2);
					objectCnt = 1;
				}
			}
			else {
				objectCnt = getDataView().getTopRecIdx() + rowInPage;
				resetTableItemsCount(getDataView().getTopRecIdx() + rowInPage);
			}

			try {
				if (!getTask().getDataView().isEmptyDataview()) {
					getTask().setMode('C');
				}

				setCurrRow(objectCnt, false, false);
			}
			catch (Exception e2) {
				Logger.getInstance().logError(String.format("in Form.addRec() %s", e2.toString()));
			}

			// The tree form refreshes only the controls and queues event 382 on the default
			// control with the selected row; other forms rebuild the table with 'T'.
			if (isExternForm) {
				refreshDisplay('C');
				ClientManager.getInstance().getEventPump().addControlEvent(defaultControl, 382, getSelectedRow());
			}
			else
				refreshDisplay('T');
		}
	}

	/**
	 * Cancels the edit in the view and decides what follows. Unless the task is in transition
	 * mode, event 37 is raised instead of browsing when the view is empty, or when a cancel
	 * reached eof on a task whose original mode was 'C'. With autoBrowse the task and the focused
	 * control's task get level 'T' and focus returns to the first control.
	 */
	public void cancelEdit(boolean cancel, boolean unBindCurrLine) {
		char mode = getTask().getMode();
		// Computed before cancelEdit changes the view. Example: one record in mode 'C' stays 'C';
		// any other size or mode gives 'M'.
		char newMode = getDataView().getSize() == 1 && mode == 'C' ? 'C' : 'M';
		boolean eof = ((DataView) getDataView()).cancelEdit(false, false);
		boolean autoBrowse;

		((DataView) getDataView()).setMarkedRec((Record) null);

		if (!getDataView().isEmpty() && (!cancel || !eof || getTask().getOriginalMode() != 'C') || ((Task) getTask()).isTransitionMode()) {
			autoBrowse = cancel;
		}
		else {
			ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 37);
			autoBrowse = false;
		}

		if (!getDataView().isEmpty()) {
			if (isTableMode()) {
				int r = 0;
				try {
					if (hasTableControl()) {
						r = getRelativeCurrRow();

						// A current record off the page pulls the top back to it when the top lies
						// past it, and then the page's first line is made current. A failure is
						// logged only when the row was on the page.
						if (r < 0 || r >= pages) {
							int k = getDataView().getTopRecIdx();
							int e = getDataView().getCurrRecIdx();

							if (k > e)
								getDataView().setTopRecIdx(e);

							r = 0;
						}

						setCurrRow(getDataView().getTopRecIdx() + r, false, true);
					}
				}
				catch (Exception e) {
					if (r != 0) {
						Logger.getInstance().logError(String.format("in Form.cancelEdit() %s", e.toString()));
					}
				}

				if (hasTableControl())
					resetTableItemsCount(getDataView().getCurrRecIdx());
			}
			else {
				try {
					getDataView().fetchRecord(getDataView().getCurrRecIdx(), false, true, true, Integer.MIN_VALUE);
				}
				catch (Exception e) {
					Logger.getInstance().logError("in Form.cancelEdit() error in Screen mode for Current Record");
				}
			}

			// Mode 'E' is kept while the task is still found in the task registry.
			if ((mode != 'E') || ClientManager.getInstance().getTaskRegistry().findTask(getTask().getTaskTag()) == null)
				getTask().setMode(newMode);

			if (!((Task) getTask()).isStopping()) {
				refreshDisplay('F');
			}

			if (!((Task) getTask()).isStopping()) {
				refreshDisplay('C');
			}
		}

		if (autoBrowse) {
			getTask().setLevel('T');

			ControlBase currCtrl = GuiController.getCurrentWindow();

			if (currCtrl != null) {
				if (((Task) currCtrl.getTask()).isDescendantOf((Task) getTask())) {
					Task lTask = (Task) currCtrl.getTask();

					while (lTask != null || lTask == getTask()) {
						lTask.setLevel('T');
						lTask = (Task) lTask.getParentTask();
					}
				}
				else {
					currCtrl.getTask().setLevel('T');
				}
			}

			// When unBindCurrLine is false, event 1003 is raised and focus moves to the first
			// control of the task's form.
			if (!unBindCurrLine) {
				ClientManager.getInstance().getEventPump().handleInternalEvent(getTask(), 1003);

				getTask().setCurrentWindow((ControlBase) null);
				((TableForm) getTask().getForm()).moveInRow(null, 'B');
			}
		}
	}

	/**
	 * A row counts as up to date only if it has a row state that is both valid and created.
	 * Indices outside the row-state list, negative ones included, count as stale.
	 */
	public boolean isRowUpToDate(int curIndx) {
		int rsSize = getRowStates().size();

		if ((rsSize > curIndx) && (curIndx >= 0)) {
			Form.TableRowState rs = (Form.TableRowState) getRowStates().get(curIndx);

			if (rs == null) {
				return false;
			}

			if (rs.isValid() && rs.isCreated()) {
				return true;
			}
		}
		return false;
	}

	public void cleanUp() {
		super.onClose();
	}

	/** The form has opened (ClientManager.activateForm): its tab order is built and its first control entered. */
	@Override
	public void onActivate() {
		// The tab order comes first, because moveToFirstCtrl walks the chain that
		// recalculateTabOrder builds. With tellUser false, a form without an enterable control
		// raises nothing.
		recalculateTabOrder(true);
		moveToFirstCtrl(false, false);
	}

	@Override
	public ControlBase createRootControl() {
		return new FormControl();
	}

	/**
	 * Searches the subform controls of this task's form, then the forms of parent tasks. The climb
	 * stops without a match at a task that is not a subform, or whose form's parent control has
	 * the looked-for name, compared case-insensitively.
	 */
	public FormControl getSubformCtrl(String ctrlName) {
		FormControl ctrl = null;

		// look for the control in the current task and its parents
		Task lTask = (Task) getTask();

		while ((ctrl == null) && (lTask != null) && (lTask.getForm() != null)) {
			ctrl = (FormControl) lTask.getForm().findControl(ctrlName, ControlType.CTRL_TYPE_SUBFORM);

			if ((ctrl == null) && ((!lTask.isSubform()) || (lTask.getForm().getParentControl().getName().equalsIgnoreCase(ctrlName)))) {
				break;
			}

			lTask = (Task) lTask.getParentTask();
		}

		return ctrl;
	}

	public void updateTableLayout() {
		super.refreshPages();

		setTableTopIndex();
	}

	/**
	 * Sets the GUI item count to the view's size.
	 */
	public void updateTableItemsCount(boolean resetLastTopIndx) {
		setItemsCount(getDataView().getSize(), resetLastTopIndx);
	}

	/**
	 * Keeps the list ordered by the integer value of property 314, skipping controls without it. A
	 * new control goes after every listed control with a smaller or equal value, except that a
	 * control whose property has an expression is placed at an equal control without one. Example:
	 * 3, 5, 5 and a plain 5 give 3, 5, 5, 5 with the new one last; a 4 goes between 3 and 5.
	 */
	private void sortByTabOrder(ArrayList<ControlBase> tabOrderFormList) {
		for (int i = 0; i < controls.size(); i++) {
			ControlBase sc = controls.getAt(i);

			if (sc != null) {
				Property prp = sc.getProp(314);

				if (prp != null) {
					int curVal = prp.getValueInt();
					int prevPos = 0;

					for (int j = 0; j < tabOrderFormList.size(); j++) {
						Property removedPorp = tabOrderFormList.get(j).getProp(314);
						int val = removedPorp.getValueInt();

						if (curVal == val) {
							if (prp.hasExpression() && !removedPorp.hasExpression()) {
								prevPos = j;
								continue;
							}
						}
						else if (curVal <= val) {
							continue;
						}

						prevPos = j + 1;
					}

					// The list grows by one slot, and the entries from prevPos on move up one
					// place before the control is stored at prevPos.
					tabOrderFormList.add(null);

					// push forward all the positions to make room for the insertion
					int k = tabOrderFormList.size() - 1;

					while (k > prevPos) {
						tabOrderFormList.set(k, tabOrderFormList.get(k - 1));
						k--;
					}

					tabOrderFormList.set(prevPos, sc);
				}
			}
		}
	}

	/**
	 * Links the control chain of this form between the neighbours of the given control.
	 */
	public void relinkSubforms(FormControl lastControl) {
		if (tabOrderState == 'N') {
			return;
		}

		if (this.firstField == null) {
			createTabOrderChain();
		}

		// For a subform task, lastControl must be non-null. An empty chain cuts that control out;
		// otherwise the chain is spliced in between the control's previous and next controls,
		// taking its place.
		if (getTask().isSubform()) {
			if (firstField == null && lastField == null) {
				unlinkField(lastControl);
			}
			else {
				FormControl lastCtrl = lastControl.getPrevCtrl();
				FormControl foreChain = lastControl.getNextCtrl();

				if (firstField != null) {
					firstField.setPrevCtrl(lastCtrl);
				}

				if (lastField != null) {
					lastField.setNextCtrl(foreChain);
				}

				if (lastCtrl != null) {
					lastCtrl.setNextCtrl(firstField);
				}

				if (foreChain != null) {
					foreChain.setPrevCtrl(lastField);
				}
			}
		}

		boolean hasExpression = false;

		// Every embedded subform control is replaced by its form's chain, recursively, or bypassed
		// when its form does not exist.
		for (int i = 0; i < controls.size(); i++) {
			ControlBase mgC = controls.getAt(i);

			if (mgC.isSubform()) {
				if (mgC.getSubformForm() != null) {
					((TableForm) mgC.getSubformForm()).relinkSubforms((FormControl) mgC);
				}
				else {
					unlinkField((FormControl) mgC);
				}
			}
		}

		// On the top call with the state still open, one pass over the final chain decides it.
		// Each form on the chain gets 'Y' when any control's property 314 has an expression and
		// 'N' otherwise, so later rebuilds of a constant order return early.
		if (lastControl == null && tabOrderState == '\0') {
			FormControl ctrl = this.firstField;

			if (ctrl != null) {
				if (ctrl.isSubform() && ctrl.getSubformForm() != null) {
					ctrl = ((TableForm) ctrl.getSubformForm()).firstField;
				}

				for (; ctrl != null && !hasExpression; ctrl = ctrl.getNextCtrl()) {
					Property prop = ctrl.getProp(314);

					if (prop != null && prop.hasExpression()) {
						hasExpression = true;
					}

					if (ctrl == this.lastField) {
						break;
					}
				}

				FormControl first = this.firstField;

				if (first.isSubform() && first.getPropFlag(269, true) && first.getSubformForm() != null) {
					first = ((TableForm) first.getSubformForm()).firstField;
				}

				for (; first != null; first = first.getNextCtrl()) {
					((TableForm) first.getForm()).tabOrderState = hasExpression ? 'Y' : 'N';

					if (first == this.lastField) {
						return;
					}
				}

				return;
			}
		}
	}

	/**
	 * Returns ctrl's neighbour in the given direction within this form, except at the form's ends.
	 * Moving forward from the last non-subform control wraps to the first one when
	 * isCycleInsideTask and otherwise gives null, as does moving back from the first. With a null
	 * ctrl, forward gives firstField and backward null.
	 */
	public FormControl getNextCycleCtrl(FormControl ctrl, boolean forward) {
		boolean cycle = isCycleInsideTask();
		FormControl last = this.lastField;
		FormControl first = this.firstField;

		for (; last != null && last.isSubform(); last = last.getPrevCtrl()) {
		}

		for (; first != null && first.isSubform(); first = first.getNextCtrl()) {
		}

		if (ctrl == null) {
			if (forward) {
				ctrl = this.firstField;
			}
		}
		else {
			if (ctrl == last && forward) {
				if (cycle) {
					return first;
				}
			}
			else if (ctrl != first || forward) {
				if (forward) {
					return ctrl.getNextCtrl();
				}

				return ctrl.getPrevCtrl();
			}

			ctrl = null;
		}

		return ctrl;
	}

	/**
	 * Gives the listed controls consecutive tab values from minIndex, stored as hex through
	 * DecimalNumber, then clears the cached state and rebuilds the chain. Example: minIndex 5 and
	 * three controls give 5, 6 and 7.
	 */
	public void setTabOrder(ArrayList<ControlBase> list) {
		DecimalNumber num = new DecimalNumber();

		for (int i = 0; i < list.size(); i++) {
			num.setInt(minIndex + i);
			list.get(i).setProp(314, num.toHex());
		}

		clearTabOrderState();
		recalculateTabOrder(true);
	}

	/**
	 * index is a display row. It is mapped to a record index for setCurrentRow, which also
	 * receives the display row. Afterwards a table control takes its row from the view's current
	 * record, while other forms show the given row.
	 */
	public void setCurrRow(int index, boolean refresh, boolean checkRow) throws RecordException {
		setCurrentRow(toRecordIndex(index), refresh, checkRow, index);

		if (hasTableControl()) {
			updateGuiCurrentRow();
		}
		else {
			setGuiCurrentRow(index);
		}
	}

	@Override
	public ControlBase createControl(ControlType type, BaseTask parentTask, int id) {
		return new FormControl(type, (Task) parentTask, id);
	}

	/**
	 * The table's row count goes to the GUI with whether its view holds the first and last records (the
	 * table's first page, and whether more rows can be loaded).
	 */
	@Override
	public void setItemsCount(int newX, boolean sizeChanged) {
		ControlBase tbl = table;

		if (tbl != null) {
			// sizeChanged reports both ends as included. Otherwise the view's own flags are sent,
			// with includes-first also forced true by the view's forceRefresh.
			if (sizeChanged) {
				RuntimeFacade.notifyLayoutOption(GuiCommand.SET_TABLE_INCLUDES_FIRST, tbl, 0, true);
				RuntimeFacade.notifyLayoutOption(GuiCommand.SET_TABLE_INCLUDES_LAST, table, 0, true);
			}
			else {
				RuntimeFacade.notifyLayoutOption(GuiCommand.SET_TABLE_INCLUDES_FIRST, tbl, 0, (getDataView().includesFirst() || ((DataView) getDataView()).forceRefresh) ? true : false);
				RuntimeFacade.notifyLayoutOption(GuiCommand.SET_TABLE_INCLUDES_LAST, table, 0, getDataView().includesLast());
			}

			super.setItemsCount(newX, sizeChanged);
			// Runs after every count change, so pendingRefresh follows the table's new size.
			checkTableSize();
		}
	}

	public void setMoveTarget(FormControl ctrl, char direction) {
	}
}
