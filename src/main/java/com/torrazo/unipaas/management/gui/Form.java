package com.torrazo.unipaas.management.gui;

import app.PaddedList;
import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.bridge.RuntimeFacade;
import app.data.view.DataView;
import app.data.view.DecimalNumber;
import app.data.view.Field;
import app.data.view.TaskField;
import app.task.schedule.BaseTask;
import app.cache.store.CacheManager;
import app.data.query.Control;
import app.data.query.ControlData;
import app.data.query.FormControl;
import app.data.query.Property;
import app.command3.ConfigValue;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.MessageCatalog;
import app.common.Priority;
import app.common.TextUtils;
import app.device.xml.XmlParser;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.gui.AutoFitMode;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.FloatPoint;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.GuiProperty;
import com.torrazo.unipaas.gui.IntPoint;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.MeasureUnit;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuStyle;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.TransitionType;
import com.torrazo.unipaas.gui.WindowState;
import com.torrazo.unipaas.gui.WindowType;
import com.torrazo.unipaas.gui.low.GuiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
  * management to draw gui elements
  */
public abstract class Form extends ControlData implements ControlContext {
	protected ControlBase defaultControl;
	protected ControlBase table; // default table
	protected ControlBase inPlaceEditor;
	protected boolean messageSent; // have we already posted a message for scroll to the selected row

	protected int tableItemsCount;
	protected boolean frozen;
	protected boolean customLayout;
	protected boolean suspended;
	protected boolean pendingLayout;
	protected BaseTask guiContext;
	protected ControlList controls;
	protected NodeTree nodeTree;
	private ControlBase frameControl;
	protected Hashtable menus; // menus for this form
	protected Subform subform;
	protected ControlBase parentControl; // if embedded this points the subformControl holding us

	private ArrayList<ControlBase> childrenCache; // cache of indexed child controls
	private ArrayList<Control> childList;
	protected int minIndex; // minimal frame set index (property 314) of the indexed child controls
	private boolean embedded;

	private boolean enabled = true;

	private WindowType windowType; // cache the window type to make things easier
	private boolean ready; // if the forms content is ready to show
	private boolean modal; // is form modal
	protected int selectedRow = Integer.MIN_VALUE;

	private FloatPoint cachedUom = new FloatPoint(0.0, 0.0);
	private PaddedList rowStates; // state of each table row
	private boolean active = true;
	private ControlBase lastFocus;
	private int charWidth = -1;
	private int charHeight = -1;
	protected int currentRow = -1;
	private int cachedDialogUnit = -1;
	private int zOrder;

	private String userStateId = "";
	private boolean subformFlag;
	private boolean tableFlag;
	private boolean visibleFlag;
	private boolean frameSet; // whether or not the form is frame set.
	public boolean legalRcForm;
	public int pbImagesNumber; // number of images in the form.
	public int extraCount;
	public boolean extraFlag;
	private Form parentForm;
	private int lastSelection = -1; // last selection sent with SET_SELECTION_INDEX
	protected int lastTableIndex = -1;
	protected PropTable propTable = new PropTable(this); // Property holder
	protected int pages = 1;
	private Hashtable cache;
	private String formName;
	private ArrayList<ControlBase> tableColumns; // the controls that are columns of the table
	private int nestingLevel;
	private ControlBase sourceControl;	//holds the control which is edited by the in place editor
	boolean tabsOpen = false;
	public boolean activated; // set by ClientManager.activateForm, so a form is activated once
	public int activeMenuId; // id of the menu entry last chosen on the form
	private int activeIndex; // index of the active menu entry, 0 when none
	private ControlBase treeControl;
	private ArrayList<ControlBase> groupChildren = new ArrayList<>(); // controls placed in group controls
	private ArrayList<ControlBase> groupControls = new ArrayList<>();
	private boolean opened; // the form was opened on the screen
	private boolean initialized; // the status bar of the opened form was updated
	private boolean placed; // the window was placed on the screen

	public Form() {
		setControls(new ControlList());
		setRowStates(new PaddedList());
		cache = new Hashtable<>();
		new ArrayList<>();
		menus = new Hashtable<>();
		windowType = WindowType.fromValue(0);
		setParentForm(null);
		setModal(false);
	}

	/**
	 * collect all direct children of controls.
	 */
	private void collectControls() {
		ArrayList<ControlBase> childsCtrls = new ArrayList<ControlBase>();
		for (int i = 0; i < controls.size(); i++)
			childsCtrls.add(controls.getAt(i));
		linkChildren(childsCtrls);
	}
	
	private void linkParents() {
		for (int i = 0; i < controls.size(); ++i) {
			ControlBase ctrl = controls.getAt(i);
			if (ctrl != null) {
				ControlBase parent = ctrl.getParentControl(false);
				if (parent != null)
					parent.addSubControl(ctrl);
			}
		}
	}
	
	/**
	 * gives each radio button the other radio buttons bound to the same field
	 */
	private void linkRadioGroups() {
		for (int i = 0; i < controls.size(); ++i) {
			ControlBase ctrl = controls.getAt(i);
			if (ctrl.getCtrlType() == ControlType.CTRL_TYPE_RADIO &&
				ctrl.getBoundField() != null) {
				ArrayList<ControlBase> groupRadio = new ArrayList<ControlBase>();
				int ctrlGroupId = ctrl.getBoundField().getIndex();
				for (int ii = 0; ii < controls.size(); ++ii) {
					ControlBase otherCtrl = controls.getAt(ii);
					if (otherCtrl.getCtrlType() == ControlType.CTRL_TYPE_RADIO) {
						Field otherField = otherCtrl.getBoundField();
						// Radios bound to a field with the same index form a group; each one lists
						// the others, not itself.
						if (ctrl != otherCtrl && otherField != null && ctrlGroupId == otherField.getIndex()) 
							groupRadio.add(otherCtrl);
					}
				}
				if (groupRadio.size() > 0)
					ctrl.setChildList(groupRadio);
			}
		}
	}

	/**
	 * collect columns.
	 */
	private void collectColumns() {
		if (table != null) {
			tableColumns = new ArrayList<ControlBase> ();
			for (int i = 0; i < controls.size(); ++i) {
				ControlBase ctrl = controls.getAt(i);
				if (ctrl.getCtrlType() == ControlType.CTRL_TYPE_COLUMN)
					tableColumns.add(ctrl);
			}
		}
	}

	private void applyLayoutSettings() {
		TransitionType defaultTrans = TransitionType.DEFAULT;

		if (isMdiFrame())
			ClientManager.setCurrentForm(this);
		
		if (getItem(728) != null && getItem(728).getValueInt() == 1)
			tabsOpen = true;
		
		if (!hasParent()) {
			CallbackHub.mapObjectForControl(this);	
			CallbackHub.mapObjectToGui(this);		
			
			ControlBase altParent = null;
			Form parentForm = getParentForm();
			if (parentForm  != null && parentForm.hasParent())
				altParent = parentForm.getParentControl();
			Object parent = altParent != null ? altParent : parentForm;
			
			if (isMdiChildWindow() || parent == null)
				ClientManager.getCurrentForm();

			boolean isFullScreen = (getItem(26)).getValueBoolean2();

			TransitionType transType = defaultTrans;
			if (getItem(660) != null)
				transType = TransitionType.fromValue(getItem(660).getValueInt());

			TransitionType exitTransType = defaultTrans;
			if (getItem(661) != null)
				exitTransType = TransitionType.fromValue(getItem(661).getValueInt());

			int rightClickMenuId = 0;
			if (getItem(662) != null)
				rightClickMenuId = getItem(662).getValueInt();

			String userId = "";
			if (getItem(311) != null)
				userId = getItem(311).getValue();

			boolean isModalPopup = false;
			if (getItem(658) != null && getItem(658).getValueInt() == 1)
				isModalPopup = true;
			else {
				Property prop573 = getItem(573);
				if (prop573 != null) {
					String[] tokens = prop573.getStyleTokens();
					for (String t : tokens) {
						String[] props = t.split("=");
						if (props.length >= 2) {
							String prop = props[0];
							String value = props[1];
							if (GuiProperty.parse(prop) == GuiProperty.POPUP)
								isModalPopup = value.equalsIgnoreCase("y");
						}
					}
				}
			}

			boolean isEndable = rightClickMenuId != 0;
			RuntimeFacade.createForm(this, isModalPopup, tabsOpen, isEndable, isFullScreen, transType, exitTransType, userId);
			// the window opened with a navigation drawer (a menu in property 662) lists that menu in it
			MgMenu drawerMenu = isEndable ? ClientManager.createMenu(getGuiContext().getSessionId(), getGuiContext().getIndex(),
					rightClickMenuId, MenuStyle.MENU_STYLE_NAVIGATION_DRAWER, this, true) : null;
			if (drawerMenu != null)
				RuntimeFacade.notifyLayoutControl(GuiCommand.PROP_SET_MENU, this, this, MenuStyle.MENU_STYLE_NAVIGATION_DRAWER,
						drawerMenu, false, false);
		}

		// Every form is registered, embedded or not, before its controls are placed and finished.
		ClientManager.getPendingForms().add(this);

		for (int i = 0; i < controls.size(); ++i) {
			controls.getAt(i).updatePlacement(false);
		}

		placeLayout();
		finishControls();
		collectControls();
		refreshFlags();
		if (hasTableControl()) // refresh rows according to current dataview size
			refreshTableRows();

		RuntimeFacade.flushLayout();			

	}

