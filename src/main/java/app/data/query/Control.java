package app.data.query;

import app.common.CommonUtils;
import app.common.FieldType;
import com.torrazo.unipaas.gui.ButtonType;
import com.torrazo.unipaas.gui.CheckBoxStyle;
import com.torrazo.unipaas.gui.ControlKind;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.management.gui.ControlBase;

public abstract class Control {
	
	/**
	 * Starts as ControlType.fromValue(0), which setCtrlType treats as the unset marker; every type
	 * predicate reads it.
	 */
	private ControlType ctrlType;	
	/**
	 * Protected so subclasses can assign it; it starts as FieldType.NONE.
	 */
	protected FieldType dataType;
	private String name;

	/**
	 * When indexed is true, getIndexedName adds a suffix to name; index itself is stored
	 * separately through setIndex and getIndex.
	 */
	private boolean indexed; 
	private int index; 
	
	private boolean enabled;
	/**
	 * Read only when ctrlType is CTRL_TYPE_BUTTON, by the hypertext, image and push button checks.
	 */
	private ButtonType buttonType;
	
	/**
	 * Only isRadioButton reads it, to tell a radio shown in the BUTTON kind.
	 */
	private ControlKind buttonStyle;
	/**
	 * Read directly by isCheckboxButton, and by getCheckStyle unless the control has property 676.
	 */
	private CheckBoxStyle checkStyle = CheckBoxStyle.CHECKBOX_MAIN_STYLE_BOX; // property 391's default (1)

	/**
	 * This class only stores it and hands it back.
	 */
	private ControlData eventHandler; 
	
	/**
	 * Both defaults mark "unset"; setCtrlType accepts a type only while ctrlType still equals
	 * fromValue(0).
	 */
	public Control(){
		ctrlType = ControlType.fromValue(0);
		dataType = FieldType.NONE;
	}	
	
	public abstract boolean isCreatable();

	/** One-based column of the control in its table. */
	public abstract int getLayer();

	public abstract boolean isEditable();

	public abstract String getValue();
	
	/**
	 * Covers tabs, tables, groups and generic containers, a wider set than isContainer, which
	 * matches CTRL_TYPE_CONTAINER alone.
	 */
	public boolean isTabContainer() {
		
		switch (ctrlType) {
			case CTRL_TYPE_TAB:
			case CTRL_TYPE_TABLE:
			case CTRL_TYPE_GROUP:
			case CTRL_TYPE_CONTAINER:
				return true;
		
			default:
				return false;
		}
		
	}
	
	public boolean isContainer() {
		
		return ctrlType == ControlType.CTRL_TYPE_CONTAINER;		
	}
	
	/**
	 * The base answer is false; getCreateCommand checks it for text controls, so an override
	 * returning true makes them use CREATE_DATE_PICKER.
	 */
	public boolean isDatePicker() {
		// date pickers are created from text controls
		return false;
	} 
	
	public boolean isDotnet() {
		
		return ctrlType == ControlType.CTRL_TYPE_DOTNET;		
	}
	
	public boolean isFrameForm() {
	
		return ctrlType == ControlType.CTRL_TYPE_FRAME_FORM;		
	}
	
	public boolean isFrameSet() {
		
		return ctrlType == ControlType.CTRL_TYPE_FRAME_SET;
	}
	
	public boolean isGroup() {
		return ctrlType == ControlType.CTRL_TYPE_GROUP;
	}
	
	public boolean isImage() {
		
		return ctrlType == ControlType.CTRL_TYPE_IMAGE;
	}

	public boolean isLabel() {
		
		return ctrlType == ControlType.CTRL_TYPE_LABEL;
		
	}
	
	public boolean isLine() {

		return ctrlType == ControlType.CTRL_TYPE_LINE;		
	}

	public boolean isList() {

		return ctrlType == ControlType.CTRL_TYPE_LIST;
		
	}

	public boolean isRadio() {

		return ctrlType == ControlType.CTRL_TYPE_RADIO;
		
	}

	public boolean isRichEdit() {
		
		return ctrlType == ControlType.CTRL_TYPE_RICH_EDIT;		
	}

	public boolean isRichText() {
		
		return ctrlType == ControlType.CTRL_TYPE_RICH_TEXT;		
	}

	public boolean isComboOrList(){
		return ctrlType == ControlType.CTRL_TYPE_COMBO || ctrlType == ControlType.CTRL_TYPE_LIST;
	}
	
	/**
	 * Matches groups, tables, columns, status bar parts and lines; unlike isTabContainer it has no
	 * tab or container.
	 */
	public boolean isLayoutContainer() {
		
		return ctrlType == ControlType.CTRL_TYPE_GROUP ||
			   ctrlType == ControlType.CTRL_TYPE_TABLE ||
			   ctrlType == ControlType.CTRL_TYPE_COLUMN ||
			   ctrlType == ControlType.CTRL_TYPE_STATUS_BAR ||
			   ctrlType == ControlType.CTRL_TYPE_SB_IMAGE ||
			   ctrlType == ControlType.CTRL_TYPE_SB_LABEL ||
			   ctrlType == ControlType.CTRL_TYPE_LINE;		
	}
	
