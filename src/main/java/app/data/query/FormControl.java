package app.data.query;

import android.util.SparseArray;

import app.client.ClientManager;
import app.client.GuiController;
import app.field.FieldDefinition;
import app.links.ArgumentList;
import app.links.BoundaryDefinition;
import app.links.BoundaryHandler;
import app.gui.subform.Direction;
import app.gui.subform.Task;
import app.bridge.RuntimeFacade;
import app.task.schedule.BaseTask;
import app.PaddedList;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.ItemLimit;
import app.common.MessageCatalog;
import app.common.XmlLoader;

import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.HorizontalAlignment;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.SearchResult;
import com.torrazo.unipaas.gui.SubformType;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlContext;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.MgMenuItem;
import com.torrazo.unipaas.management.gui.ValidationDetails;

import java.util.ArrayList;
import java.util.Collections;

public class FormControl extends ControlBase implements ControlContext, Comparable<FormControl> {
	public ArgumentList rangeInfo;
	private String subformTask;
	private Task subformTarget;
	private String refreshOn = null;
	private ArrayList<BoundaryDefinition> ranges;
	private boolean editable;
	boolean forced2;
	private boolean selected;
	private boolean shown;
	private boolean filtered;
	private boolean blocked = false;
	private Task taskRef;
	private FormControl nextSibling;
	private FormControl prevSibling;
	private boolean skipRefresh;

	protected FormControl() {
		super();
	}

	private void setShown(boolean z) {
		shown = z;
	}

	/**
	 * Creates the range information of the control from its range property.
	 * 
	 * @return the range arguments, or null if the control has none
	 */
	private ArgumentList createRangeInfo() {
		if (propTable == null)
			return null;

		Property rangeInfo = propTable.getEntry(126);
		if (rangeInfo == null)
			return null;

		String rangeesInfoStr = rangeInfo.getValue();

		ArgumentList args = null;
		// The refresh-on name is attached only when the range property has a value.
		if (rangeesInfoStr != null) {
			args = new ArgumentList();
			args.fillFrom(rangeesInfoStr, (Task) getForm().getGuiContext());
			if (getRefreshOn() != null)
				args.setName(getRefreshOn());
		}

		return args;
	}

	/**
	 * Load ranges from XML
	 * 
	 * @return always true
	 */
	@SuppressWarnings("unchecked")
	private boolean loadRanges() {
		String rangesXml = ClientManager.getInstance().getXmlReader().readElement();
		BoundaryHandler handler = new BoundaryHandler();
		XmlLoader.parseText(rangesXml, handler);
		// Makes its own list from the handler's boundaries, replacing earlier ranges.
		ranges = new ArrayList<BoundaryDefinition>((ArrayList<BoundaryDefinition>) handler.getBoundaries());
		return true;
	}

	/**
	 * Sets the refresh-on value.
	 */
	private void isNumericValid(String s_refrash_on) {
		refreshOn = s_refrash_on;
	}

	/**
	 * Updates the task state flags for the foreground color of this control.
	 * 
	 * @param isForeground
	 */
	public void updateColorState(boolean isForeground) {
		if (!isText() && !isRichEdit())
			return;
		Task task = (Task) getDisplayTable();
		task.updateFlag(2048, isForeground);
		task.getStateHolder().setUnderline(isForeground);
		if (isRichEdit())
			task.getStateHolder().setBold(isForeground);

		if (isMultiLine()) {
			task.getStateHolder().setItalic(isForeground);
			if (isForeground) {
				boolean value = getProp(74).getValueBoolean2() || isRichEdit();
				task.getStateHolder().enable(61, value);
			}
		}
		task.getStateHolder().enable(35, (isForeground && isEditable()));
	}

	/**
	 * Update control color
	 */
	public void getFixedPrefixLength() {
		if (isRichEdit()) {
			RuntimeFacade.notifyLayoutWith(GuiCommand.CHANGE_COLOR, this);
			RuntimeFacade.flushLayout();
		}
	}