	private void initDecimalProp() {
		Property p = getItem(442);
		DecimalNumber decimal = new DecimalNumber();
		if (p == null || !p.hasExpression()) {
			int value = p != null ? p.getValueInt() : 0;
			if (value == 0 && value > 0) {
				decimal.setInt(value);
				setProperty(442, decimal.toHex());
			}
		}
	}

	private void refreshFlags() {
		tableFlag = false;
		subformFlag = false;

		if(isTopLevelWindow()) {
			if (getItem(396) != null)
				tableFlag = getItem(396).getValueBoolean2();
			if (getItem(360) != null)
				subformFlag = getItem(360).getValueBoolean2();
		}
	}
	
	private void finishControls() {
		for (int i = 0; i < controls.size(); i++)
			controls.getAt(i).afterCreate();
	}

	private void removeInPlaceEditor() {
		if (inPlaceEditor != null) {
			controls.remove(inPlaceEditor);
			// The editor is taken out of the list before its OS object is freed.
			RuntimeFacade.notifyLayoutWith(GuiCommand.DISPOSE_OBJECT, inPlaceEditor); // free underlying OS object
			inPlaceEditor = null;
		}
	}

	private void setControls(ControlList controls) {
		this.controls = controls;
	}

	private void setModal(boolean modal) {
		this.modal = modal;
	}

	private void setNestingLevel(int nestingLevel) {
		this.nestingLevel = nestingLevel;
	}

	public final void updateFrameSetIndex() {
		// The minimum is computed only when the cache is first built, so later calls leave
		// minIndex unchanged.
		int min = Integer.MAX_VALUE;
		if (childrenCache == null) {
			childrenCache = new ArrayList<>();
			if (controls != null) {
				ControlBase aCtrl;

				for (int i = 0; i < controls.size(); ++i) {
					aCtrl = controls.getAt(i);
					if (aCtrl.isIndexed()) {
						childrenCache.add(aCtrl);
						Property prop = aCtrl.getProp(314);
						if (prop != null) {
							int temp = prop.getValueInt();
							if (temp < min)
								min = temp;
						}
					}
				}
			}
		}
		// isMainWindow always returns false, so minIndex is never set here.
		if (min != Integer.MAX_VALUE && isMainWindow())
			minIndex = min;
	}

	/**
	 * reset the layout flags once if any property has an expression
	 */
	public final void clearCache() {

		// Scans properties until the first one with an expression, then resets flags once.
		int propCount = propTable == null ? 0 : propTable.count();
		boolean isLayoutPropsHandled = false;

		for (int i = 0; (i < propCount) && !isLayoutPropsHandled; i++) {
			Property entry = propTable.getEntryAt(i);
			if (entry.hasExpression()) {
				resetFlags();
				isLayoutPropsHandled = true;
			}
		}
	}