	public boolean isSubform() {
		return ctrlType == ControlType.CTRL_TYPE_SUBFORM;
	}
	
	public boolean isTab(){
		return ctrlType == ControlType.CTRL_TYPE_TAB;
	}
	public boolean isTable(){
		return ctrlType == ControlType.CTRL_TYPE_TABLE;
	}
	public boolean isText(){
		return ctrlType == ControlType.CTRL_TYPE_TEXT;
	}
	public boolean isTextOrTree(){
		return ctrlType == ControlType.CTRL_TYPE_TREE || ctrlType == ControlType.CTRL_TYPE_TEXT;
	}
	public boolean isTree(){
		return ctrlType == ControlType.CTRL_TYPE_TREE;
	}

	/**
	 * The first call replaces the fromValue(0) marker. Any later call leaves the type unchanged
	 * and fails CommonUtils.assertTrue. Passing the marker value itself leaves the type still
	 * settable.
	 */
	public final void setCtrlType(ControlType type) {
		if (ctrlType == ControlType.fromValue(0))
			ctrlType = type; //set only once
		else
			CommonUtils.assertTrue(false);
	}
	
	public final void setEnabled(boolean value) {
		enabled = value;
	}
	
	public final void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * determine if the Gui object is hypertext
	 * @return
	 */
	public boolean isHypertextButton() {
		// Needs setButtonType first; while buttonType is still null, the hypertext, image and push
		// checks all return false.
		return isButton() && buttonType == ButtonType.CTRL_BUTTON_HYPERTEXT;
	}
	
	public boolean isImageButton() {
		return isButton() && buttonType == ButtonType.CTRL_BUTTON_IMAGE;
	}
	
	public boolean isButton() {
		return ctrlType == ControlType.CTRL_TYPE_BUTTON;
	}
	
	public boolean isCheckbox() {
		return ctrlType == ControlType.CTRL_TYPE_CHECKBOX;
	}

	/**
	 * Retrieves true if the control is selectable, such as a tab, combo, list or radio.
	 * @return
	 */
	public boolean isSelectable() {

		// Same four types as isChoice, which reaches its answer through isComboOrList.
		return ctrlType == ControlType.CTRL_TYPE_TAB ||
			   ctrlType == ControlType.CTRL_TYPE_COMBO ||
			   ctrlType == ControlType.CTRL_TYPE_LIST  ||
			   ctrlType == ControlType.CTRL_TYPE_RADIO;
	}

	public boolean isBrowser() {
		return ctrlType == ControlType.CTRL_TYPE_BROWSER;
	}

	public boolean isColumn() {
		return ctrlType == ControlType.CTRL_TYPE_COLUMN;
	}
	
	/**
	 * Returns true for a combo box control
	 * @return
	 */
	public boolean isCombo(){

		return ctrlType == ControlType.CTRL_TYPE_COMBO;
	}

	/**
	 * Determines if the control is a CheckBox button.
	 */
	public boolean isCheckboxButton() {
		
		return isCheckbox() && checkStyle == CheckBoxStyle.CHECKBOX_MAIN_STYLE_BUTTON;
	}

	public boolean isPushButton(){
		return isButton() && buttonType == ButtonType.CTRL_BUTTON_PUSH;
	}
	
	public String getIndexedName(int idx) {
		
		String rstName;
		
		// Non-indexed controls ignore idx and return name as is, which is null if setName never
		// ran.
		if (indexed){
			// Any idx above Integer.MIN_VALUE is appended unchanged: name "btn" with idx 3 gives
			// "btn_3" and with idx -1 gives "btn_-1". Only MIN_VALUE maps to "btn_0".
			if (idx > Integer.MIN_VALUE)
				rstName = name + "_" + idx;
			else
				rstName = name + "_0";
		}
		else
			rstName = name;
		
		return rstName;
	}
	
	/**
	 * Set the buttonType of the control
	 * @param buttonType
	 */
	public final void setButtonType(ButtonType buttonType) {
		this.buttonType = buttonType;
	}
	

	public final FieldType getDataType() {
		return dataType;
	}
	