	/**
	 * Updates the task state flags for the font of this control. Only text editable controls are handled.
	 * 
	 * @param isForeground
	 */
	public void updateFontState(boolean isForeground) {
		if (!isTree())
			return;

		Task task = (Task) getDisplayTable();
		task.updateFlag(8192, isForeground);
		task.getStateHolder().enable(413, isForeground);
		task.getStateHolder().setUnderline(isForeground);
		task.getStateHolder().enable(35, (isForeground && isEditable()));
	}

	/**
	 * Update control font
	 */
	public void readControlName() {
		if (isRichEdit()) {
			RuntimeFacade.notifyLayoutWith(GuiCommand.CHANGE_FONT, this);
			RuntimeFacade.flushLayout();
		}
	}

	public void setSelected2(boolean flag) {
		selected = flag;
	}

	/**
	 * Get range information
	 * 
	 * @return range information - Argument list
	 */
	public ArgumentList refreshPictureText() {
		return rangeInfo;
	}

	public void setForced2(boolean newForced2) {
		forced2 = newForced2;
	}

	/**
	 * @return the control of the parent field, or this control if there is none
	 */
	public FormControl getEffectiveControl() {
		return boundField != null ? (FormControl) boundField.getCurrentControl() : this;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * @return the value of property 54, or null if it is not defined
	 */
	public String getPropertyText() {
		if (propTable == null)
			return null;

		Property prop = propTable.getEntry(54);
		if (prop == null)
			return null;

		return prop.getValue();
	}

	public FormControl getPrevCtrl() {
		return prevSibling;
	}

	/**
	 * @return the first child whose index on the form is greater than the index of this control
	 */
	public FormControl getNextChild() {
		int ownIndex = getForm().indexOfControl(this);
		FormControl found = null;
		for (int i = 0; i < childList.size() && found == null; i++) {
			FormControl child = (FormControl) childList.get(i);
			if (getForm().indexOfControl(child) > ownIndex)
				found = child;
		}
		return found;
	}

	public FormControl getParentFormControl() {
		return (FormControl) parentControl;
	}

	public FormControl getNextCtrl() {
		return nextSibling;
	}

	/**
	 * @return the last child whose index on the form is smaller than the index of this control
	 */
	public FormControl getPrevChild() {
		int ownIndex = getForm().indexOfControl(this);
		FormControl found = null;
		// The scan runs backwards, so the nearest earlier child in list order is returned.
		for (int i = childList.size() - 1; i >= 0 && found == null; i--) {
			FormControl child = (FormControl) childList.get(i);
			if (getForm().indexOfControl(child) < ownIndex)
				found = child;
		}
		return found;
	}

	public Iterable<BoundaryDefinition> getRanges() {
		return ranges;
	}

	public String getRefreshOn() {
		return refreshOn;
	}

	public Task getSubformTarget() {
		return subformTarget;
	}

	public String getSubformTask() {
		return subformTask;
	}

	/**
	 * Resolves the task of the subform by its name.
	 */
	public void loadSubformTarget() {
		// The task is resolved only for enabled controls. Otherwise subformTarget keeps its value.
		if (isSubform())
			subformTarget = (Task) app.bridge.ClientManager.getLayoutProvider().findTask(subformTask);
	}

	/**
	 * Handles a property change of this control and propagates it to the controls of the subform.
	 */
	@Override
	protected void applySubformProperty(int propId, GuiCommand propCmdId, boolean visibility) {
		CommonUtils.assertTrue(isSubform());

		// Changes are propagated only while the owning task is read-only. In any other state the
		// call does nothing.
		if (!((Task) getForm().getGuiContext()).isReadOnly())
			return;

		SubformType stubNeighborProp = SubformType.fromValue(getProp(156).getValueInt());
		// A subform type without a task name only dispatches event 545, and only the first time it
		// becomes visible. setShown(true) stops the event from firing again.
		if (subformTask == null && stubNeighborProp != SubformType.CTRL_SUBFORM_NONE) {
			if (propCmdId == GuiCommand.PROP_SET_VISIBLE) {
				if (visibility && !isShown() && getForm().isEnabled2()) {
					setShown(true);
					ClientManager.getInstance().getEventPump().dispatchEvent(this, 545);
				}
			}
		} else {
			if ((subformTarget != null) && subformTarget.isActiveTask()) {
				setShown(true);

				if (propCmdId == GuiCommand.PROP_SET_VISIBLE) {
					if (visibility && isStretch()) {
						setStretch(false);
						((Task) getDisplayTable()).refreshChildTask(subformTarget, true);
					}
				}

				// propagate the change to all the controls of the subform
				Form mystr = subformTarget.getForm();
				for (int i = 0; i < mystr.getControlCount(); i++) {
					ControlBase ctrl = mystr.getControlAt(i);

					if (!ctrl.isDisposed()) {
						// A subform control ends up visible only if its own property, the incoming
						// visibility and every parent chain allow it.
						boolean ctrlVisibility = ctrl.getPropValue(propId, true) & visibility;
						if (ctrlVisibility) {
							ctrlVisibility = ctrl.isEnabledInParents(propId);
						}

						// This is checked again for every control because the refresh above may
						// change the task state.
						if (subformTarget.isActiveTask())
							RuntimeFacade.notifyLayoutOption(propCmdId, ctrl, ctrl.getCurrentRow(false), ctrlVisibility);
						ctrl.refreshSubControls(propId, propCmdId, ctrlVisibility);
					}
				}
			}
		}
	}

	@Override
	public boolean canGetFocus(boolean isAccessCheck) {
		return checkChildren(true, isAccessCheck, true);
	}

	/**
	 * The control is refreshed when it is forced, when its parent field is tracked, or when it has
	 * an explicit default while property 59 is not 'P'.
	 */
	public boolean needsRefresh() {
		return forced2 || ((boundField != null)
				&& (((FieldDefinition) boundField).isTracked() || applyDefaults() && ensureTreeImages() != 'P'));
	}

	public boolean isEditable2() {
		return editable;
	}

	/**
	 * Handles the tags of the control.
	 * 
	 * @param tag
	 *            tag element
	 * @return a value indicating if the tag was handled successfully
	 */
	@Override
	protected boolean handleTag(String tag) {
		if (tag.equals("ranges"))
			return loadRanges();
		else
			return super.handleTag(tag);
	}

	@Override
	public boolean isLocked() {
		return SubformType.fromValue(getProp(156).getValueInt()) == SubformType.CTRL_SUBFORM_NONE && getSubformTask() == null;
	}

	public void lookupField(String cmd) {
		subformTask = cmd;
	}

	/**
	 * A negative row returns an empty string instead of reading a record.
	 */
	public String refreshItems(int rowIndex) {
		if (rowIndex < 0)
			return "";

		return getDisplayTable().getDataView().getRecordAt(rowIndex).getCellText(nodeIdField.getIndex(), false);
	}

	/** Get 'show tree images' property */
	public char ensureTreeImages() {
		Property images = getProp(59);
		String value = images.getValue();
		if (value != null) {
			return value.charAt(0);
		} else
			return 'B'; // default value
	}

	public String clearItems(int childIndex) {
		if (childIndex < 0)
			return "";

		return getDisplayTable().getDataView().getRecordAt(childIndex).getCellText(parentNodeIdField.getIndex(), false);
	}

	/** Get indication of whether an explicit default value for control was specified */
	public boolean applyDefaults() {
		Property defaultObj = getProp(58);
		return defaultObj != null && defaultObj.getValue() != null;
	}

	/**
	 * The row index is first mapped through the table form. An unmapped row gives null.
	 */
	public String setIndex2(int rowIndex) {
		rowIndex = ((TableForm) getForm()).toDisplayIndex(rowIndex);

		if (rowIndex == SearchResult.NOT_FOUND.getValue())
			return null;

		FieldDefinition field = (FieldDefinition) parentNodeIdField;
		return field.getBlobElement(rowIndex);
	}

	public boolean createDataHelper() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean getRecordIndex() {
		return filtered;
	}

	/**
	 * Set filtered flag.
	 */
	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	/**
	 * Checks the range direction property against the direction of the move from the current control to this one.
	 */
	public boolean getStoredIndex() {
		Direction direction = Direction.FORE;

		// Get the range direction
		Property rangeDirection = getProp(317);
		int rangeDirectionEnum = rangeDirection.getValueInt();

		FormControl prevCrtFormControl = GuiController.getCurrentWindow();
		TableForm currentRowContext = (TableForm) getForm();

		if (prevCrtFormControl != null) {
			if (getDisplayTable() == prevCrtFormControl.getDisplayTable()) {
				if (currentRowContext.getCtrlOrder(prevCrtFormControl) > currentRowContext.getCtrlOrder(this)
						&& getDisplayTable().getMode() != 'N')
					direction = Direction.BACK;

				// In mode 'B' a backward move is still treated as forward.
				if (direction == Direction.BACK && getDisplayTable().getMode() == 'B')
					direction = Direction.FORE;
			} else if (isSwappable(prevCrtFormControl)) {
				int rowsBeforePrevCrtControl = currentRowContext.getCtrlOrder(prevCrtFormControl);

				// countRowsBefore returns -1 when the previous control is not on this form, and
				// then both controls are measured on the previous control's form instead.
				if (rowsBeforePrevCrtControl > -1) {
					if (rowsBeforePrevCrtControl > currentRowContext.getCtrlOrder(this))
						direction = Direction.BACK;
				} else if (((TableForm) prevCrtFormControl.getForm()).getCtrlOrder(prevCrtFormControl) > ((TableForm) prevCrtFormControl
						.getForm()).getCtrlOrder(this)) {
					direction = Direction.BACK;

				}

				if (direction == Direction.BACK && prevCrtFormControl.getDisplayTable().getMode() == 'N')
					direction = Direction.FORE;

				// collect the controls between the previous current control and this one
				ArrayList<ControlBase> commonControls = new ArrayList<ControlBase>();
				ClientManager.getInstance().getEventPump().collectRelated(commonControls, prevCrtFormControl, this);

				// When the controls sit on different forms, the parent control of the nested form
				// is checked as well.
				if (rowsBeforePrevCrtControl == -1) {
					if (getForm().hasParent())
						commonControls.add((FormControl) currentRowContext.getParentControl());
					else if (prevCrtFormControl.getForm().getParentControl() != null)
						commonControls.add((FormControl) ((TableForm) prevCrtFormControl.getForm()).getParentControl());

				}

				int bothRange = RangeDirection.BOTH.getValue();
				boolean allAreLSV = true;
				// A single collected control that does not allow the direction rejects the whole
				// move, whatever this control's own property 317 says.
				for (int i = 0; i < commonControls.size(); i++) {
					int rangeEnumForLsvControl = ((FormControl) commonControls.get(i)).getProp(317)
							.getValueInt();
					// every collected control must allow the current direction
					if (!(rangeEnumForLsvControl == bothRange
							|| direction == Direction.FORE
							&& rangeEnumForLsvControl == RangeDirection.FOREWORD.getValue()
							|| direction == Direction.BACK
							&& rangeEnumForLsvControl == RangeDirection.BACKWARD.getValue())) {
						allAreLSV = false;
						break;
					}
				}
				if (!allAreLSV)
					return false;
			}
		}

		// Return true only when the range direction prop is equal to the current
		// direction
		return rangeDirectionEnum == RangeDirection.BOTH.getValue() || direction == Direction.FORE
				&& rangeDirectionEnum == RangeDirection.FOREWORD.getValue() || direction == Direction.BACK
				&& rangeDirectionEnum == RangeDirection.BACKWARD.getValue();
	}

	public FormControl(ControlType aCtrlType, Task owner, int layoutIndex) {
		super(aCtrlType, owner.getForm(), layoutIndex);
	}

	/**
	 * Return true if property 315 of the control and of all its parent controls is set.
	 */
	private boolean isEnabledUpChain(ControlBase control) {
		boolean enabled = control.getPropValue(315, true);
		if (enabled) {
			Form form = control.getForm();
			if ((form != null) && form.hasParent())
				enabled = isEnabledUpChain(form.getParentControl());
		}

		return enabled;
	}

	/**
	 * See if "this" and the given control belong to the same display table within the same container.
	 */
	public boolean isSameTree(FormControl control) {
		// Nested forms compare display tables directly. Otherwise both forms need a parent
		// control.
		return control != null && (getForm().hasParent() && control.getForm().hasParent()
				? getDisplayTable() == control.getDisplayTable()
				: getForm().getParentControl() != null && control.getForm().getParentControl() != null
						&& getDisplayTable() == control.getDisplayTable());
	}

	/**
	 * See if "this" and the control specifed can move focus between one another. Returns true if the two can swap focus.
	 */
	public boolean isSwappable(FormControl control) {
		// Swapping requires at least one form with a parent, and the controls must not share a
		// tree.
		int dviewA = !getForm().hasParent() && !control.getForm().hasParent() ? 0 : 1;
		int dviewB = getForm().getParentControl() == null && control.getForm().getParentControl() == null ? 0 : 1;
		return (dviewA != 0 || dviewB != 0) && !isSameTree(control);
	}

	@Override
	public void onInit() {
		loadSubformTarget();
	}

	public boolean validateOnExit() {
		return validateAndEnter(false, true);
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isMarked() {
		return skipRefresh;
	}

	public void setSkipRefresh(boolean skipRefresh) {
		this.skipRefresh = skipRefresh;
	}

	/**
	 * Drops the values and items kept for the rows of the control, so that they are read again.
	 */
	public void clearCache() {
		PaddedList[] rowCaches = { rowValues, items, displayItems, itemValues, itemOrder, numericValues };
		for (PaddedList rowCache : rowCaches) {
			if (rowCache != null)
				Collections.fill(rowCache, null);
		}
	}

	/**
	 * @return true if the given control is placed on another form than this control
	 */
	public boolean isInOtherForm(FormControl control) {
		return control.getForm() != getForm();
	}

	/**
	 * @return true if property 269 lets the control be reached by moving between controls
	 */
	public boolean isTabStop() {
		return getPropFlag(269, true);
	}

	/**
	 * See if this control has children.
	 */
	public boolean hasChildren() {
		return childList != null && childList.size() > 0;
	}

	public boolean isShown() {
		return shown;
	}

	/**
	 * Clears the cache if one of the relevant properties has an expression, or if the bound field belongs to another view.
	 */
	protected void refreshChangedState() {
		int propBosdy = propTable == null ? 0 : propTable.count();

		boolean clearCache = false;
		for (int j = 0; j < propBosdy && !clearCache; j++) {
			Property prop = propTable.getEntryAt(j);

			switch (prop.getPropertyId()) {
			// Property 43 may set clearCache and then falls through on purpose, so it is also
			// cleared when the property has an expression.
			case 43:
				if (!prop.hasExpression() && boundField != null
						&& boundField.getViewMode() != getDisplayTable())
					clearCache = true;
				// falls through to the expression check
			case 21:
			case 22:
			case 23:
			case 24:
			case 51:
			case 61:
			case 62:
			case 82:
			case 98:
			case 473:
			case 474:
			case 480:
				if (prop.hasExpression())
					clearCache = true;
				break;
			default:
				break;
			}

			// The loop condition stops right after the first hit, so the cache is cleared at most
			// once per call.
			if (clearCache)
				clearCache();
		}
	}

	public void resetAndRefresh() {
		clearRowFlag();
		clearCache();
		app.bridge.ClientManager.setControlBounds(this, 0, -1, -1);
	}

	public void refreshOrRedraw() {
		if (boundField != null)
			((FieldDefinition) boundField).applyCurrentValue();
		else {
			clearRowFlag();
			setValueAndDisplay(getValue(), Boolean.valueOf(nullValue), false);
		}
	}

	public void notifyBullet() {
		if (isRichEdit())
			RuntimeFacade.notifyLayoutWith(GuiCommand.BULLET, this);
	}

	@Override
	public void fillData(Form form, int _controlIndex) {
		super.fillData(form, _controlIndex);

		// Keep the range definition for the refresh
		setRangeInfo(createRangeInfo());
	}

	/**
	 * @return the form of the subform task, or null if there is none
	 */
	@Override
	public Form getSubformForm() {
		Task task = subformTarget;

		if (task != null)
			return task.getForm();
		else
			return null;
	}

	public void notifyIndent() {
		if (isRichEdit())
			RuntimeFacade.notifyLayoutWith(GuiCommand.INDENT, this);
	}

	/** The task whose form shows this control, the task of its events (RTEvent). */
	public Task getTaskRef() {
		return (Task) getTask();
	}

	/**
	 * See if the given control is one of the owners of this control, searching up the owner chain.
	 */
	public boolean isDescendantOf(FormControl control) {
		// Walks up the owner objects. A non-control owner ends the search with false.
		if (control == null)
			return false;
		Object parent = getTarget();
		if (parent instanceof FormControl) {
			if (parent == control)
				return true;
			else
				return ((FormControl) parent).isDescendantOf(control);
		}
		return false;
	}

	@Override
	protected ItemLimit getItemLimit() {
		return ItemLimit.UnlimitedItems;
	}

	public void notifyUnindent() {
		if (isRichEdit())
			RuntimeFacade.notifyLayoutWith(GuiCommand.UNINDENT, this);
	}

	public String setLinkedParentIndex(int index) {
		index = ((TableForm) getForm()).toDisplayIndex(index);
		if (index == SearchResult.NOT_FOUND.getValue())
			return null;

		FieldDefinition field = (FieldDefinition) nodeIdField;
		return field.getBlobElement(index);
	}

	/**
	 * An unmapped row counts as present and returns true.
	 */
	public boolean selectRadio(int index) {
		index = ((TableForm) getForm()).toDisplayIndex(index);
		if (index == SearchResult.NOT_FOUND.getValue())
			return true;

		FieldDefinition field = (FieldDefinition) nodeIdField;
		return field.hasRecordAt(index);
	}

	@Override
	protected boolean setAttribute(String attr, String value) {
		boolean success = super.setAttribute(attr, value);
		if (!success) {
			success = true;
			if (attr.equals("subform_task"))
				subformTask = value;
			else if (attr.equals("refreshon"))
				isNumericValid(value.trim());
			else
				success = false;
		}

		return success;
	}

	public void setPrevCtrl(FormControl df) {
		this.prevSibling = df;
	}

	public void setNextCtrl(FormControl df) {
		this.nextSibling = df;
	}

	/**
	 * Return true if property 269 of the control and of all its parent controls is set.
	 */
	private boolean isVisibleUpChain(ControlBase control) {
		boolean visible = control.getPropValue(269, true);
		if (visible) {
			Form form = control.getForm();
			if ((form != null) && form.hasParent())
				visible = isVisibleUpChain(form.getParentControl());
		}

		return visible;
	}

	/**
	 * Dispatches event 1005 for this control if it may be entered.
	 * 
	 * @return false if the control may not be entered
	 */
	protected boolean validateAndEnter(boolean newValue, boolean goingUpchain) {
		if (checkChildren(true, newValue, goingUpchain)
				&& (blocked || getStoredIndex()))
			ClientManager.getInstance().getEventPump()
					.dispatchEvent(this, 1005);

		else
			return false;

		return true;
	}

	@Override
	public void refreshOptions(int layoutObject, boolean isRemoved) {
		super.refreshOptions(layoutObject, isRemoved);

		// Focus is pushed to the layout only when this control owns the task found at the task
		// count index.
		BaseTask refreshedTask = ClientManager.getInstance().getTaskAt(((Task) getDisplayTable()).getTaskCount());

		if (refreshedTask != null && this == refreshedTask.getWindow()) {
			RuntimeFacade.notifyLayoutWith(GuiCommand.SET_FOCUS, this);
		}
	}

	/**
	 * See if the given form is the form of this control or of one of its parent tasks.
	 */
	public boolean isAncestorOf(TableForm ancestor) {
		Form form = (TableForm) getForm();
		boolean found = false;

		CommonUtils.assertTrue(ancestor != null);

		// move up on the parent tasks until the ancestor is found
		while (!found && form != null) {
			if (ancestor == form)
				found = true;
			else {
				Task task = (Task) form.getGuiContext();
				if (task.getParentTask() != null)
					form = (TableForm) task.getParentTask().getForm();
				else
					break;
			}
		}

		return found;
	}

	/**
	 * Checks whether the control can be edited; for controls inside a parent control the parent chain is checked as well.
	 */
	public boolean checkChildren(boolean aValidate, boolean aTestURL, boolean goingUpChain) {
		boolean signal = canEdit(aValidate, aTestURL);
		if (signal && (getForm().hasParent() || getForm().getParentControl() != null)) {
			ControlBase eventControl = null;
			if (getForm().hasParent())
				eventControl = getForm().getParentControl();
			else
				eventControl = getForm().getParentControl();

			ControlBase updatingControl = GuiController.getCurrentWindow();

			signal = isEnabledUpChain(eventControl);

			if (aTestURL && signal && goingUpChain) {
				if (updatingControl != null && getDisplayTable() != updatingControl.getDisplayTable()) {
					signal = isVisibleUpChain(eventControl);
				}
			}
		}

		return signal;
	}

	public boolean hasActiveProp(int index) {
		index = ((TableForm) getForm()).toDisplayIndex(index);
		if (index == SearchResult.NOT_FOUND.getValue())
			return true;

		FieldDefinition field = (FieldDefinition) parentNodeIdField;
		return field.hasRecordAt(index);
	}

	public void setTaskRef(Task t) {
		taskRef = t;
	}

	public void setRangeInfo(ArgumentList ai) {
		rangeInfo = ai;
	}

	/**
	 * @return the first checked menu item for the given key, or null if there is none
	 */
	public MgMenuItem findMenuItem(KeyboardItem cmd) {
		MgMenu menu = getContextMenu(false);
		if (menu != null) {
			// Only checked items are returned, and the first one found wins.
			ArrayList<MgMenuItem> itemsList = menu.getItemsByKey(cmd);
			if (itemsList != null && itemsList.size() > 0) {
				for (int i = 0; i < itemsList.size(); i++) {
					MgMenuItem item = itemsList.get(i);
					if (item.isChecked())
						return item;
				}
			}
		}
		return null;
	}

	/**
	 * FORE returns the next sibling and BACK the previous one. Any other direction gives null.
	 */
	public FormControl getNeighbor(Direction direction) {
		return (direction == Direction.FORE) ? nextSibling : (direction == Direction.BACK ? prevSibling : null);
	}

	public void setEventHandler(HorizontalAlignment alignment) {
		if (isRichEdit())
			RuntimeFacade.notifyLayoutObject(GuiCommand.SET_ALIGNMENT, this, 0, alignment);
	}

	/**
	 * Compares two controls of the same group by following the chain of previous siblings.
	 * 
	 * @return 0 if the controls are the same or belong to different groups, -1 if the second control is reached from the
	 *         first one, otherwise 1
	 */
	public static int compareOrder(FormControl control1, FormControl control2) {
		if (control1 == control2)
			return 0;

		if (!(control1.getComponentIndex() == control2.getComponentIndex()))
			return 0;

		FormControl index1 = control1;
		// The walk follows previous siblings (getPrevCtrl) from control1. A cycle in the
		// sibling links would loop forever.
		while (index1 != null) {
			if (index1 == control2)
				return -1;
			else
				index1 = index1.getPrevCtrl();
		}

		return 1;
	}

	@Override
	public boolean canEdit(boolean aValidate, boolean aTestURL) {
		boolean signal = true;

		signal = !isHidden();
		if (signal) {
			// the results are not used here
			if (aTestURL)
				getPropValue(269, true);

			getPropValue(62, true);

			getPropValue(315, true);

			getPropValue(61, true);

			signal = super.canEdit(aValidate, aTestURL);
		}
		return signal;
	}

	/**
	 * Validates the new text of the control and applies the result of the validation.
	 * 
	 * @return false if the value was rejected
	 */
	public boolean updateText(String text, boolean updateInterface) {
		updateIfChanged(text);

		if(isModified()){
			String displayValue = isRichEdit() ? getDisplayName() : getValue();
			
			ValidationDetails validator;
			try {
				validator = updateValidator(displayValue, text);
			} catch (NullPointerException ex) {
				ex.printStackTrace();
				if (getPicture() != null)
					throw ex;
				else
					return true;
			}
			validator.copy();

			if (validator.isRejected())
			{
				setModified(false);
				return false;
			} else {
				setSkipRefresh(true);
				getDisplayTable().onLayoutChanged(false);

				if (updateInterface) {
					// A non-blank numeric text replaces the validator value before it is applied.
					// Blank text keeps the validator's own value.
					if (boundField != null && boundField.getType() == FieldType.NUMERIC && text.trim().length() > 0) {
						validator.setValue(text);
					}
					applyDialogResult(validator);

				}
			}
		}
		else if (getPropValue(52, false)) {

			if (isEditable() && getCtrlType() == ControlType.CTRL_TYPE_TEXT) {
				app.bridge.ClientManager.showStatusLabel(getDisplayTable(), MessageCatalog.rtStrFldMustUpdated, false);
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies the value returned by the validator to the bound field and to the control.
	 * 
	 * @param validator
	 */
	private void applyDialogResult(ValidationDetails validator) {

		if (isDisposed())
			return;

		boolean changed = validator.isChanged();

		String newValue = validator.getValue();

		// The field's own value is used only when the validator reports a change and the field has
		// a display value. Otherwise the new value is formatted. A null result leaves both the
		// field and the control untouched.
		String dataViewValue = changed && boundField != null && boundField.hasDisplayValue() ? boundField.getType() == FieldType.BLOB_VECTOR
				? boundField.getValue() : boundField.getStringValue() : formatValue(newValue);

		if (dataViewValue == null) {
			return;
		}

		// The field is written only if the value differs, the control is forced, or the checked
		// state changes.
		if (boundField != null && (!newValue.equals(getValue()) || isForced() || nullValue != (changed))) {
			((FieldDefinition) boundField).setValueSimple(dataViewValue, changed, true, true, false);

			if (isDateOrTimeText())
				dataViewValue = ((FieldDefinition) boundField).getValue(false);
		}

		setValueAndDisplay(boundField != null && changed && boundField.hasDisplayValue() ? newValue : dataViewValue,
				Boolean.valueOf(changed), false);
		nullValue = changed;
		setForced(false);
	}

	/**
	 * Controls without property 314 sort before those that have it. When the values are equal the
	 * layout index decides, and it never returns 0, even for the same layout index.
	 */
	@Override
	public int compareTo(FormControl index2) {
		FormControl control = index2;
		Property prop2 = control.propTable.getEntry(314);
		Property prop1 = propTable.getEntry(314);
		if (prop1 == null && prop2 == null)
			return 0;
		else if (prop1 == null)
			return -1;
		else if (prop2 == null)
			return 1;

		try {
			int index1 = prop1.getValueInt();
			int index2Val = prop2.getValueInt();
			if (index1 > index2Val)
				return 1;
			else if (index1 < index2Val)
				return -1;
			else { // if equals, compare according to layout index
				int layoutIndex1 = getLayoutIndex();
				int layoutIndex2 = control.getLayoutIndex();
				if (layoutIndex1 > layoutIndex2)
					return 1;
				else
					return -1;
			}
		} catch (Exception e) {
			// A failure while reading the values puts this control first.
			e.printStackTrace();
			return -1;
		}

	}

	/**
	 * Values 1..3 are the codes stored in property 317; getStoredIndex compares the raw int of
	 * that property with these values.
	 */
	private enum RangeDirection {
		BOTH(1), FOREWORD(2), BACKWARD(3);

		// lookup table
		private static SparseArray<RangeDirection> byValue;
		private int value;

		/**
		 * Each constant registers itself in the lookup table while the enum is being initialized.
		 * A static field initializer would run only after the constants, so the table is created
		 * lazily by getValueMap instead.
		 */
		RangeDirection(int value) {
			this.value = value;

			// fill the map
			getValueMap().put(value, this);
		}

		/**
		 * Creates the lookup table
		 * 
		 * @return the lookup table
		 */
		private static SparseArray<RangeDirection> getValueMap() {
			if (byValue == null) {
				synchronized (RangeDirection.class) {
					if (byValue == null) {
						byValue = new SparseArray<RangeDirection>();
					}
				}
			}
			return byValue;
		}

		/**
		 * Get corresponding value
		 */
		public int getValue() {
			return value;
		}
	}

}