	protected final void scrollToCurrentRow() {
		if (table != null && isVisibleFlag() && ready) {
			int rowsInView = getDataView().getWidth();
			// currentRow is clamped to the last row state; with no rows it becomes -1.
			if (currentRow >= rowStates.size())
				currentRow = rowStates.size() - 1;
			if ((currentRow < rowsInView - 1) ) {
				// The scroll event is posted once only; messageSent stays true after a failed post
				// too, so it is not retried.
				if (!messageSent) {
					try {
						ClientManager.getControlHandler().postEvent(table, 2008, Priority.LOWEST);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					messageSent = true;
				}
			}
		}
	}

	/**
	 * Indication whether this form has other form activated on one of it's
	 * positions
	 */
	public final boolean hasActiveChild() {

		// Open tabs count as an active child, so no subform is searched.
		boolean activeChildFound = tabsOpen;
		if (!activeChildFound) {
			try {
				for (int y = 0; y < controls.size(); y++) {
					ControlBase ctrl = controls.getAt(y);
					if (ctrl.isSubform() && ctrl.isVisible()) {
						FormControl subformCtrl = (FormControl)ctrl;
						// only the active instance of the subform control is checked
						if ((subformCtrl.getParentControl(false) == null
								|| subformCtrl.getParentControl(false).isOnSelectedLayer(subformCtrl))
								&& subformCtrl.getSubformForm() != null) {
							// Recursion walks nested subforms; any exception stops the search and
							// returns what was found so far.
							if (activeChildFound || subformCtrl.getSubformForm().hasActiveChild())
								activeChildFound = true;
							if (activeChildFound) // no need to look any more
								return activeChildFound;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return activeChildFound;
	}

	public ConfigValue validateTabLayout() {

		CommonUtils.assertTrue(getControlList() != null);
		ConfigValue err = null;
		int count = getControlList().size();
		boolean isInsideTab = false;
		boolean isOutOfTab = false;
		try {
			for (int i = 0; i < count; i++) {
				// Order rule: a tab control must come before every other control, only one is
				// allowed, and it must not be in a subform.
				if (getControlList().getAt(i).getCtrlType() == ControlType.CTRL_TYPE_TAB) {
					if (isInsideTab) {
						err = new ConfigValue(app.client.ClientManager.getInstance().resolveValue(
								MessageCatalog.strMobileControlsCannotBeOutsideTab), null);
						break;
					}
					if (hasParent() || !(getControlList().getAt(i).getTarget() instanceof Form)) { 
						err = new ConfigValue(app.client.ClientManager.getInstance().resolveValue(
								MessageCatalog.strMobileTabControlCannotBeUsed), null);
						break;
					}
					if (isOutOfTab) {
						err = new ConfigValue(app.client.ClientManager.getInstance().resolveValue(
								MessageCatalog.strMobileControlsCannotBeOutsideTab), null);
						break;
					}
					// a main tab control was detected
					isInsideTab = true;
				}
				else if (getControlList().getAt(i).isIndexSet()) { 
					// check if the control is set to layer 0
					if (((ControlBase)getControlList().getAt(i).getTarget()).getCtrlType() == ControlType.CTRL_TYPE_TAB &&
							getControlList().getAt(i).getLayer() == 0) {
						err = new ConfigValue(app.client.ClientManager.getInstance().resolveValue(
								MessageCatalog.strMobileTabControlLayer0), null);
						break;
					}
				}
				else {
					// Unlinked controls after the tab control break the layout rule.
					if (isInsideTab) {
						err = new ConfigValue(app.client.ClientManager.getInstance().resolveValue(
								MessageCatalog.strMobileControlsCannotBeOutsideTab), null);
						break;
					}
					isOutOfTab = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty ConfigValue means the layout passed; exceptions are printed and count as
		// passing.
		return err == null ? new ConfigValue() : err;

	}

	public final void placeWindow() {
		
		boolean ignorePosition = false;
		boolean isCustomized = false;
		IntPoint pnt = null;

		if (!hasParent()) {
			GuiEnums.WindowPosition align = GuiEnums.WindowPosition.fromValue(getItem(275).getValueInt());
			pnt = new IntPoint(0, 0);
			Bounds parentRect = new Bounds(0, 0, 0, 0);

			switch (align) {
			case WIN_POS_CENTERED_TO_MAGIC:
			case WIN_POS_CENTERED_TO_PARENT: {
				Form parent = null;

				if (align == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_MAGIC) {
					parent = ClientManager.getCurrentForm();
				}

				if (parent == null)
					parent = getControl();

				if (parent != null){ 
					if (parent.getParentControl() == null){
						WindowState state = WindowState.fromValue(parent.getItem(362).getValueInt());
						if (!parent.isVisibleFlag())
							state = WindowState.MAXIMIZE;
					}

					pnt = centerRect(parentRect, false);
					break;
				}

				ignorePosition = true;
				break;
			}

			case WIN_POS_CENTERED_TO_DESKTOP: {
				pnt = centerRect(parentRect, true);
				break;
			}

			// A custom position is converted from form units to pixels below.
			case WIN_POS_CUSTOMIZED:
				// If we have a customized position, set it accordingly.
				pnt.column = getItem(21).getValueInt();
				pnt.row = getItem(22).getValueInt();
				isCustomized = true;
				break;

			default:
				ignorePosition = true;
				break;
			}
		} else
			ignorePosition = true;

		if (!ignorePosition) {
			if (isCustomized) {
				pnt.column = (int) fromCoordinate(pnt.column, true);
				pnt.row = (int) fromCoordinate(pnt.row, false);
			}
			// make sure the top left corner is not negative
			pnt.column = Math.max(pnt.column, 0);
			pnt.row = Math.max(pnt.row, 0);
		}
		placed = true;
	}

	public void discardEditor() {
		if (hasEditorOnRoot()) {
			// The editor's data is copied back before the field link moves back to the source and
			// the editor is removed.
			linkControl(inPlaceEditor, sourceControl);
			inPlaceEditor.setVisibleInList(false);
			ClientManager.focusControl(sourceControl, -1);
			inPlaceEditor.attachToField();
			sourceControl.setBoundField(inPlaceEditor.getBoundField());
			sourceControl.refreshBoundField();
			sourceControl.getDisplayTable().setCurrentWindow(sourceControl);
			removeInPlaceEditor();
			if (sourceControl.isTree()) {
				ClientManager.getControlHandler().sendEvent(
						sourceControl,
						getZOrderValue(),
						382);
			}
			RuntimeFacade.flushLayout();			
		}
	}

	public final void clearCache2() {
		this.cache.clear();
	}

	/**
	 * place layout of non-indexed child forms.
	 */
	public final void placeLayout() {
		if (!isMdiFrame()) {
			Bounds rect = Property.computePlacement(this);

			if (parentControl == null) {
				RuntimeFacade.notifyLayoutExtended(GuiCommand.CREATE_PLACEMENT_LAYOUT, this, 0, rect.x, rect.y, rect.width, rect.height, false, false);
			} else {
				if (! frameSet) {// for frame sets we do not add the static layout
					AutoFitMode autoFitMode = AutoFitMode.fromValue(parentControl.getProp(313).getValueInt());
					// Without auto-fit, the subform control's display rect is used instead of the
					// form's placement.
					if (autoFitMode == AutoFitMode.AUTO_FIT_NONE)
						rect = parentControl.getPlacement();
					RuntimeFacade.notifyLayoutExtended(GuiCommand.CREATE_PLACEMENT_LAYOUT, parentControl, 0, rect.x, rect.y, rect.width, rect.height, false, false);
				}
			}
		}
	}

	public void recalcTableColors() {
		int[] props = {51, 665, 667};

		for (int i = 0; i < controls.size(); i++) {
			ControlBase ctrl = controls.getAt(i);
			for (int j = 0; j < 3; j++) {
				int propId = props[j];
				if (ctrl.hasProp(propId))
					ctrl.getProp(propId).refreshDisplay(true);
			}
			if (ctrl.getCtrlType() == ControlType.CTRL_TYPE_SUBFORM) {
				Form formPane = ctrl.getSubformForm();
				if (formPane != null)
					formPane.recalcTableColors();
			}
		}

		if (hasTableControl())
			RuntimeFacade.notifyLayoutWith(GuiCommand.RECALCULATE_TABLE_COLORS, table);

		getItem(51).refreshDisplay(true);
		RuntimeFacade.flushLayout(); // flush layout
	}

	public final void executeLayout() {
		RuntimeFacade.notifyLayoutFlag(GuiCommand.EXECUTE_LAYOUT, this, true);
	}

	public void recalcTableFonts() {
		for (int i = 0; i < controls.size(); i++) {
			ControlBase ctrl = controls.getAt(i);
			if (ctrl.hasProp(50))
				ctrl.getProp(50).refreshDisplay(true);
			if (ctrl.getCtrlType() == ControlType.CTRL_TYPE_SUBFORM) {
				Form formPane = ctrl.getSubformForm();
				if (formPane != null)
					formPane.recalcTableFonts();
			}
		}

		if (hasTableControl())
			RuntimeFacade.notifyLayoutWith(GuiCommand.RECALCULATE_TABLE_FONTS, table);

		getItem(50).refreshDisplay(true);

		RuntimeFacade.flushLayout(); // flush layout
	}

	public void refreshPages() {
		if (table != null) {
			pages = RuntimeFacade.getRowsInPage(table);
			ready = true;
		}
	}

	/**
	 * return indication weather an in place editor exists on the root form
	 */
	public final boolean hasEditorOnRoot(){
		if (getRootForm().inPlaceEditor != null)
			return true;
		else
			return false;
	}

	/**
	 * return the menu set in property 683, or null
	 */
	public final MgMenu getMenuByProp683() {
		int menuId = 0;
		if (getItem(683) != null)
			menuId = getItem(683).getValueInt();
		return menuId > 0 ? loadMenu(menuId) : null;
	}

	public final int getColumnCount() {
		int numOfColumns = 0;
		if (controls != null) {
			for (int i = 0; i < controls.size(); ++i)
				if (controls.getAt(i).getCtrlType() == ControlType.CTRL_TYPE_COLUMN)
					numOfColumns++;
		}
		return numOfColumns;
	}

	public final ControlBase getLastFocus() {
		return lastFocus;
	}

	public final MgMenu getContextMenu() {
		return (MgMenu) menus.get(MenuStyle.MENU_STYLE_CONTEXT);
	}

	/**
	 * @return int
	 */
	public final int getLayoutFlag() {
		int layoutId = 0;
		if (getItem(442) != null)
			layoutId = getItem(442).getValueInt();
		// A zero value is taken from the parent form, so embedded forms use the nearest set
		// ancestor value.
		if (layoutId == 0 && hasParent() && getParentForm() != null)
			layoutId = getParentForm().getLayoutFlag();

		return layoutId;
	}

	/**
	 * get number of controls.
	 */
	public final int getControlCount() {
		return (controls.size());
	}

	public final int getZOrderValue() {
		return zOrder;
	}

	public final int getCurrentRow() {
		return zOrder; // the GUI's current row, which setGuiCurrentRow sets
	}

	public final ControlBase getFrameControl() {
		return frameControl;
	}

	/**
	 * @return ArrayList
	 */
	public final ArrayList<Control> getChildList() {
		if (childList == null) {
			childList = new ArrayList<Control>();
			for (ControlBase c : getChildren()) {
				childList.add(c);
			}
		}

		return childList;
	}

	public final int getCharWidth() {
		if (charWidth == -1)
			charWidth = getItem(35).getValueInt();
		return charWidth;
	}

	public final boolean isMdiChildWindow() {
		return isMdiChildType(getWindowType());
	}

	/**
	 * number of rows in view.
	 */
	public final int getVisibleRowCount() {
		// The visible count is the smaller of pages minus one and the rows left after the data
		// view offset.
		return Math.min(pages - 1,
				(getDataView().getWidth() - 1) - getDataView().getOffset());
	}

	protected final ControlBase getActiveControl() {
		return (table == null) ? defaultControl : table;
	}

	public final NodeTree getNodeTree() {
		return nodeTree;
	}

	public final String getFormName() {
		return formName;
	}

	public final MgMenu getMenuByProp662() {
		int menuId = 0;
		if (getItem(662) != null)
			menuId = getItem(662).getValueInt();
		return menuId > 0 ? loadMenu(menuId) : null;
	}

	public final boolean isVisibleFlag() {
		return visibleFlag;
	}

	/**
	 * @return Returns the parent form.
	 */
	public final Form getParentForm() {
		return parentForm;
	}
	

	/**
	 * @return the menu with style of PULLDOWN for task, null when menu is not
	 *         exist.
	 */
	public final MgMenu getPulldownMenu() {
		return (MgMenu) menus.get(MenuStyle.MENU_STYLE_PULLDOWN);
	}

	/**
	 * @return int
	 */
	public final int getPages() {
		return pages;
	}

	/**
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final ControlBase getParentControl() {
		return parentControl;
	}

	/**
	 * 
	 * @param increase
	 *            - if set to true - the nesting gets increased, otherwise
	 *            decreased.
	 */
	public final void changeNestingLevel(boolean increase) {
		CommonUtils.assertTrue(isSdiOrMdiFrame(getWindowType())); // only for top level
														// windows.

		if (increase)
			setNestingLevel(getNestingLevel() + 1);
		else
			setNestingLevel(getNestingLevel() - 1);

	}

	public final ControlBase getTable() {
		return table;
	}

	/**
	 * @param formName
	 *            The formName to set.
	 */
	public final void setFormName(String formName) {
		this.formName = formName;
	}

	/**
	 * @return the number of items/rows in the list/table
	 */
	public final int getTableItemsCount() {
		return tableItemsCount;
	}

	/**
	 * @param id
	 *            - property id
	 * @return whether we hold this id
	 */
	public boolean hasProperty(int id) {
		return propTable != null && propTable.getEntry(id) != null;
	}

	/**
	 * @return Returns the task.
	 */
	public final BaseTask getGuiContext() {
		return guiContext;
	}

	public BaseTask getTask() {
		return guiContext;
	}

	@Override
	public final boolean isActive() {
		return active;
	}

	public int getTableTopIndex() {		
		CommonUtils.assertTrue(CommonUtils.isWorkThread()); // this method can only be called from work thread
		return hasTableOrDefault() ? RuntimeFacade.getTopIndex(getActiveControl()) : 0;
	}

	/**
	 * @return Returns the controls.
	 */
	public final ControlList getControlList() {
		return controls;
	}

	/**
	 * For forms that are sub forms the method return the root (or top one) of a
	 * sub form hierarchy.
	 */
	public final Form getRootForm() {
		Form rootLevelForm = this;
		// Climbs while a parent control exists; a form with a parent control but no parent form
		// ends the climb.
		while (rootLevelForm.hasParent() && rootLevelForm.getParentForm() != null)
			rootLevelForm = rootLevelForm.getParentForm();

		return (rootLevelForm);
	}

	/**
	 * @return whether we are embedded.
	 */
	public final boolean isEmbedded() {
		return embedded;
	}

	/**
	 * Find topmost form level window (MDI frame or SDI window).
	 */
	public final Form findTopLevelForm() {
		Form formPane = this;

		while ((formPane != null) && (!formPane.isTopLevelWindow()))
			formPane = (formPane.getParentForm() != null) ? formPane.getParentForm() : null;

		return (formPane);
	}

	protected final DataView getDataView() {
		return guiContext != null ? guiContext.getDataView() : null;
	}

	/**
	 * @return Returns the defaultControl.
	 */
	public final ControlBase getDefaultControl() {
		return defaultControl;
	}

	public final int getCharHeight() {
		if (charHeight == -1)
			charHeight = getItem(34).getValueInt();
		return charHeight;
	}

	/**
	 * @param zOrder
	 */
	public final void setZOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	/**
	 * Compute the bounds of the in place editor list of the source control
	 */
	public final Bounds computePopupBounds() {
		ControlBase ctrl = sourceControl;
		int numOfItems = ctrl.getItemTexts(false).length;

		Bounds result = new Bounds(0, 0, 0, 0);
		Bounds controlRect = new Bounds(0, 0, 0, 0);
		Bounds screenRect = new Bounds(0, 0, 0, 0);

		ctrl.getForm().hasParent();
		ctrl.getForm().hasParent();
		new FloatPoint(0.0, 0.0);

		int fontId = ctrl.getProp(50).getValueInt();
		FloatPoint charSize = RuntimeFacade.getFontMetrics(ClientManager.getEnvironment().getFont(fontId), this);

		// Width is between 5 and 60 characters; with a zero character width the integer division
		// throws ArithmeticException.
		int columns = Math.max(5, Math.min(60, (screenRect.width - 2) / (int) charSize.xPos));
		int width = (int) charSize.xPos * columns;
		int x = controlRect.x - 5 - 1;
		int screenWidth = screenRect.width;
		// If the list would run past the right screen edge it is moved left with a 10-pixel
		// margin, never left of 0.
		int left = Math.max(x + width > screenWidth ? Math.max(0, screenWidth - width - 10) : x, 0);

		// One extra row is reserved for a partly filled last row, plus 10 pixels of border and
		// padding.
		int height = (numOfItems / columns + 1) * (int) charSize.yPos + 6 + 2 + 2;
		int y = controlRect.y;
		// The list opens below the control, or above it when it would pass the screen bottom, and
		// never at a negative top.
		int top = Math.max(y + height > screenRect.height ? Math.max(0, y - height) : controlRect.height + y, 0);
		if (top == 0) {
			int screenHeight = screenRect.height;
			if (screenHeight < height) {
				// shrink the list to whole items that fit
				float itemHeight = charSize.yPos;
				// Trims the height by whole item heights so it fits; e.g. height 110, screen 100,
				// item 16 cuts (110-100+15)/16*16 = 25 pixels, leaving 85.
				height = (int) (height - (height - screenHeight + itemHeight - 1.0F) / itemHeight * itemHeight);
			}
		}

		result.x = toCoordinate(left, true);
		result.y = toCoordinate(top, false);
		result.width = toCoordinate(width, true);
		result.height = toCoordinate(height, false);

		return result;
	}

	/**
	 * @param pages
	 *            The pages to set.
	 */
	public final void setPages(int pages) {
		this.pages = pages;
	}

	/**
	 * @return Returns the inPlaceEditor.
	 */
	public final ControlBase getInPlaceEditor() {
		return inPlaceEditor;
	}

	/**
	 * @return Whether this form is frame set
	 */
	public boolean isFrameSet() {
		return frameSet;
	}

	/**
	 * @return Returns the sourceControl.
	 */
	public final ControlBase getSourceControl() {
		return sourceControl;
	}

	/**
	 * @return
	 */
	public final boolean isModal() {
		return modal;
	}

	/**
	 * @return Checks if table or default control exist
	 */
	protected final boolean hasTableOrDefault() {
		return ((table != null) || (defaultControl != null));
	}

	public boolean isMdiFrame() {
		return (getWindowType() == WindowType.MDI_FRAME);
	}

	/**
	 * @return Returns true if a default control already exists
	 */
	public final boolean hasDefaultControl() {
		return defaultControl != null;
	}

	public boolean isTopLevelWindow() {
		return isSdiOrMdiFrame(getWindowType());
	}

	/**
	 * @return
	 */
	public final boolean isFrozen() {
		return frozen;
	}

	/**
	 * Go over all the controls and prepare them
	 */
	public final void refreshAll() {
		for (int i = 0; i < controls.size(); ++i) {
			controls.getAt(i).onInit();
		}

		onBeforeLoad();

		// The activation runs before linking and layout, only for top-level windows with no parent
		// control and property 361 set.
		if (isTopLevelWindow() && !hasParent() && (getItem(361)).getValueBoolean2())
			this.onActivate();

		linkParents();
		linkRadioGroups();
		collectColumns();		
		// Layout settings need parents, radio groups and columns linked first.
		applyLayoutSettings();

		if (isWithoutControl())
			guiContext.updateFlag(1,true);
		else
			guiContext.updateFlag(1,false);

		if ((getItem(130)).getValueBoolean2())
			guiContext.updateFlag(2, false);
		else
			guiContext.updateFlag(2, true);

		guiContext.setReady(true);
	}

	public final int getNestingLevel() {
		return nestingLevel;
	}

	public final void resetLayoutFlags() {
		for (int i = 0; i < controls.size(); i++)
			controls.getAt(i).getProp(442);
	}
	

	/**
	 * @return Returns the row states.
	 */
	public final PaddedList getRowStates() {
		return rowStates;
	}

	@Override
	public String toString() {
		return "{" + this.getClass().getName() + ": Id=" + userStateId + "}";
	}

	/**
	 * refresh selection of the current table control
	 */
	protected final void refreshSelection() {
		updateSelection(false);
	}

	/**
	 * @return indication for dialog
	 */
	public final boolean isDialogLike() {
		if ( !modal ) {

			WindowType _enWinModalType = WindowType.fromValue( getItem(358).getValueInt() ); 

			if ((_enWinModalType != WindowType.MODAL)
					&& (_enWinModalType != WindowType.APPLICATION_MODAL)){
				// Only a dialog task outside frame and embedded tasks is dialog-like by itself;
				// else the parent task decides.
				if (!isEmbedded() && !isFrameSet())
					return guiContext.isOpenWinWhenSubtask();

				BaseTask parentTask = null;
				if (this.getParentForm() != null)
					parentTask = this.getParentForm().getGuiContext();

				// Embedded or frame tasks without a usable parent task are not dialog-like;
				// non-modal types otherwise return true.
				if (parentTask == null || getParentForm().isEmbedded() || getParentForm().isFrameSet())
					return false;
			}
			return true;
		}
		return false;
	}

	public boolean isSubformFlag() {
		return subformFlag;
	}

	/**
	 * Checks if the form has an active table/default control
	 */
	public final boolean hasActiveControl() {
		return getActiveControl() != null;
	}

	public boolean isTableFlag() {
		return tableFlag;
	}

	/**
	 * @return Returns the ready.
	 */
	public final boolean isReady() {
		return ready;
	}

	/**
	 * @return the indexed child controls
	 */
	public ArrayList<ControlBase> getChildren() {
		if (childrenCache == null)
			updateFrameSetIndex();
		return childrenCache;
	}

	public final boolean isWithoutControl() {
		return !hasActiveControl();
	}

	/**
	 * Returns form name (for UI), unique for every instance.
	 */
	public String getUserStateId() {
		return userStateId;
	}

	/**
	 * @return Returns whether this form has a parent.
	 */
	public final boolean hasParent() {
		return parentControl != null;
	}

	/**
	 * reset the layout flags the first time, then apply the property table
	 */
	public final void resetFlags() {
		// Reading these properties makes sure they exist, by default if needed, before applyAll
		// runs.
		if (active) {
			getItem(26);
			getItem(27);
			getItem(28);
			getItem(29);
			getItem(64);
			if (hasParent())
				getItem(42);
		}
		// Every property is applied each call; the listed properties are touched only on the
		// first, active call.
		propTable.applyAll(false, false, false);

		if (active)
			active = false;
	}

	private void setRowStates(PaddedList rws) {
		this.rowStates = rws;
	}

	/**
	 * @param ctrl
	 * @return layout index for the editor of the given control, or -1
	 */
	private int resolveFocusIndex(ControlBase ctrl){
		return frameSet && !ctrl.getForm().hasParent() ? getLastFocus().getLayoutIndex() : -1;
	}

	/**
	 * resolve and cache the window type
	 */
	public final WindowType getWindowType() {
		// The enum value of 0 marks the type as not yet resolved, so resolution runs once and
		// later calls return the cached value.
		if (windowType == WindowType.fromValue(0)) { // not initialized yet
			WindowType result = WindowType.fromValue(getItem(358).getValueInt());
			// The parent counts as an MDI frame only if its own resolved type is MDI_FRAME and its
			// task reports the MDI as open.
			boolean parentIsMdiFrame = (getParentForm() != null && getParentForm().getWindowType() == WindowType.MDI_FRAME && getParentForm().getGuiContext().isOpenWin());

			if (result == WindowType.CHILD_WINDOW) {
				if (getParentForm() == null)
					result = WindowType.DEFAULT;
				else if (parentIsMdiFrame)
					result = WindowType.MDI_CHILD;
			}

			if (result == WindowType.DEFAULT) {
				if (getParentForm() != null) {
					// A default-typed form inherits the parent's cached field, not
					// getWindowType(), so an unresolved parent passes on its unresolved value.
					result = parentIsMdiFrame ? WindowType.MDI_CHILD : getParentForm().windowType;
				} else 
					result = WindowType.FLOATING;
			}

			// An MDI child that behaves like a dialog is turned into MODAL; isDialogLike reads
			// property 358 and the task, so property 358 must be loaded before the first call.
			windowType = isMdiChildType(result) && isDialogLike() ? WindowType.MODAL : result;
		}
		return windowType;
	}

	public final MgMenu getContextMenuFor(boolean sdiModeMenu) {
		int rightClickMenuId = getLayoutFlag();

		return (rightClickMenuId > 0)
				? (ClientManager.createMenu(
						this.getGuiContext().getSessionId(),
						this.getGuiContext().getIndex(),
						rightClickMenuId,
						MenuStyle.MENU_STYLE_CONTEXT,
						this,
						sdiModeMenu))
				: null;
	}

	/**
	 * Refresh all controls in form
	 * @param doOnlyIndexedControls if true only indexed controls are refreshed
	 */
	public final void refreshControls(boolean doOnlyIndexedControls) {
		// A form whose z-order is still Integer.MIN_VALUE is not refreshed, except an MDI frame.
		if (getZOrderValue() == Integer.MIN_VALUE && !isMdiFrame()) {
			return;
		}
		
		if (table != null)
			table.refreshAll();
		
		if (tableColumns != null && !doOnlyIndexedControls)
		{
			for (int i = 0; i < tableColumns.size(); ++i)
			{
				ControlBase ctrl = (ControlBase)tableColumns.get(i);
				ctrl.refreshAll();
			}
		}

		// The table row for the z-order value is created before controls write into it and
		// validated after all refreshes.
		ensureTableRow(getZOrderValue());

		// frame sets are refreshed after all other controls
		Stack frames = new Stack();
		for (int i = 0; i < controls.size(); ++i)
		{
			ControlBase ctrl = (ControlBase)controls.getAt(i);
			
			if (ctrl.getCtrlType() == ControlType.CTRL_TYPE_FRAME_SET)
				frames.push(ctrl);
			else if (ctrl.getCtrlType() != ControlType.CTRL_TYPE_TABLE && 
					ctrl.getCtrlType() != ControlType.CTRL_TYPE_COLUMN &&
					ctrl.getCtrlType() != ControlType.CTRL_TYPE_RICH_EDIT &&
					ctrl.getCtrlType() != ControlType.CTRL_TYPE_RICH_TEXT &&
					(ctrl.isIndexed() || !doOnlyIndexedControls)) {
				ctrl.refreshAll();
			}
		}

		while (frames.size() > 0) {
			ControlBase ctrl = (ControlBase)frames.pop();
			ctrl.refreshAll();
		}
		
		validateTableRow(getZOrderValue());
	}

	/**
	 * @param embedded
	 *            The embedded to set.
	 */
	public final void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	/**
	 * @param visible
	 */
	public final void setVisibleFlag(boolean visible) {
		this.visibleFlag = visible;
	}

	/**
	 * @return whether the form has a table
	 */
	public final boolean hasTableControl() {
		return table != null;
	}

	public void refreshTableRows() {
		setItemsCount(getDataView().getSize(), false);
	}

	/**
	 * clear the given row in all the child controls.
	 */
	public void clearRows(int row) {
		List ctrls = getChildren();
		if (ctrls != null) {
			for (int y=0; y<ctrls.size(); ++y) {
				((ControlBase)ctrls.get(y)).clearRow(row);
			}
		}
	}

	/**
	 * validate row
	 */
	public final void validateTableRow(int row) {
		if (table != null) {
			// The row must already be in rowStates; a missing entry causes a null or index
			// failure, so ensureTableRow has to run first.
			TableRowState ts = (TableRowState) rowStates.get(row);
			if (!ts.isValid()) {
				RuntimeFacade.notifyLayoutPair(GuiCommand.VALIDATE_TABLE_ROW, table, 0, row);
				ts.setValid(true);
			}
		}
	}

	/**
	 * @return
	 */
	public final boolean isCenteredMdiChild() {
		
		return (getWindowType() == WindowType.MDI_CHILD)
				&& (GuiEnums.WindowPosition.fromValue(getItem(275).getValueInt()) == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT);
	}

	/**
	 * @param menuId
	 * @return
	 */
	private MgMenu loadMenu(int menuId) {
		MgMenu m = null;
		BaseTask context = getGuiContext();
		try {
			m = ClientManager.createMenu(context.getSessionId(), 
										context.getIndex(), 
										menuId, 
										MenuStyle.MENU_STYLE_CONTEXT, 
										this, 
										true); 
			if (m != null) {
				for (Iterator<MgMenuItem> iterator = m.iterateItems();iterator.hasNext();){
					MenuHolder item = (MgMenuItem)iterator.next();
					if (item.getLabel() != null && (!item.getLabel().startsWith(CacheManager.getCacheDir())))
						item.setLabel(CallbackHub.decorateName(item.getLabel(), this.getGuiContext()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m;
	}

	/**
	 * create the row in the table
	 */
	private void createTableRow(int row) {
		RuntimeFacade.notifyLayoutPair(GuiCommand.CREATE_TABLE_ROW, table, 0, row);

		// rowStates grows so the index is valid; e.g. row 7 on a 5-entry list resizes it to 8.
		if (rowStates.size() <= row)
			rowStates.setSize(row + 1);

		rowStates.set(row, new TableRowState(true,true));
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isEnabled2() {
		return enabled;
	}

	/**
	 * @return
	 */
	public final ControlBase getControlAt(int i) {
		return controls.getAt(i);
	}

	/**
	 * @param row
	 * @return
	 */
	protected final boolean isRowCreated(int row) {
		if (rowStates.size() <= row || row < 0)
			return false;
		TableRowState ts = (TableRowState) rowStates.get(row);

		return ts == null ? false : ts.isCreated();
	}

	/**
	 * @param defaultControl
	 *            The defaultControl to set.
	 */
	public final void setDefaultControl(ControlBase defaultControl) {
		this.defaultControl = defaultControl;
	}

	/**
	 * ratio between the form's measure unit and pixels
	 */
	public float computeUnitScale(boolean x) {
		try {
			int fontId = getItem(50).getValueInt();
			if (x) {
				if (charWidth == -1)
					charWidth = getItem(35).getValueInt();
			} else {
				if (charHeight == -1)
					charHeight = getItem(34).getValueInt();
			}
			MeasureUnit uom = MeasureUnit.fromValue(getItem(33).getValueInt());

			FloatPoint unit = null;
			Object client = hasParent() ? (Object) parentControl : this; // canvas or control
			switch (uom) {
			case DIALOG_UNITS:
				// The measured character size is reused until the font id changes, a character
				// size is unknown, or the cache is still zero, which saves a measure call per
				// conversion.
				if (fontId != cachedDialogUnit || charWidth <= 0	|| charHeight <= 0 || this.cachedUom.xPos == 0.0F) {
					FloatPoint measured = RuntimeFacade.getFontMetrics((ClientManager.getEnvironment().getFont(fontId)), client);
					cachedUom = measured;

					cachedDialogUnit = fontId;
					if (x) {
						if (charWidth <= 0) charWidth = (int) measured.xPos;
					} else {
						if (charHeight <= 0) charHeight = (int) measured.yPos;
					}
				}
				unit = cachedUom;
				break;
			case MILLIMETERS:
			case INCHES:
				unit = new FloatPoint(GuiUtils.getXPixelsPerInch(),	GuiUtils.getYPixelsPerInch());
				break;
			case PIXELS:
				// For pixels the scale is screen DPI over 96, so a 120 DPI screen gives 1.25
				// pixels per unit before dividing by the character size.
				unit = new FloatPoint(GuiUtils.getXPixelsPerInch() / 96.0F, GuiUtils.getYPixelsPerInch() / 96.0F);
				break;
			default:
				// Unknown units are reported as an exception and passed to the caller through
				// rethrow.
				throw new Exception("prepareUOMConversion() --- unsupported uom.");
			}

			float result;
			// The unit is divided by the character size; a character size of 0 gives an infinite
			// or NaN scale, which later conversions turn into an extreme int or 0.
			if (x)
				result = unit.xPos / charWidth;
			else
				result = unit.yPos / charHeight;

			// Millimeters and inches share the pixels-per-inch base; only millimeters are further
			// divided by 25.4.
			if (uom == MeasureUnit.MILLIMETERS)
				result = result / 25.4f;

			return result;

		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Set the window type
	 */
	public void setWindowType(WindowType windowType) {
		this.windowType = windowType;
	}

	/**
	 * Get the subform for the form. It might be null; it may be searched up the
	 * chain of forms.
	 */
	public final Subform getSubform(boolean create) {
		Subform subform = this.subform;
		// When the form has no valid own subform and is embedded, an MDI child or create is set,
		// the search goes to the ancestor or current form, which may recurse.
		if ((subform == null || !subform.isValid()) && (hasParent() || isMdiChildWindow() || create)) {
			BaseTask guiContext = null;

			if (isMdiChildWindow()) {
				if (ClientManager.getCurrentForm() != null) {
					guiContext = ClientManager.getCurrentForm().getGuiContext();
				}
			} else
				guiContext = (BaseTask) getGuiContext().getAncestor(1);

			if (guiContext != null) {
				Form frm = guiContext.getForm();
				if (frm != null)
					subform = frm.getSubform(create);
			}
		}

		return subform;
	}

	public final void setLastFocus(ControlBase lastFocus) {
		// Last focus and frame control can be set once only, to a non-null control.
		CommonUtils.assertTrue(this.lastFocus == null && lastFocus != null);
		this.lastFocus = lastFocus;
	}

	/**
	 * set the starting position of the column
	 */
	public final void setColumnStart(int colIndex) {
		int colStart = 0;		
		boolean isTree = table.getProp(130).getValueBoolean2();
		if (isTree) {
			// put the column start at the distance from the right
			int nextColWidths = 0;
			int lastColWidths = 0;			
			// Tree tables place columns from the right: the start is the larger of the sum of all
			// column widths and the table width, minus the widths to the right.
			int i = tableColumns.size() -1;
			for (; i >= 0; --i) {
				int width = tableColumns.get(i).getWidthProp();
				if (i > colIndex)
					lastColWidths += width;
				nextColWidths += width;
			}

			// E.g. widths 10, 20, 30 in a 100-wide table, colIndex 1: max(60,100) - 30 = 70.
			colStart = Math.max(nextColWidths, table.getWidthProp()) - lastColWidths;
		} else {
			for (int i = 0; i < colIndex; ++i) {
				ControlBase colCtrl = tableColumns.get(i);
				int width = colCtrl.getWidthProp();
				colStart += width;
			}
		}
		colStart = fromCoordinate(colStart, true);
		RuntimeFacade.notifyLayoutPair(GuiCommand.SET_COLUMN_START_POS,	tableColumns.get(colIndex), 0, colStart);
	}

	@Override
	public final String formatItem(int unitNo, FieldType dataViewRequestedType,	int maxSize, boolean keepBinaryZeros, FieldType itemIndentType,	boolean isPlainWysiwyg, Holder<Boolean> resultIsNullAsEmptyTxt) {

		return guiContext.formatItem(unitNo, dataViewRequestedType, maxSize, keepBinaryZeros, itemIndentType, true, resultIsNullAsEmptyTxt);
	}

	@Override
	public final Property getItem(int contextItemCode) {

		Property item = null;

		if (propTable != null) {
			item = (Property) propTable.getEntry(contextItemCode);
			if (item == null) {
				// Missing properties are made from defaults and stored, so later reads get the
				// same object.
				item = ValueDefaults.createValueItem(contextItemCode, 'F',this);
				if (item != null) {
					propTable.addEntry(item, false);
				}
			}
		}
		return item;
	}

	protected final void ensureTableRow(int row){
		if (table != null && !isRowCreated(row)) {
			createTableRow(row);
		}
	}

	@Override
	public final int getIndex() {
		return getGuiContext() == null ? 0 : getGuiContext().getIndex();
	}

	/**
	 * @param ctrl - a control
	 * @return index of the control
	 */
	public final int indexOfControl(ControlBase ctrl) {
		return controls.indexOf(ctrl, true);
	}

	/**
	 * handle tag and return true if tag was handled
	 */
	protected boolean handleTag(String curTag) {
		if (curTag == null)
			return false;
		else if (isFormTagName(curTag))
			fillName(curTag);
		else if (curTag.equals("prop"))
			propTable.fill(this, 'F');
		else if (curTag.equals("control")) {
			controls.load(this);
			// Controls are loaded before ready is set; without a table the form is ready at once,
			// with a table only after refreshPages measures it.
			resetLayoutFlags();
			if (!hasTableControl())
				ready = true;
		} else {
			if (isFormTag(curTag))
				ClientManager.getStyleProvider().skipTagEnd();
			return false;
		}
		return true;
	}

	public final void setLayoutState(int state, boolean refreshControls) {
		DecimalNumber decimal = new DecimalNumber();
		decimal.setInt(state);
		setProperty(442, decimal.toHex());
		if (refreshControls) {
			// Only a zero state clears the cache after the refresh.
			getItem(442).refreshDisplay(true, Integer.MIN_VALUE, false);
			if (state == 0)
				clearCache2();
		}
	}

	/**
	 * Set the frame control value
	 */
	public final void setFrameControl(ControlBase frameControl) {
		CommonUtils.assertTrue(this.frameControl == null && frameControl != null);
		this.frameControl = frameControl;
	}

	/**
	 * @param task
	 *            The task to set.
	 */
	public final void attachTask(BaseTask task) {
		
		// The first task attached stays; later calls only read more tags.
		if (guiContext == null && task != null)
			guiContext = task;

		String curTag = ClientManager.getStyleProvider().readTagName();
		// Tags are read until handleTag returns false, which also consumes the closing form tag.
		while (handleTag(curTag))
			curTag = ClientManager.getStyleProvider().readTagName();

		initDecimalProp();
	}

	/**
	 * walk the controls and their sub controls
	 * @param cs
	 */
	private void linkChildren(ArrayList<ControlBase> cs) {
		ControlBase prev = null;
		for (int i=0; i<cs.size(); ++i) {
			// Walks each control and its sub-controls recursively.
			ControlBase c = (ControlBase)cs.get(i);
			if (prev == null || c.getTarget() == prev.getTarget())
				prev = c;

			if (c.getSubControls().size() > 0)
				linkChildren(c.getSubControls());
		}
	}
	
	/**
	 * @param sourceControl
	 *            The sourceControl to set.
	 */
	public final void setSourceControl(ControlBase sourceControl) {
		this.sourceControl = sourceControl;
	}

	/**
	 * @param type
	 * @return
	 */
	public static boolean isSdiOrMdiFrame(WindowType type) {
		return ((type == WindowType.SDI) || (type == WindowType.MDI_FRAME));
	}

	/**
	 * @param type
	 * @return whether this is a form end tag
	 */
	public static boolean isFormTag(String type) {
		return ((type.equals("/form")) || (type.equals("/propertiesForm"))); 
	}

	/**
	 * This operation returns the sibling column for an indexed control.
	 * @param ctrl - a control.
	 * @return sibling control for an indexed control
	 */
	public final ControlBase getSiblingControl(ControlBase ctrl) {
		ControlBase sibling = null;
		if (ctrl.isIndexed() && tableColumns != null){
				// Layers are 1-based, so layer 1 maps to the first column; layer 0 causes an index
				// failure.
				int indexToGet = ctrl.getLayer() - 1; // -1 : because an index begins from index 1
				sibling = (ControlBase) tableColumns.get(indexToGet);
		} else
			sibling = null;

		return sibling;
	}

	public final boolean isRowValid(int row) {
		if (table != null) {
			if (0 <= row && row < rowStates.size()) {
				TableRowState tr = ((TableRowState) rowStates.get(row));
				return tr != null ? tr.isValid() : false;
			}
		}

		return false;
	}
	/**
	 * is this the context menu?
	 * @param menu
	 * @return
	 */
	public final boolean isContextMenu(MgMenu menu) {
		return getMenu(MenuStyle.MENU_STYLE_CONTEXT) == menu;
	}

	/**
	 * @param kind
	 * @return
	 */
	public final MgMenu getMenu(MenuStyle kind) {
		return (MgMenu) menus.get(kind);
	}

	/**
	 * @param ctrlName
	 * @return
	 */
	public final ControlBase findControl(String ctrlName) { 
		return controls.findByName(ctrlName);
	}

	public final ControlBase findControl(String name, ControlType ctrlType) {
		return controls.findByNameAndType(name, ctrlType);
	}

	public String buildDisplayText(ControlBase iControl) {
		CommonUtils.assertTrue(iControl.isSelectable());

		ArrayList descList = new ArrayList();
		TaskField field = iControl.getBoundField();
		FieldType type = field.getType();

		if (type == FieldType.DATE || type == FieldType.TIME)
			return "";

		// With a shared field the items of all controls bound to that field are joined.
		if (iControl.hasSharedField()) {
			for (ControlBase child : field.getControls())
				descList.addAll(Arrays.asList(child.getItemValues()));
		} else
			descList.addAll(Arrays.asList(iControl.getItemValues()));

		return joinItems(descList, false);
	}

	/**
	 * @param m_parent
	 */
	public final void setParentForm(Form m_parent) {
		this.parentForm = m_parent;
	}

	/**
	 * @param id
	 * @return
	 */
	public Property getProperty(int id) {
		return (propTable != null ? (Property) propTable.getEntry(id) : null);
	}

	public final int computeColumnWidth(int colIndex) {
		int startingXPos = 0;
		int currWidth = 0;
		
		for (int i = 0; i < colIndex; ++i) {
			ControlBase colCtrl = tableColumns.get(i);
			int width = colCtrl.getProp(23).getValueInt();
			startingXPos += width;

			// currWidth is set only for a column whose layer equals colIndex among the earlier
			// columns, else the result is 0.
			if (colCtrl.getLayer() == colIndex)
				currWidth = width;
		}

		int widthToRight = table.getProp(21).getValueInt() + startingXPos;
		// convert them to pixels
		int deviceStartingXPos= fromCoordinate(widthToRight, true);
		// The width is the difference of two rounded edges, so adjacent columns meet without
		// rounding gaps.
		int deviceStartingXPos2Left = fromCoordinate((widthToRight - currWidth), true);
		
		return (deviceStartingXPos - deviceStartingXPos2Left);
	}

	/**
	 * fill name found in the xml.
	 * @param curTag
	 */
	public final void fillName(String curTag) {
		
		int endTagPos = ClientManager.getStyleProvider().getXml().indexOf(">", ClientManager.getStyleProvider().getPosition());

		// The tag end must be within the XML; else the attributes are skipped and only logged.
		if (endTagPos != -1
				&& endTagPos < ClientManager.getStyleProvider().getXml().length()) {
			String tmpData = ClientManager.getStyleProvider().readText(endTagPos);
			int startTag = tmpData.indexOf(curTag);
			// Skips to just after the tag name so the read text begins with the attributes.
			ClientManager.getStyleProvider().skip((startTag + curTag.length()));

			tmpData = ClientManager.getStyleProvider().readText(endTagPos);
			
			char[] chars = {'\"'};
			ArrayList<String> psivot = XmlParser.splitTokensDefault(tmpData, new String(chars));
			// The text is split on double quotes into name and value pairs, read two at a time; an
			// odd last name causes an index failure.
			for (int i = 0; i < psivot.size(); i+=2) {
				String val = (String) psivot.get(i);
				if (val.equals("name")) 
					setFormName(XmlParser.unescape((String) psivot.get( i + 1)));
				else if (val.equals("isFrameSet")) 
					frameSet = XmlParser.toBoolean((String) psivot.get(i + 1));
				else if (val.equals("isLegalRcForm")) 
					legalRcForm = XmlParser.toBoolean((String) psivot.get( i + 1));
				else if (val.equals("PBImagesNumber")) 
					pbImagesNumber = XmlParser.parseIntTrimmed((String) psivot.get( i + 1));
				else if (val.equals("userStateId"))
					userStateId = XmlParser.unescape((String) psivot.get( i + 1));
			}
				
			// The reader moves past '>' so the next tag read starts after this start tag.
			ClientManager.getStyleProvider().setPosition(endTagPos + 1);
		} else
			CallbackHub.logInfo("in Form.FillName() out of bounds");
	}

	/**
	 * join the items with ", " escaping the separators
	 */
	private String joinItems(ArrayList array, boolean isDest) {
		// Backslash must be first in the list so the escapes added for '-' and ',' are not escaped
		// again, if TextUtils.replaceEach applies replacements in list order.
		final String[] src = { "\\", "-", "," };
		final String[] dest = { "\\\\", "\\-", "\\," };

		String res = new String();
		for (int i = 0; i < array.size(); i++) {

			if (isDest)
				array.set(i, String.valueOf(new DecimalNumber((String)array.get(i)).toDouble())); // this removes redundant zeros
			res = res.concat(TextUtils.replaceEach((String) array.get(i), src, dest));
			if (i < (array.size() - 1))
				res = res.concat(", ");
		}
		return res;

	}
	
	protected void createInPlaceEditor(ControlBase source) {
		setSourceControl(source);
		createEditorAt(computePopupBounds());
		// computePopupBounds needs sourceControl set first.
		source.getDisplayTable().setCurrentWindow(inPlaceEditor);
		inPlaceEditor.updatePlacement(true);
		inPlaceEditor.refreshAll();

		// we copy control data at construction
		linkControl(sourceControl, inPlaceEditor);
		ClientManager.focusControl(inPlaceEditor, -1); 
		inPlaceEditor.setVisibleInList(true);
		RuntimeFacade.flushLayout();
	
	}

	/**
	 * Convert pixels to the form's measure unit
	 */
	public final int toCoordinate(long val, boolean isX) {
		int res = 0;
		// Zero is returned early, so a form whose properties cannot build a scale still converts
		// 0.
		if (val != 0) {
			float fval = val / computeUnitScale(isX);
			// Rounds half away from zero, so -2.5 becomes -3 and 2.5 becomes 3; 0 always maps to 0
			// without computing the scale.
			res = (int) (fval + ((fval > 0) ? 0.5 : (-0.5))); 
			MeasureUnit uom = MeasureUnit.fromValue(getItem(33).getValueInt());
			if (uom == MeasureUnit.DIALOG_UNITS)
				res = GuiUtils.toDipUnits(res, isX);
		}
		return res;
	}

	/**
	 * centerRect
	 */
	private IntPoint centerRect(Bounds rc, boolean centerToScreen) {
		Bounds childRect = new Bounds(0, 0, 0, 0);

		int x = ((rc.width - childRect.width) / 2) + rc.x;
		int y = ((rc.height - childRect.height) / 2) + rc.y;

		IntPoint pnt = new IntPoint(x, y);

		if (isMdiChildWindow() && getParentForm() != null)
			getControl().hasParent();

		return pnt;
	}

	/**
	 * @param str
	 * @return whether this is a form start tag
	 */
	public static boolean isFormTagName(String str) {

		boolean res = false;
		
			res = ( (str.equals("form")) || (str.equals("propertiesForm")) );
		
		return res;
	}

	/**
	 * @param row
	 * @param updateTable
	 * @param checkValidity
	 * @param refreshType
	 */
	protected final void setCurrentRow(int row, boolean updateTable, boolean checkValidity, int refreshType) {
		try {
			// With no data view this always throws; with no table or default control only row 0 is
			// accepted.
			if (getDataView() == null || !hasTableOrDefault() && row != 0)
				throw new Exception("in Form.setCurrRow() no table ");
			try {
				// The absolute row is set before the update so it is seen while the update runs;
				// the finally block then rewrites it.
				selectedRow = row;
				getDataView().update(row, updateTable, checkValidity, true, refreshType);

			} finally {
				// Runs in a finally so selectedRow ends relative to the view offset even when the
				// data view update throws; e.g. row 12 with offset 10 leaves 2.
				selectedRow = row - getDataView().getOffset();

			}
		} catch (Throwable e) {
			// rethrow passes the original checked or unchecked throwable on unchanged, so callers
			// see the real cause and not a wrapper.
			throw rethrow(e);
		}
	}

	/**
	 * Undo the creation of a row
	 */
	protected final void undoCreateRow(int row) {
		RuntimeFacade.notifyLayoutPair(GuiCommand.UNDO_CREATE_TABLE_ROW, table, 0, row);

		// The GUI is told to undo even for out-of-range rows; only the local state update is
		// skipped.
		if (rowStates.size() <= row || row < 0)
			return;
		rowStates.set(row, new TableRowState(false, false));
	}

	/**
	 * Check if window type is MDI child.
	 */
	public static boolean isMdiChildType(WindowType windowType) {
		return (windowType == WindowType.MDI_CHILD) || (windowType == WindowType.FIT_TO_MDI);
	}

	public String buildRawText(ControlBase iControl) {
		CommonUtils.assertTrue(iControl.isSelectable());

		ArrayList descList = new ArrayList();
		TaskField field = iControl.getBoundField();
		FieldType type = field.getType();

		if (type == FieldType.DATE || type == FieldType.TIME)
			return "";

		if (iControl.hasSharedField()) {
			for (ControlBase child : field.getControls())
				descList.addAll(Arrays.asList(child.getDisplayValues()));
		} else
			descList.addAll(Arrays.asList(iControl.getDisplayValues()));

		// Only numeric fields are normalized; date and time fields give an empty string.
		return joinItems(descList, type == FieldType.NUMERIC ? true : false);
	}
	
	/**
	 * @param i
	 */
	public final void setTable(ControlBase i) {
		this.table = i;
	}

	/**
	 * refresh selection of the current table control
	 * 
	 * @param force -
	 *            force refresh even if new value is the same as the old one
	 */
	public void updateSelection(boolean force) {
		ControlBase c = getActiveControl();
		if (c != null && ready) {
			// A z-order of Integer.MIN_VALUE is taken as row 0.
			int row = getZOrderValue() == Integer.MIN_VALUE ? 0 : getZOrderValue();
			// An empty data view selects Integer.MIN_VALUE, meaning no row.
			row = guiContext.getDataView().isEmpty() ? Integer.MIN_VALUE :  row;
			if (c.isTree()) {
				if (nodeTree != null)
					nodeTree.foldFollowing(row);
			}
			// Unchanged rows are not sent again unless forced; setItemsCount resets lastSelection
			// so the next call always sends.
			if (force || row != lastSelection) {  // save duplicate calls
				lastSelection = row;	  
				RuntimeFacade.notifyLayoutPair(GuiCommand.SET_SELECTION_INDEX, c, 0, row);
			}
		}
	}

	/**
	 * @param value
	 * @return
	 */
	public final Bounds toUnitsRect(Bounds value) {
		return new Bounds(
				fromCoordinate(value.x, true),
				fromCoordinate(value.y, false),
				fromCoordinate(value.width, true),
				fromCoordinate(value.height, false));
	}

	/**
	 * Convert the form's measure unit to pixels
	 */
	public final int fromCoordinate(long val, boolean isX) {
		int res = 0;
		if (val != 0) {
			float multVal = computeUnitScale(isX);
			MeasureUnit uom = MeasureUnit.fromValue(getItem(33).getValueInt());

			// Adds 0.5 before truncating, which rounds only positive values correctly; e.g. 10
			// units at scale 1.25 give 13 pixels.
			res = (int) (val * multVal + 0.5);

			if (uom == MeasureUnit.DIALOG_UNITS)
				res = GuiUtils.toDeviceUnits(res, isX);
		}
		return res;
	}

	public void updateItemsCount(int newItemCount, boolean checkValidity){
		setItemsCount(newItemCount, checkValidity);
	}

	/**
	 * @param id
	 * @param value
	 */
	private void setProperty(int id, String value) {

		if (propTable == null)
			propTable = new PropTable(this);
		
		propTable.setEntry(id, value, this, 'F');
	}

	/**
	 * @param menu
	 */
	public final void setMenu(MgMenu menu, MenuStyle kind) {
		menus.put(kind, menu);
	}

	/**
	 * @param nodeTree
	 *            The nodeTree to set.
	 */
	public final void setNodeTree(NodeTree nodeTree) {
		this.nodeTree = nodeTree;
	}

	/**
	 * copy the data of the source control to the destination control
	 */
	private void linkControl(ControlBase sourceCtrl, ControlBase dstCtrl) {

		dstCtrl.refreshFromControl(sourceCtrl);

		dstCtrl.refreshDisplayValue(sourceCtrl.getDisplayValue());

	}

	/**
	 * Find the menu item given an accelerator key.
	 * 
	 * @param key
	 * @return
	 */
	public final MgMenuItem findItem(KeyboardItem key, MenuStyle kind) {
		MgMenu pullDownMenu = (MgMenu) menus.get(kind);

		// Returns the first enabled item for the key, or null.
		if (pullDownMenu != null) {
			ArrayList<MgMenuItem> menuItems = pullDownMenu.getItemsByKey(key);

			if (menuItems != null && menuItems.size() > 0)
				for (int i = 0; i < menuItems.size(); i++)
					if (menuItems.get(i).isEnabled())
						return menuItems.get(i);
		}

		return null;
	}

	/**
	 * 
	 * @param rect
	 */
	public final void createEditorAt(Bounds rect) {
		// Frame sets use the layout index of the last focused control; it must be set or this
		// fails.
		int focusIndex = resolveFocusIndex(sourceControl);
		inPlaceEditor = createControl(ControlType.CTRL_TYPE_TEXT, sourceControl.getDisplayTable(), focusIndex);
		controls.add(inPlaceEditor);
		inPlaceEditor.initCopy(sourceControl.getForm(), sourceControl, rect);
	}
	
	public void setItemsCount(int count, boolean doClearRows) {
		if (table != null) {
			// The GUI, the cached count and rowStates are kept the same size; existing row states
			// past the new count are dropped.
			RuntimeFacade.notifyLayoutPair(GuiCommand.SET_TABLE_ITEMS_COUNT, table, 0, count);
			RuntimeFacade.notifyLayoutPair(GuiCommand.SET_TABLE_VIRTUAL_ITEMS_COUNT, table, 0, count); // the rows the table loads
			this.tableItemsCount = count;
			rowStates.setSize(count);
			// -2 is below any real row and the -1 initial value, so the next selection is always
			// sent again.
			this.lastTableIndex = -2;
			this.lastSelection = -2;

			// clearRow for all children of table
			List childs = getChildren();
			if (childs != null) {
				for (int y=0; y<childs.size(); ++y) {
					((ControlBase)childs.get(y)).clearRow(count);
				}
			}
		}
	}
		
	
	//Set a certain property to all of the controls on the form
	public void setPropertyAll(int propertyId, PropertyValue value) {
		for (int i = 0; i < controls.size(); i++) {
			Property prop = ((ControlBase)controls.getAt(i)).getProp(propertyId);
			
			if (prop != null)
			prop.setValue(value.getValue());
		}
	}
	
	public abstract ControlBase createControl(ControlType controlType, BaseTask context, int index);

	public final void attachParentForm(Form parent) {
		setParentForm(parent);
	}

	/** The subform control that holds this form (a subform's task is placed in it). */
	public final void setParentControl(ControlBase control) {
		parentControl = control;
	}

	public final void notifyRowChange(int row, boolean colPaintDone) {
	}

	/**
	 * @return
	 */
	@Override
	public final Form getControl() {
		return this;
	}

	public abstract ControlBase createRootControl();

	public void onClose() {
				
	}

	protected void onBeforeLoad() {
		
	}

	public void onActivate() {
		
	}

	public final void onRefresh() {
	}
	
	public final ControlBase getTreeControl() {
		return treeControl;
	}

	public final void setTreeControl(ControlBase treeControl) {
		this.treeControl = treeControl;
	}

	/**
	 * register a control placed in a group control
	 */
	public final void addGroupChild(ControlBase ctrl) {
		groupChildren.add(ctrl);
	}

	/**
	 * register a group control of the form
	 */
	public final void addGroupControl(ControlBase ctrl) {
		groupControls.add(ctrl);
	}

	/**
	 * the column of the table that holds the given control, or null
	 */
	public final ControlBase getControlColumn(ControlBase ctrl) {
		if (tableColumns == null || !ctrl.isTableChild() || ctrl.isColumn())
			return null;
		for (ControlBase column : tableColumns)
			if (column.getLayer() == ctrl.getLayer())
				return column;
		return null;
	}

	/**
	 * a refreshed item list keeps the selected value once the form content is ready
	 */
	public final boolean keepsSelection() {
		return ready;
	}

	/**
	 * a subform is limited to the size of its subform control unless the control fits itself to it
	 */
	public final boolean isSizeLimited() {
		return parentControl != null
				&& AutoFitMode.fromValue(parentControl.getProp(313).getValueInt()) == AutoFitMode.AUTO_FIT_NONE;
	}

	public final int getActiveIndex() {
		return activeIndex;
	}

	/**
	 * mark the menu entry as the active one, or clear it when it was the active one
	 */
	public final void setItemActive(int index, boolean isActive) {
		if (isActive)
			activeIndex = index;
		else if (activeIndex == index)
			activeIndex = 0;
	}

	public final boolean containsMenu(MgMenu menu) {
		return menus.containsValue(menu);
	}

	/**
	 * the layout index of the control of the form's task that has the focus, or -1
	 */
	public final int getFocusValue() {
		ControlBase focused = guiContext != null ? guiContext.getCurrentWindow() : null;
		return focused != null ? focused.getLayoutIndex() : -1;
	}

	public final boolean hasPendingLayout() {
		return pendingLayout;
	}

	public final boolean isShown() {
		return opened;
	}

	public final void setOpened(boolean opened) {
		this.opened = opened;
	}

	public final boolean isInitialized() {
		return initialized;
	}

	public final void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public final boolean isPlaced() {
		return placed;
	}

	public final boolean isFloating() {
		return getWindowType() == WindowType.FLOATING;
	}

	public final boolean hasToolbar() {
		return menus.get(MenuStyle.MENU_STYLE_TOOLBAR) != null;
	}

	/**
	 * show or hide the toolbar button of the given position
	 */
	public final void showToolbarButton(int index, boolean visible) {
		RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_VISIBLE, menus.get(MenuStyle.MENU_STYLE_TOOLBAR), index, visible);
	}

	/**
	 * the status bar control of the form, or null
	 */
	public final ControlBase getStatusBar() {
		for (int i = 0; i < controls.size(); i++)
			if (controls.getAt(i).getCtrlType() == ControlType.CTRL_TYPE_STATUS_BAR)
				return controls.getAt(i);
		return null;
	}

	public final boolean isMainWindow() {
		boolean res = false;
	
		res = false;
		
			return res;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * tableRowState
	 */
	public class TableRowState {
		/**
		 * is created (first time) that row.
		 */
		private boolean created;
		/**
		 * is the data on the row valid?
		 */
		private boolean valid;

		/**
		 * ctor
		 * @param created
		 * @param valid
		 */
		public TableRowState (boolean created,  boolean valid) {
			setCreated(created);
			setValid(valid);
		}
		/**
		 * @param c created to set.
		 */
		private void setCreated(boolean c) {
			this.created = c;
		}
		/**
		 * @return Returns the created.
		 */
		public final boolean isCreated() {
			return created;
		}
		/**
		 * @param v
		 */
		public final void setValid(boolean v) {
			valid = v;
		}

		/**
		 * @return Returns the valid.
		 */
		public final boolean isValid() {
			return valid;
		}

	}

}