	public final void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}
	
	public final void setCheckStyle(CheckBoxStyle checkStyle) {
		this.checkStyle = checkStyle;
	}
	
	public final void setStyle(ControlKind buttonStyle) {
		this.buttonStyle = buttonStyle;
	}
	
	public final boolean isIndexed() {
		return indexed;
	}
	
	public final ButtonType getButtonType() {
		return buttonType;
	}
	
	public CheckBoxStyle getCheckStyle() {
		if (((ControlBase) this).hasProp(676))
				return CheckBoxStyle.CHECKBOX_MAIN_STYLE_TWO_STATE_BUTTON;
		else 
			return checkStyle;
	}

	public GuiCommand getCreateCommand() {
	    // CREATE_EDIT is the text default and also what the default branch returns if the
	    // assertion there returns.
	    GuiCommand command = GuiCommand.CREATE_EDIT;
	    switch(ctrlType) {
	    case CTRL_TYPE_TEXT: {
	    	// The break inside the if skips the CREATE_EDIT assignment, so a date picker keeps its
	    	// own command.
	    	if (isDatePicker()) {
	    		command = GuiCommand.CREATE_DATE_PICKER;
	    		break;
	        }            
	        command = GuiCommand.CREATE_EDIT;
	        break;
	    }
		case CTRL_TYPE_BUTTON:
            command = GuiCommand.CREATE_BUTTON;
            break;
		case CTRL_TYPE_LIST:
            command = GuiCommand.CREATE_LIST_BOX;
            break;
		case CTRL_TYPE_COMBO:
            command = GuiCommand.CREATE_COMBO_BOX;
            break;
		case CTRL_TYPE_CHECKBOX:
            command = GuiCommand.CREATE_CHECK_BOX;
            break;
		case CTRL_TYPE_RADIO:
            command = GuiCommand.CREATE_RADIO_CONTAINER;
            break;
		case CTRL_TYPE_TREE:
            command = GuiCommand.CREATE_TREE;
            break;
		case CTRL_TYPE_TABLE:
            command = GuiCommand.CREATE_TABLE;
            break;
		case CTRL_TYPE_COLUMN:
            command = GuiCommand.CREATE_COLUMN;
            break;
		case CTRL_TYPE_SUBFORM:
            command = GuiCommand.CREATE_SUB_FORM;
            break;
		case CTRL_TYPE_GROUP:
            command = GuiCommand.CREATE_GROUP;
            break;
		case CTRL_TYPE_IMAGE:
            command = GuiCommand.CREATE_IMAGE;
            break;
		case CTRL_TYPE_TAB:
            command = GuiCommand.CREATE_TAB;
            break;
		case CTRL_TYPE_FRAME_FORM:
            command = GuiCommand.CREATE_FRAME_FORM;
            break;
		case CTRL_TYPE_FRAME_SET:
            command = GuiCommand.CREATE_FRAME_SET;
            break;
		case CTRL_TYPE_LABEL:
            command = GuiCommand.CREATE_LABEL;
            break;
		case CTRL_TYPE_BROWSER:
            command = GuiCommand.CREATE_BROWSER;
            break;
		case CTRL_TYPE_STATUS_BAR:
            command = GuiCommand.CREATE_STATUS_BAR;
            break;
		case CTRL_TYPE_SB_LABEL:
            command = GuiCommand.CREATE_SB_LABEL;
            break;
		case CTRL_TYPE_SB_IMAGE:
            command = GuiCommand.CREATE_SB_IMAGE;
            break;
		case CTRL_TYPE_RICH_EDIT:
            command = GuiCommand.CREATE_RICH_EDIT;
            break;
		case CTRL_TYPE_RICH_TEXT:
            command = GuiCommand.CREATE_RICH_TEXT;
            break;
		case CTRL_TYPE_LINE:
            command = GuiCommand.CREATE_LINE;
            break;
		case CTRL_TYPE_CONTAINER:
			command = GuiCommand.CREATE_CONTAINER;
		    break;
		case CTRL_TYPE_DOTNET:
			command = GuiCommand.CREATE_DOTNET;
			break;
		default:
	        // Reached for any type that no case lists.
	        CommonUtils.assertTrue(false);
	        break;
	    }
	
	    return command;
	}

	public boolean isInputControl(){
		// True for buttons, labels, tabs, groups, checkboxes styled as buttons and radios of the
		// BUTTON kind; other checkbox and radio styles are excluded.
		return isButton() || isLabel() || isTab() || isGroup()  ||  isCheckboxButton() || isRadioButton();
	}

	public boolean isRadioButton(){
	    // buttonStyle comes from setStyle; until that runs it is null and this returns false.
	    return isRadio() &&  buttonStyle == ControlKind.BUTTON;
	}

	public boolean isChoice(){
		return isComboOrList() || ctrlType == ControlType.CTRL_TYPE_TAB || ctrlType == ControlType.CTRL_TYPE_RADIO;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public final int getIndex(){
		return index;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final ControlType getCtrlType() {
		return ctrlType;
	}

	public final void setEventHandler(ControlData eventHandler) {
		this.eventHandler = eventHandler;
	}

	public final ControlData getEventHandler() {
		return eventHandler;
	}	
}
