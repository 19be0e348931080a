/*
 * Keeps one numbered property of a form ('F'), control ('C') or task ('T') owner: a stored string
 * value, an optional expression index, a data type chosen from the id, and per-row copies of the
 * value last sent to the display. fillData reads the property's attributes from the shared style
 * parser, and getValue, getValueInt and getValueBoolean2 re-evaluate the expression on each call
 * before reading the value. refreshDisplay compares the fresh value with the stored display copy
 * for the row, skips ids the owner kind excludes, then dispatches by id to a setter that sends a
 * layout notification through RuntimeFacade. Many setters throw when the owner kind does not
 * match, while others print and swallow failures.
 */
package app.data.query;

import android.util.AndroidException;
import android.util.Xml;

import app.PaddedList;
import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.bridge.RuntimeFacade;
import app.data.view.Field;
import app.data.view.Record;
import app.task.schedule.BaseTask;
import app.task.schedule.TaskId;
import app.task.schedule.TaskIdParser;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.ImeAction;
import app.common.IntParser;
import app.common.KeyboardType;
import app.common.Orientation;
import app.common.TextUtils;
import app.common.TextWidth;
import app.common.TriState;
import app.common.ValidityCheck;
import app.device.xml.XmlParser;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.AutoFitMode;
import com.torrazo.unipaas.gui.BorderType;
import com.torrazo.unipaas.gui.ButtonType;
import com.torrazo.unipaas.gui.CheckBoxStyle;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.FormBorderStyle;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.GuiProperty;
import com.torrazo.unipaas.gui.HorizontalAlignment;
import com.torrazo.unipaas.gui.ControlKind;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.SortOrder;
import com.torrazo.unipaas.gui.TableSource;
import com.torrazo.unipaas.gui.VerticalAlignment;
import com.torrazo.unipaas.gui.WindowType;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlContext;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.MenuListener;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueDefaults;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.ArrayList;

import lombok.SneakyThrows;

public class Property { 
	/**
	 * value holds the stored or last evaluated text; name is only filled from the XML for generic
	 * properties and is used in the log message when an expression evaluation fails.
	 */
	private String value, name;
	/**
	 * Read from the "isGeneric" attribute; it must appear before the name, dataType, hashCode and
	 * picture attributes, which are ignored otherwise, and it routes unknown ids in refreshDisplay
	 * to handleGenericProperty.
	 */
	public boolean isGeneric;
	/**
	 * Chosen by fillDataType from the id, by the XML for generic properties, or from a bound field
	 * for ids 247 and 248; setValue formats or stores the value according to it.
	 */
	private FieldType dataType;
	/**
	 * Unescaped from the "studioValue" attribute and put back as the current value by
	 * resetToStudioValue.
	 */
	public String studioValue;
	/**
	 * Numeric format used by setValue; fillDataType resets it to null and assigns the shared
	 * numeric picture only for numeric ids, while generic properties build their own from the
	 * "picture" attribute.
	 */
	private Picture picture;
	/**
	 * Filled by the TaskIdParser listener in parseTaskDefinition when a taskDefinitionId element
	 * follows the property tag.
	 */
	private TaskId lookupResult;
	/**
	 * Held from the ctl_idx and programIsn attributes until the task definition has been read,
	 * then copied onto lookupResult and cleared by applyPendingLookup.
	 */
	private Integer pendingCtlIdx, pendingProgramIsn;
	private ControlContext owner;//can be Form,control or Task
	/**
	 * Selects how owner is cast and which setters accept this property: 'F' form, 'C' control, 'T'
	 * task.
	 */
	private char ownerKind;
	/**
	 * Set on entry to expression evaluation for id 315 and cleared when the evaluation ends,
	 * whether it succeeds or fails, so only nested refreshes of 315 return early.
	 */
	private boolean navigationPending, //navigation in process - for prevent re-entry into fillValueFromExpression()
				    refreshing; // For prevent recursive re-entry into fillValueFromExpression()
	/**
	 * Copy of value taken when the "val" attribute is parsed or saveOriginalValue runs;
	 * computeWidth, computeHeight, computePlacement and setBounds parse it as an integer when the
	 * unevaluated coordinates are needed.
	 */
	private String originalValue;
	/**
	 * Greater than 0 when the property has an expression to evaluate through owner.formatItem; for
	 * id 43, setControlAttributes passes it to the control as the maximum length.
	 */
	private int expressionIndex;
	/**
	 * One slot per displayed row holding the value last sent for that row; forms use slot 0 only,
	 * and refreshDisplay compares against these to skip unchanged values.
	 */
	private PaddedList displayValues = new PaddedList();
	
	static private Picture sharedNumericType;// used by every numeric property for formatting	
	/**
	 * Integer.MIN_VALUE marks an id not yet read; fillDataType logs and returns without setting a
	 * type while it is still unset.
	 */
	private int propertyId = Integer.MIN_VALUE;

	/**
	 * Leaves owner null; fillData assigns the owner and owner kind on its first call.
	 */
	public Property(){ }
	
	/** 
	    This method is used for catching exception during execution of applyStyleSettings.
	 */
	private void applyStyleSettingsSafely() {
		// Called from refreshDisplay for id 573; the style settings are parsed from this
		// property's own value.
		try {
			applyStyleSettings();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * This method change the text direction of the control.
	 */
	@SneakyThrows
	private void sendRightToLeft(){
		// Form and task owners do nothing here; for controls, the listed types are handled, table
		// controls are accepted without a notification, and any other control type throws
		// AndroidException.
		if (ownerKind == 'C') {
			ControlBase control = (ControlBase) owner;
			 switch (control.getCtrlType()){ 
			 case CTRL_TYPE_BUTTON:
	         case CTRL_TYPE_LABEL:
	         case CTRL_TYPE_TEXT:
	         case CTRL_TYPE_TREE:
	         case CTRL_TYPE_CHECKBOX:
	         case CTRL_TYPE_RADIO:
	         case CTRL_TYPE_COMBO:
	         case CTRL_TYPE_LIST: 
	         case CTRL_TYPE_RICH_EDIT:
	         case CTRL_TYPE_RICH_TEXT:
	         case CTRL_TYPE_GROUP: 
	         case CTRL_TYPE_TAB:{ 
	        	 try{  
	        		 // Numeric text controls are skipped, so their text direction is never changed
	        		 // by this property.
	        		 if(!(control.getCtrlType()==ControlType.CTRL_TYPE_TEXT 
	        			 && control.getPicture().getType()==FieldType.NUMERIC))
	        			 RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_RIGHT_TO_LEFT, 
	        					  getTargetObject(), getCoordinateOffset(), getValueBoolean2());				
	        	 }catch(Exception e){
	        		 e.printStackTrace();
	        	 } 
	         }break; 
	         
			 case CTRL_TYPE_TABLE: break;

	         default:
	             throw new AndroidException("in Property.onRighToLeft()");
			 } 
		}
	}
	/**
	  This method enable or disable column resizing of a table.
	 */
	@SneakyThrows
	private void setAllowColumnResize(){
		// Only a table control passes; the option is sent with row 0 instead of
		// getCoordinateOffset.
		ControlBase control = (ControlBase) owner; 
		if (!(ownerKind=='C' &&  control.getCtrlType()==ControlType.CTRL_TYPE_TABLE))
				throw new Exception("in Property.onAllowColumnResiz()" +
						" the control isn't Table control");
			
		RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_RESIZABLE,control, 0, 
				// get property value
				getValueBoolean2());
	}
	
	/**
	 * Sets the row height of a table.
	 */
	@SneakyThrows
	private void setRowHeight(){ 
		ControlBase control = (ControlBase) owner; 
		if (!(ownerKind=='C' &&  control.getCtrlType()==ControlType.CTRL_TYPE_TABLE))
				throw new Exception("in Property.onRowHeight()" +
						" the control isn't Table control");
		// The raw value is converted through the form's fromCoordinate with false, the same flag
		// used for top and height values in setBounds.
		int height = control.getForm().fromCoordinate((long)getValueInt(),false);
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_ROW_HEIGHT,control, 0,
				height); 
	}
	/**
	 * This method change the method that a row is highlighted.
	 */
	@SneakyThrows
	private void setRowHighlightType() { 
		if (ownerKind!='C')
			 throw new Exception("in Property.onRowHighLightType()");
		// The integer value is passed through unchanged as the highlight style.
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_ROW_HIGHLITING_STYLE,
				getTargetObject(), 0, getValueInt());
	}
	/**
	 * This method change the highlighted row color.
	 */
	@SneakyThrows
	private void setRowHighlightColor() { 
		if (ownerKind!='C')
			 throw new Exception("in Property.onRowHighlightColor()"); 
		// The same color index selects both colors from the application table; the background
		// notification is sent before the foreground one.
		MgColor color= ClientManager.getApplTable().getBackgroundColor( getValueInt());
		RuntimeFacade.notifyLayoutObject(
				GuiCommand.PROP_SET_ROW_HIGHLIGHT_BGCOLOR, getTargetObject(), 0, color);
		color= ClientManager.getApplTable().getForegroundColor( getValueInt());
		RuntimeFacade.notifyLayoutObject(
				GuiCommand.PROP_SET_ROW_HIGHLIGHT_FGCOLOR, getTargetObject(), 0, color);
	}
	/**
	 * This method change the reorder option in a table control.
	 */
	@SneakyThrows
	private void setAllowReorder(){
		ControlBase control = (ControlBase) owner; 
		if (!(ownerKind=='C' &&  control.getCtrlType()==ControlType.CTRL_TYPE_TABLE))
				throw new Exception("in Property.onAllowReOrder()" +
						" the control isn't Table control");
			
		RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_ALLOW_REORDER,
				control, 0, getValueBoolean2());
	}
	
	/**
	  This method change the selection mode.
	 */
	@SneakyThrows
	private void setSelectionMode(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onSelectionMode()"); 
		
		// Unlike the table-only setters, any control is accepted and the row comes from
		// getCoordinateOffset.
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_SELECTION_MODE, 
				getTargetObject(), getCoordinateOffset(), getValueInt());			
	}
	/**
	 * This method change the alternate row color in a table.
	 */
	@SneakyThrows
	private void setAlternatingColor(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onAlternatingColor()");
		
		// Only the background color of the indexed entry is used for the alternating rows.
		MgColor color=ClientManager.getApplTable().getBackgroundColor(getValueInt());   
		RuntimeFacade.notifyLayoutObject(
				GuiCommand.PROP_SET_ALTENATING_COLOR,getTargetObject(), 0,color);  
	} 
	/**
	 * The notification informs the hi-level about the changes in the 'VisibleLines' property.
	 */
	@SneakyThrows
	private void setVisibleLines(){
		// This check throws AndroidException, while most sibling setters throw a plain Exception;
		// both escape through SneakyThrows.
		if (ownerKind!='C')
			 throw new AndroidException("in Property.onSelectionRows()");
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_VISIBLE_LINES,
				getTargetObject(), getCoordinateOffset(), getValueInt());
	}
	/**
	 * The notification informs the hi-level whether to set the size of the column to the size of the text it contains.
	 */
	@SneakyThrows
	private void setAutoWide(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onAutoWide()" +
			 		" the control isn't MgControl");
		RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_AUTO_WIDE, 
				getTargetObject(), getCoordinateOffset(), getValueBoolean2());
	}
	/**
	 * This method shows or hides the expand buttons of a tree.
	 */
	@SneakyThrows
	private void setShowButtons(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onShowButtons()"); 
		// notifyLayoutFlag takes no row, so the flag applies to the target as a whole object
		// rather than to the current row.
		RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_SHOW_BUTTONS,
				getTargetObject(),getValueBoolean2());
	}
	/**
	 * This method change the background color of a form or control.
	 */
	private void setBackgroundColor() {
		// Index 0 means the default color and sends nothing; any exception, including a lookup
		// failure, is printed and not rethrown.
		try {
			TableSource tableSource = TableSource.APPL_TBL;
			int indexColor = getValueInt();
			if (indexColor != 0) {// default color
				MgColor color = ClientManager.getEnvTable(tableSource).getBackgroundColor(indexColor);
				Boolean notifyObject = true;
				// For a locked control, the background is only sent when property 676 is absent or
				// blank, so a non-blank value in 676 suppresses the background color notification.
				if (ownerKind == 'C' && ((ControlBase) owner).isLocked()) {
					Property imageFileNamevaValue = ((ControlBase) owner).getProp(676);
					notifyObject = imageFileNamevaValue == null
							|| imageFileNamevaValue.getValue().trim().length() == 0;				 			
				}
				if(notifyObject)
				RuntimeFacade.notifyLayoutObjects(GuiCommand.PROP_SET_BACKGOUND_COLOR, getTargetObject(),
						getCoordinateOffset(), color, indexColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The notification informs the hi-level to set the full row option.
	 */
	@SneakyThrows
	private void setShowFullRow(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onShowFullRow()"); 
		RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_SHOW_FULL_ROW,
				getTargetObject(),getValueBoolean2());	
	}
	/**
	 * This method change the border of a control.
	 */
	@SneakyThrows
	private void setBorder(){
		// Form and task owners are ignored silently; a control whose type ordinal is not in the
		// list throws before anything is sent.
		if (ownerKind=='C'){
			ControlBase control = (ControlBase) owner; 
			 // supported control types, by ordinal
			 switch (control.getCtrlType().ordinal()){ 
			 case 4:
	         case 5:
	         case 8:
	         case 10: 
	         case 11:
	         case 12:  
	         case 13:
	         case 15:
	         case 17:
	         case 21:
	         case 22: break;
	         
	         default:
	             throw new Exception("in Property.onBorder()");
			 } 
			// The row comes from getCurrentRow(false) directly, not from getCoordinateOffset, so
			// aligned ids make no difference here.
			RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_BORDER, 
					getTargetObject(), control.getCurrentRow(false), 
						getValueBoolean2());
		}
	}
	/**
	 * This method shows or hides the lines of a tree.
	 */
	@SneakyThrows
	private void setShowLines(){ 
		// Only tree controls pass this check; every other owner throws.
		ControlBase control = (ControlBase) owner; 
		if (!(ownerKind=='C' &&  control.getCtrlType()==ControlType.CTRL_TYPE_TREE))
				throw new Exception("in Property.onShowLines()" +
						" the control isn't Table control");
		RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_LINE_VISIBLE,
				getTargetObject(),0, getValueBoolean2());
	}
	/**
	 * This method change the bottom position interval of a table.
	 */
	@SneakyThrows
	private void setBottomPositionInterval(){ 
		ControlBase control = (ControlBase) owner; 
		// The table test uses isTable instead of comparing getCtrlType with CTRL_TYPE_TABLE as the
		// sibling table setters do.
		if (!(ownerKind=='C' &&  control.isTable()))
				throw new Exception("in Property.onBottomPositionInterval()" +
						" the control isn't Table control");
			
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_BOTTOM_POSITION_INTERVAL
				, control , 0, getValueInt());
	}
	/**
	   This method show or hide the scroll bar of a control.
	 */
	@SneakyThrows
	private void setShowScrollbar(){ 
		if (ownerKind!='C')
		 throw new Exception("in Property.onShowScrollbar()");  
		
		boolean show=getValueBoolean2(); 
		RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_SHOW_SCROLLBAR,getTargetObject(),show);				
	}
	/**
	 * The notification informs the hi-level to set the checkbox main style option.
	 */
	@SneakyThrows
	private void setCheckboxMainStyle(){
		// Sends the integer style with the row from getCoordinateOffset.
		if (ownerKind!='C')
			 throw new Exception("in Property.onMultilineVerticalScroll()");
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_CHECKBOX_MAIN_STYLE, 
				getTargetObject(), getCoordinateOffset(), getValueInt());
	}
	/**
	 * The notification informs the hi-level to set the collapsed image index.
	 */
	@SneakyThrows
	private void setCollapsedImageIdx(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onCollapsedImageIdx() the control isn't MgControl");
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_COLLAPSED_IMAGEIDX, 
				getTargetObject(), getCoordinateOffset(), getValueInt());
	}
	/**
	 * The notification informs the hi-level to set the startup position of the window.
	 */
	@SneakyThrows
	private void setStartupPosition(){
		if (ownerKind!='F')
			 throw new Exception("in Property.onSystemMenu()" );  
		// The position is adjusted in three ordered steps: centered-to-desktop on a top-level
		// window becomes customized, centered-to-magic with no current form becomes
		// centered-to-parent, and centered-to-parent with no parent form becomes
		// centered-to-desktop. For example, centered-to-magic with no current form and no parent
		// form ends as centered-to-desktop, and because the top-level step already ran it stays
		// desktop even on a top-level window.
		GuiEnums.WindowPosition startPos = GuiEnums.WindowPosition.fromValue(getValueInt());
		if(startPos == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_DESKTOP && ((Form)owner).isTopLevelWindow() )
			startPos = GuiEnums.WindowPosition.WIN_POS_CUSTOMIZED;
		// without a current form, center to the parent instead
		if(startPos == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_MAGIC && ClientManager.getCurrentForm() == null)
			startPos = GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT;
		//if we center to the object parent but there is no object parent - position is on desktop
		if(startPos == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT && ((Form)owner).getParentForm()==null )
			startPos = GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_DESKTOP;
		
		RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_STARTUP_POSITION,
				getTargetObject(),0,startPos);
	}
	/**
	 * This method apply all the colors(background and foreground) of a form or control. 
	 */
	private void applyColors(){
		// Called for id 51: forms get only the background color, controls get background then
		// foreground, and task owners get nothing.
		if (ownerKind=='F' || ownerKind=='C')
		setBackgroundColor();
		if (ownerKind=='C')
		setForegroundColor();
	}
	/**
	 * This method change the line direction of a line control.
	 */
	@SneakyThrows
	private void setStaticType() {
		if (ownerKind!='C')
			 throw new Exception("in Property.onStaticType()");  	
		// Only line controls are notified. Bit 0x10 of the value selects ASC, otherwise DES; for
		// example 18 (0x12) gives ASC and 2 gives DES.
		if (((ControlBase) owner).isLine())  {
            SortOrder ltrlDrctn;
            if ((getValueInt() & 0x10) != 0)
                ltrlDrctn = SortOrder.ASC;
            else
                ltrlDrctn = SortOrder.DES;
            RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_LINE_DIRECTION,
            		getTargetObject(), getCoordinateOffset(), ltrlDrctn.getValue());
        }
	}
	/**
	 * This method change the color-by option.
	 */
	@SneakyThrows
	private void setColorBy(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onColorBy()");  
		
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_COLOR_BY, 
				getTargetObject(), 0, getValueInt());
	}
	/**
	  This method change the 3D style of a control.
	 */
	@SneakyThrows
	private void setStyle3D() {
		if (ownerKind != 'C')
			throw new Exception("in Property.onMultilineVerticalScroll()");
		// supported control types, by ordinal
		switch (((ControlBase) owner).getCtrlType().ordinal()) {
        case 1:
        case 2:
        case 3:
        case 10:
        case 11: 
        case 23:break;
        default: return;
		}
		try {	
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_STYLE_3D, 
					getTargetObject(), getCoordinateOffset(), getValueInt());
         } catch (Exception e) {
        	 // failures are ignored
         }

	}
	/**
	 * This method change the divider of every column in a table. 
	 */
	@SneakyThrows
	private void setColumnDivider(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onColumnDivider()");  
		RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_COLUMN_DIVIDER, 
				getTargetObject(), getValueBoolean2());
	}
	/**
	 * This method change the window option of having system menu.
	 */
	@SneakyThrows
	private void setSystemMenu(){
		// Form-only; the flag goes to getTargetObject, which is the parent control for an embedded
		// form.
		if (ownerKind!='F')
			 throw new Exception("in Property.onSystemMenu()"); 
		RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_SET_SYSTEM_MENU, 
				getTargetObject(), getValueBoolean2()); 
	}
	/**
	 * This method change the placement of a column in a table.
	 */
	@SneakyThrows
	private void setColumnPlacement(){
		ControlBase control = (ControlBase) owner; 
		// Only column controls pass; the option is sent with row 0.
		if (!(ownerKind=='C' &&  control.getCtrlType()==ControlType.CTRL_TYPE_COLUMN))
				throw new Exception("in Property.onColumnPlacement()" +
						" the control isn't Column control");
			
		RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_COLUMN_PLACMENT,	 
				control, 0, getValueBoolean2());
	}
	/**
	 * This method enables sorting of a column, only when the task allows it.
	 */
	@SneakyThrows
	private void setColumnSortable(){
		ControlBase control = (ControlBase) owner; 
		if (!(ownerKind=='C' &&  control.getCtrlType()==ControlType.CTRL_TYPE_COLUMN))
				throw new Exception("in Property.onColumnSortable()" +
						" the control isn't Column control");
		
		 boolean  enableSort = getValueBoolean2();
		 // Sorting is forced off when the display context is not interactive, whatever the property
		 // value is.
		 if(enableSort && !getDisplayContext().isInteractive())
			 enableSort = false;
		 RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_SORTABLE_COLUMN,
				 control,0,enableSort);
	}
    
	/**
	 * Assigns a command button contained in the form as its default button.
	 */
	@SneakyThrows
    private void setDefaultButton() {
        if (!(ownerKind == 'F' || ownerKind == 'C'))
            throw new AndroidException("in Property.onDefaultButton()");
        int            rowNum;
        ControlBase    ctrl;

        // The button is looked up by the property's text value; when none is found, ctrl is null
        // and row 0 is used, and the notification is still sent with the null control.
        ctrl = owner.getControl().findControl(getValue(), ControlType.CTRL_TYPE_BUTTON);
        rowNum = (ctrl == null ? 0 : ctrl.getCurrentRow (false));

        RuntimeFacade.notifyLayoutRange(GuiCommand.PROP_SET_DEFAULT_BUTTON, getTargetObject(),
                ctrl, 0, rowNum, 0);
    }
	/**
	 *  This method enable or disable the three states of a checkbox.
	 */
	@SneakyThrows
	private void setThreeStates() {
		Boolean notifyObject = true;
		// Checkbox controls are notified; every other owner reaches the throw after the flag stays
		// true.
		if (ownerKind == 'C'
				&& ((ControlBase) owner).getCtrlType() == ControlType.CTRL_TYPE_CHECKBOX) {
			notifyObject = false;
			RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_THREE_STATE, getTargetObject(),
					getCoordinateOffset(), getValueBoolean2());
		}
		if (notifyObject)
			throw new Exception("in Property.onThreeStates()");
	}
	/**
	 * This method passes the value on to a contained control of the form.
	 */
	private void setChildCaption() {
		// The owner is cast to Form; the value is copied into id 61 of the frame control and that
		// property is force-refreshed, so the frame is updated even if its stored display copy
		// already matches.
		ControlBase findProperty = ((Form) owner).getFrameControl();
		if (findProperty != null) {
			findProperty.setProp(61, getValue()); 
			findProperty.getProp(61).refreshDisplay(true);
		}
	}
	/**
	 * The notification informs the hi-level to set the title height of a table.
	 */
	@SneakyThrows
	private void setTitleHeight() {
		ControlBase wndControl = (ControlBase) owner; 
		if (!(ownerKind == 'C' && wndControl.getCtrlType() == ControlType.CTRL_TYPE_TABLE))
			throw new Exception("in Property.onRowHeight()" + " the control isn't Table control");
		// Same conversion as setRowHeight, through the form's fromCoordinate with false.
		int height = wndControl.getForm().fromCoordinate((long)getValueInt(),false); 
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_TITLE_HEIGHT,wndControl, 0,
				height);
	}

	@SneakyThrows
	private void setExpandedImageIdx(){
		if (ownerKind!='C')
			 throw new Exception("in Property.onExpandedImageIdx() the control isn't MgControl");
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_EXPANDED_IMAGEIDX , 
				getTargetObject(), getCoordinateOffset(), getValueInt());
	}

	/**
	 *  Only checks that the owner is a control.
	 */
	@SneakyThrows
	private void setTooltip() {
		// Performs only the owner-kind check and sends no notification.
		if (ownerKind != 'C')
			throw new Exception("in Property.onTooltip()");
	}
	/**
	 * This method change the foreground color of a control.
	 */
	private void setForegroundColor() {
		try {
			TableSource tableSource = TableSource.APPL_TBL;
			// Index 0 means the default color and sends nothing; failures are printed.
			int indexColor = getValueInt();
			if (indexColor != 0) {// default color
				MgColor color = ClientManager.getEnvTable(tableSource).getForegroundColor(indexColor);
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_FOREGROUND_COLOR, getTargetObject(),
						getCoordinateOffset(), color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * The method is called when attaching or removing a translator on a control.
	 */
	private void setTranslator(){
		ControlBase control = (ControlBase) owner; 

		// Only text controls whose picture is alpha, unicode or blob are handled.
		if(ownerKind=='C' &&  (control.getCtrlType() == ControlType.CTRL_TYPE_TEXT)){					
			Picture pict= control.getPicture();
			if(pict.isAlpha()||	pict.isUnicode() ||pict.isBlob()){
	 			int valueInt = getValueInt();
				// A 0 value is replaced by 15 when the property has an expression, otherwise by
				// the picture's hour code unless that is -1. For example, value 0, no expression
				// and hour code 3 gives 3, which is sent only if ValidityCheck.isValid accepts it.
				if(valueInt==0){
					if(hasExpression()){
						valueInt=15;
					}else{ 
						int hourNumber=pict.getHourCode(); 
						if(hourNumber !=-1){
							valueInt=hourNumber;
						}
					}
				} 
				if(ValidityCheck.isValid(valueInt)){
	 				RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_TRANSLATOR, getTargetObject(), getCoordinateOffset(), valueInt );
				}
			}
		}
	}
	 
	/**
	 * the method is called for setting the font of a control or form.
	 */
	@SneakyThrows
	private void setFont() {
		if (!(ownerKind == 'F' || ownerKind == 'C')) {
			throw new Exception("in Property.onFont()");
		}
		// The integer value is a font id looked up in the environment; both the font object and
		// the id are sent.
		int fontId = getValueInt();
		Font2 font= ClientManager.getEnvironment().getFont(fontId);
		RuntimeFacade.notifyLayoutObjects(GuiCommand.PROP_SET_FONT, getTargetObject(), getCoordinateOffset(), font, fontId);
	}
	
	/**
	 * This method change the vertical alignment of control.
	 */
	@SneakyThrows
	private void setVerticalAlignment() {
		if (ownerKind!='C') throw new Exception("in Property.onHorizontalAlignment()");
		ControlBase ctrlBase = (ControlBase)owner;
		// Nothing is sent for creatable controls. A multi-line label always gets TOP, and a value
		// of 0 is sent as 1.
		if (!ctrlBase.isCreatable()) {
			int valueInt = getValueInt();
			if (ctrlBase.isLabel() && ctrlBase.isMultiLine())				
				valueInt = VerticalAlignment.TOP.getValue();	
			
			int vrtclAlgnmntVal = valueInt == 0 ? 1 : valueInt;// default value
			
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_VERTICAL_ALIGNMENT, getTargetObject(), getCoordinateOffset(), vrtclAlgnmntVal);
		}
	}

	/**
	 * This method change the form name caption.
	 */
	@SneakyThrows
	private void setFormName() {
		if (ownerKind!='F') throw new Exception("in Property.onFormName()");
		// Called for ids 46 and 311; the text is sent for row 0.
		setText(0);
	}	
	
	/**
	 * This method change the vertical placement of a control.
	 */
	private void setVerticalPlacement() {
		// Non-control owners are ignored, and a failing notification is printed.
		if (ownerKind == 'C') {
			try {
				RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_VERTICAL_PLACEMENT, getTargetObject(), getCoordinateOffset(), getValueBoolean2());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * This method applies the format (picture) of a control.
	 */
	@SneakyThrows
	private void setFormat() {
        if (ownerKind!='C') throw new Exception("in Property.onFormat()");  
		ControlBase wndControl = (ControlBase)owner;
		Picture myPicture = wndControl.getPicture();
		// prepareFormat runs before the type switch, so each branch reads the control's prepared
		// format state.
		wndControl.prepareFormat();
		 switch (wndControl.getCtrlType()){ 
		 case CTRL_TYPE_BUTTON: {
			// Because && binds tighter than ||, the text is sent when the button has no bound
			// field and no positive width, or is an image button, or the owner is active.
			if (wndControl.getBoundField() == null && !wndControl.hasPositiveWidth() || wndControl.isImageButton()
					|| this.owner.isActive()) {
				setText(getCoordinateOffset());
			}
		}break;

		 case CTRL_TYPE_LABEL:{ 
			 FieldType ft= myPicture.getType();
			 // Non-numeric labels under language 'H' get right-to-left on the current row, and an
			 // inherited horizontal alignment becomes RIGHT when the picture's hour flag is set,
			 // otherwise LEFT.
			 if(ft!= FieldType.NUMERIC)
	        	 if (ClientManager.getFormEventHandler().getLanguage() == 'H'){ 
	        		 RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_RIGHT_TO_LEFT, 
							  getTargetObject(), wndControl.getCurrentRow(false), true);	 
						if(wndControl.isHorAlignInherited()){
			        		 RuntimeFacade.notifyLayoutPair( GuiCommand.PROP_SET_HORIZANTAL_ALIGNMENT, 
				        		 getTargetObject(), getCoordinateOffset(), 
				        		 (myPicture.isHourFlag() ? HorizontalAlignment.RIGHT 
									 : HorizontalAlignment.LEFT).getValue());
			        		  
						}
	        	 }
		 	}break;

		case CTRL_TYPE_TEXT:
		case CTRL_TYPE_TREE:{ 
			// The text size limit is the picture's total length, and is skipped for BLOB and
			// BLOB_VECTOR pictures.
			if(myPicture.getType()!=FieldType.BLOB&&myPicture.getType()!=FieldType.BLOB_VECTOR)
				RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_TEXT_SIZE_LIMIT, 
			 			 getTargetObject(),getCoordinateOffset(), myPicture.getTotalLength());
		 	if(wndControl.getCtrlType() == ControlType.CTRL_TYPE_TEXT) {
				FieldType ft= myPicture.getType();
				if(ft!= FieldType.NUMERIC)
					if (ClientManager.getFormEventHandler().getLanguage() == 'H'){ 

						// Here the right-to-left option follows the picture's hour flag instead of
						// being forced true as for labels, and with an expression the control's id
						// 65 property is force-refreshed afterwards.
						RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_RIGHT_TO_LEFT, 
							  getTargetObject(), 
							  wndControl.getCurrentRow(false),
							 myPicture.isHourFlag()); 
						if(hasExpression())
						wndControl.getProp(65).refreshDisplay(true);
	 					 	
					}
				 // Same substitution as setTranslator, but the code is read from the control's id
				 // 132 property rather than this one: 0 becomes 15 with an expression, else the
				 // hour code when it is not -1.
				 if (TextWidth.isJapanese() && (myPicture.isAlpha() || myPicture.isUnicode() || myPicture.isBlob()))
				 {
					 	Property prop2 =wndControl.getProp(132); 
				 		int code2= prop2.getValueInt();
				 		if(code2==0 ){
					 		if (prop2.hasExpression()) 
					 			code2 =15;
					 		else{ 
								int hourNumber = myPicture.getHourCode(); 
								if(hourNumber !=-1){
									code2=hourNumber;
								}
					 		}
				 		}
						if(ValidityCheck.isValid(code2) ){
						RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_TRANSLATOR, getTargetObject(), getCoordinateOffset(), code2 );}

				  }	 
		 	}
		}break;

		default:
			break;
		}
	} 

	/**
	 * This method change the visible lines of a list.
	 */
	@SneakyThrows
	private void setVisibleLinesFromList(){
		if (ownerKind!='C')
			 throw new AndroidException("in Property.onVisibleLines()");  
		int value = getValueInt(); 
		// A 0 value is replaced by the number of item texts; it stays 0 when getItemTexts returns
		// null.
		if(value==0){
			String ar[]=((ControlBase) owner).getItemTexts(true);   
			if(ar!=null)
			value =ar.length;
		}
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_VISIBLE_LINES, 
				 getTargetObject(),getCoordinateOffset(), value);
	}
	/**
	 * This method change the color of visited link.
	 */
	private void setVisitedColor() {
	 	// Only controls whose index is set are notified; unlike setBackgroundColor, index 0 is not
	 	// skipped. Both colors come from the same index and the index itself is sent too.
	 	if (ownerKind == 'C' && ((ControlBase) owner).isIndexSet()) {
			// set the visited color.
			TableSource tableSource = TableSource.APPL_TBL;
			int indexColor = getValueInt();
			MgColor visitedColor = ClientManager.getEnvTable(tableSource).getForegroundColor(indexColor);
			MgColor correspondingColor = ClientManager.getEnvTable(tableSource).getBackgroundColor(indexColor);
			RuntimeFacade.notifyLayoutMixed(GuiCommand.PROP_SET_VISITED_COLOR,
					getTargetObject(), getCoordinateOffset(), visitedColor, correspondingColor,
					indexColor);
		} 
	}
	/**
	 * The notification informs the hi-level to set the gradient color.
	 */
	@SneakyThrows
	private void setGradientColor() {
		if (ownerKind != 'C' && ownerKind != 'F') {
			throw new Exception("in Property.onGradientColor()");
		}
		// The end color is the foreground and the start color the background of the same index.
		MgColor endColor = ClientManager.getApplTable().getForegroundColor(getValueInt());
		MgColor startColor = ClientManager.getApplTable().getBackgroundColor(getValueInt());
		RuntimeFacade.notifyLayoutObjects(GuiCommand.PROP_SET_GRADIENT_COLOR, getTargetObject(),getCoordinateOffset(),
				 endColor , startColor);
	}
	/**
	 * The notification informs the hi-level to set the wall-paper of the form. 
	 */
	@SneakyThrows
	private void setWallpaper(){
		if (ownerKind != 'F') 
			throw new Exception("in Property.onWallpaper()");		 				
		// The style comes from the owner's item 448, which must exist; the value is trimmed (a
		// null passes through), formatted, then decorated with the display context before being
		// sent.
		Property styleProp = owner.getItem(448);

	 	String value = getValue();
	 	value = CallbackHub.decorateName(CallbackHub.formatText(value != null ? value.trim() : value),getDisplayContext());
	 	
		RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_WALLPAPER,
				getTargetObject(), 0, value, styleProp.getValueInt());			
	}	
	/**
	 * The notification informs the hi-level to set the gradient style.
	 */
	@SneakyThrows
	private void setGradientStyle() {
		if (ownerKind!='C' && ownerKind!='F') throw new Exception("in Property.onGradientStyle()"); 
		int value = getValueInt();
		RuntimeFacade.notifyLayoutPair( GuiCommand.PROP_SET_GRADIENT_STYLE,getTargetObject(), getCoordinateOffset(), value);
	}
	/**
	 * The notification informs the hi-level to set the window border style property.
	 */
	@SneakyThrows
	private void setWindowType() {
		if (ownerKind != 'F')
			throw new Exception("in Property.onWindowType()");
		Form form = getParentForm();
		FormBorderStyle formBorderStyle = FormBorderStyle.FORM_BORDER_STYLE_NONE;
		// A form with a parent returns before anything is sent.
		if (form.hasParent())
			return;
		// The border type comes from item 64 and the flag from item 26: when item 26 is true and
		// the border is none, thin is used. Thin maps to fixed single, thick to sizable, with the
		// tool-window variants for TOOL windows, and other border types send NONE. For example,
		// item 26 true, item 64 none and a TOOL window gives FORM_BORDER_STYLE_FIXED_TOOL_WINDOW.
		BorderType borderType = BorderType.fromValue(owner.getItem(64).getValueInt());
		boolean noBorder = owner.getItem(26).getValueBoolean2();
		WindowType winType = form.getWindowType();
		if (noBorder)
			if (borderType == BorderType.BORDER_TYPE_NONE)
				borderType = BorderType.BORDER_TYPE_THIN;
		switch (borderType) {
		case BORDER_TYPE_NONE:
			formBorderStyle = FormBorderStyle.FORM_BORDER_STYLE_NONE;
			break;
		case BORDER_TYPE_THIN:
			formBorderStyle = winType == WindowType.TOOL ? FormBorderStyle.FORM_BORDER_STYLE_FIXED_TOOL_WINDOW
					: FormBorderStyle.FORM_BORDER_STYLE_FIXED_SINGLE;
			break;
		case BORDER_TYPE_THICK:
			formBorderStyle = winType == WindowType.TOOL ? FormBorderStyle.FORM_BORDER_STYLE_SIZABLE_TOOL_WINDOW
					: FormBorderStyle.FORM_BORDER_STYLE_SIZABLE;
			break;
		default:
			break;
		}
		RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_FORM_BORDER_STYLE,
				getTargetObject(), 0, formBorderStyle);
	}
	/** 
	   This method sets the hint color.
	*/
	private void setHintColor() {
		try {
			TableSource tableSource = TableSource.APPL_TBL;
			int indexColor = getValueInt();
			// Only indexes from 1 to one below the table's color count are sent; index 0 or an
			// out-of-range index sends nothing.
			if (indexColor > 0 && indexColor < ClientManager.getEnvTable(tableSource).getColorCount()) {
				MgColor currentColor = ClientManager.getEnvTable(tableSource).getForegroundColor(indexColor);
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_HINT_COLOR, getTargetObject(), getCoordinateOffset(), currentColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** This method applies the "key=value" style settings held in the value. */
	private void applyStyleSettings() {
		try {
			// getStyleTokens removes spaces, lowercases and splits on commas, so "Orientation =
			// Landscape, cornerRadius=8" becomes "orientation=landscape" and "cornerradius=8".
			// Tokens without '=' are skipped and text after a second '=' is ignored.
			String[] serverProps = getStyleTokens();
			for (String serverProp : serverProps)
			{
				String[] serverTokens = serverProp.split("=");
				if (serverTokens.length >= 2) 
				{
					String propType = serverTokens[0];
					String propValue = serverTokens[1];

					// The try surrounds the whole loop, so an exception while parsing or applying
					// one token is printed and the remaining tokens are not applied.
					GuiProperty prop = GuiProperty.parse(propType);
					switch (prop) {
						case ORIENTATION: {
							setOrientation(propValue);
							break;
						}
						case BORDERCOLOR: {
							setBorderColor(propValue);
							break;
						}
						case CORNERRADIUS: {
							setCornerRadius(propValue);
							break;
						}
						case BORDERWIDTH: {
							setBorderWidth(propValue);
							break;
						}
						case BORDERFOCUSCOLOR: {
							setBorderFocusColor(propValue);
							break;
						}
						case BORDERFOCUSWIDTH: {
							setBorderFocusWidth(propValue);
							break; 
						}
						case PICKER: {
							setUsePicker(propValue);
							break;
						}
						case EDITDIALOG: {
							setUseEditDialog(propValue);
							break;
						}
						default:
							break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SneakyThrows
	 private void setHorizontalAlignment() {
		if (ownerKind!='C') throw new Exception("in Property.onHorizontalAlignment()");
		ControlBase wndControl = (ControlBase)owner;
		// Nothing is sent for creatable controls; unlike setVerticalAlignment, a 0 value is sent
		// unchanged.
		if (!wndControl.isCreatable()) {
				int valueInt=getValueInt();
             	RuntimeFacade.notifyLayoutPair( GuiCommand.PROP_SET_HORIZANTAL_ALIGNMENT,
             			 getTargetObject(), getCoordinateOffset(), valueInt); 
		}
	}

	private void setControlAttributes() {		 
		// Called from fillData for control owners; copies the parsed raw value, not an evaluated
		// one, into the control according to the id.
		if (owner == null || ownerKind != 'C') {
			CallbackHub.logInfo("in Property.setControlAttributes() there is no parent or the parent is not a control");
			return;
		}
		ControlBase taskComponent = (ControlBase)owner;
		switch (propertyId) {
		case 25:{
			if(value!=null)
				taskComponent.setIndex(getValueInt()); 
			}break;
		case 43: {
			// For id 43, a positive expression index is passed on as the maximum length. Only a
			// plain value binds the control to its field.
			if (expressionIndex > 0) {
				taskComponent.setMaxLength(expressionIndex);
			} else {
				if (value != null) {
					taskComponent.setField(getValue());
				}
			}
		}
		break;
		case 46:
		case 127:
			taskComponent.setSource(value);break;
		case 82:
			taskComponent.setPictureString(value, expressionIndex);break;
		case 83:
			// Only the first character of the value is read, as a FieldType code.
			taskComponent.setDataType(FieldType.fromCode(value.charAt(0)));
			break;
		case 96: {
				if (value != null) {
					taskComponent.setButtonType(ButtonType.fromValue(getValueInt()));
				}
			break;
		}
		case 98:{
			taskComponent.setValue(getValue())  ;
		}break;
		case 247:
		case 248: {
			if (value != null) {
				// Id 247 sets the node id and 248 the parent node id; when the matching field
				// exists its type replaces this property's dataType.
				if (propertyId == 247) {
					taskComponent.setNodeId(getValue());
					if (((ControlBase) owner).getNodeIdField() != null) {
						dataType = ((ControlBase) owner).getNodeIdField().getType();
					}
				} else {
					taskComponent.setParentNodeId(getValue());
					Field parentNodeIdField = ((ControlBase) owner).getParentNodeIdField();
					if (parentNodeIdField != null) {
						dataType = parentNodeIdField.getType();
					}
				}
			}
		}
		break;
		case 391: {
			if (value != null) {
				taskComponent.setCheckStyle(CheckBoxStyle.fromValue(getValueInt()));
			}
			break;
		}
		case 401: {
			if (value != null) {
				taskComponent.setStyle(ControlKind.fromValue(getValueInt()));
			}
		}
		break;
		default:
			break;
	}
	}
	/**
	 * Sets the read-only state of a group or radio control.
	 * */
	@SneakyThrows
	private void setNavigation(boolean changed) {
		if (ownerKind != 'C')
			throw new Exception("in Property.onNavigation()");
		ControlBase wndControl = (ControlBase)owner ;
		// The current window is read up front so the focus check below can test whether the
		// control is, contains or is the parent of it.
		ControlBase current = wndControl.getForm().getGuiContext().getCurrentWindow();
		if (wndControl.isGroup() || wndControl.isRadioButton()) {
			BaseTask guiContext = getDisplayContext();
			// Ids 315 and 53 read each other: the control is made read-only when either this value
			// or the other property's value is false. For example, this true and the other false
			// gives uncheck true.
			Property dataSource = propertyId == 315 ? wndControl.getProp(53) 
					: wndControl.getProp(315); 
			boolean uncheck = !getValueBoolean2();
			if (!uncheck && dataSource != null)
				uncheck = !dataSource.getValueBoolean2();
			// Read-only is applied when uncheck is true or the task type is not 'E', and only when
			// it differs from the control's current state, so a repeated value sends nothing.
			if (uncheck || guiContext.getType() != 'E') {
				if (wndControl.isRowReadOnly() != uncheck) {
					wndControl.setRowReadOnly(uncheck);
					// Under multibyte text width with task boolean 486 set, the read-only state is
					// stored on the control but no notification is sent.
					if (TextWidth.isMultibyte() && wndControl.getTask().getBooleanProperty(486, false))
						return;

					// When id 315 has just changed to "0" and focus is on or inside this control,
					// the control is posted through dispatchItemPost and the parent window
					// reference is cleared before the read-only notification.
					if (propertyId == 315 && changed && "0".equals(value)) {
						if (current != null) { 
							if (wndControl.equals(current) || current.canContain(wndControl) || wndControl.equals(current.getParentControl(false))) {
								ControlBase prv = wndControl.getForm().getGuiContext().getParentWindow();

								if (prv != null && prv.canGetFocus(false))
									if (wndControl.equals(prv) || prv.canContain(wndControl)) {
										CallbackHub.dispatchItemPost(wndControl);
										wndControl.getForm().getGuiContext().setParentWindowRef((ControlBase) null);
										
				}}}}
	
					RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_READ_ONLY,
							getTargetObject(), getCoordinateOffset(), uncheck);
				}
			}
		}
	}
	/**
	 * Each property has a display value for every displayed row.
	 * This method resizes the display values to the number of rows.
	 */
	private void resizeDisplayValues() {
		if (ownerKind == 'F' || ownerKind == 'C') {
			// Forms use one slot; repeatable controls use the form's table item count; other
			// visible controls with an aligned id use 1 plus the node tree count. Task owners are
			// not resized.
			int displayCount = 1;
			if (ownerKind == 'C') {
				ControlBase wndControl = (ControlBase) owner;
				if (wndControl.isRepeatable()) {
					displayCount = wndControl.getForm().getTableItemsCount();
				} else {
					if (wndControl.isVisible() && isAligned(propertyId)) {
						NodeTree nodeTree = wndControl.getForm().getNodeTree();
						if (nodeTree != null) {
							displayCount = 1 + nodeTree.getCount();
						}
					}
				}
			}
			displayValues.setSize(displayCount);
		}
	}
	/**
	 * Returns true for the task and control properties whose re-evaluation is blocked while refreshing.
	 */
	private boolean applyWindowPositionFlag() {
		// Used by fillValueFromExpression, where refreshing then blocks re-evaluation, and by
		// needsUpdate; forms always get false.
		if (ownerKind == 'T') {
			switch (propertyId) {
			case 197:
			case 465:
			case 619:
			case 592:
			case 486:
			case 488:
			case 489:
			case 490:
			case 491:
			case 457:
				return true;
			default:
				break;
			}
		}
		if (ownerKind == 'C') {
			switch (propertyId) {
			case 286:
			case 71:
				return true;
			default:
				break;
			}
		}
		return false;
	}
	/**
	 * This method sets the image file name or image list of a control.
	 */
	@SneakyThrows
	private void setImageFileName() { 
		if (ownerKind != 'C')
			throw new Exception("in onImageFileName.onEnable()"); 
		ControlBase wndControl = (ControlBase) owner;
		// A control that is not visible, not a radio, not an unbound image button and not locked
		// receives the value as an image file name only when it is an image or checkbox; all other
		// controls receive it as an image list.
		if (!wndControl.isVisible()
				&& !wndControl.isRadio()
				&& !(wndControl.getBoundField() == null && wndControl.isImageButton())
				&& !wndControl.isLocked()) {
			if(wndControl.isImage()|| wndControl.isLocked()
					|| wndControl.isCheckbox())
					wndControl.setImageFileName(getValue());
		} else
		 	wndControl.setImageList(getValue());
	}
	 
	/**
	 * This method set the value to a list of image indexes
	 */ 
	@SneakyThrows
	private void setImageIdxList() { 
		if (ownerKind != 'C')
			throw new Exception("in onImageIdxList.onEnable()"); 
		if (getValue() != null) {
			// Each comma-separated token is parsed in turn and the loop stops at the first
			// failure. For example, "3,5" sends [3, 5], while "1,2,x" sends nothing.
			String[] strs = getValue().split(",");
			int[] indexes = new int[strs.length];
			Holder<Integer> oRef = new Holder<Integer>(0);
			// Convert the String argument to array of ints
			boolean ok = true;
			for (int i = 0; (i < strs.length) && ok; i++) {
				oRef.value = indexes[i];
				ok = IntParser.tryParseInt(strs[i], oRef);
				indexes[i] = oRef.value;
			}
			if (ok) { // all the string could be changed to ints
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_IMAGE_LIST_INDEXES,
						getTargetObject(), getCoordinateOffset(), indexes);
			}
		}
	}
	/**
	 * This method change the line divider for a control.
	 */
	@SneakyThrows
	private void setLineDivider() { 
		if (ownerKind != 'C')
			throw new Exception("in Property.onLineDivider()");
		RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_LINE_DIVIDER,getTargetObject(),getValueBoolean2());  
	}
	/**
	 * This method change the line style of an object. 
	 */
	@SneakyThrows
	private void setLineStyle() {
		if (ownerKind != 'C')
			throw new Exception("in Property.onLineStyle()");
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_LINE_STYLE,
				getTargetObject(), getCoordinateOffset() , getValueInt());
	}
	/**
	 * This method change the line width of an object, taken from the first character of the value.
	 */
	@SneakyThrows
	private void setLineWidth() {
		if (ownerKind != 'C')
			throw new Exception("in Property.onLineWidth()");
		String width = getValue();
		if (width != null){
			// Only the first character of the value is sent as the line width.
			char charWidth = width.charAt(0);
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_LINE_WIDTH,
					getTargetObject(), getCoordinateOffset() , charWidth );
		}
	}
	
	private void setPropertyId(int iValue) { 
		propertyId = iValue;
	}
	/**
	 *  This method set if to display lines at root.
	 */
	@SneakyThrows
	private void setLinesAtRoot() {
		if (ownerKind != 'C')
			throw new Exception("in Property.onLinesAsRoot()");
		RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_LINES_AT_ROOT,getTargetObject(),getValueBoolean2()); 
	}
	/**
	* This method display a max box with a value of true/false
	*/
	@SneakyThrows
	private void setMaxBox() {
		if (ownerKind != 'F') 
			throw new Exception("in Property.onMaxBox()");
	 	RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_SET_MAXBOX,
				getTargetObject(),getValueBoolean2());
	}
	
	/**
	 * Only form owners are notified; called from the style settings and for id 659, and failures
	 * are printed.
	 */
	private void setOrientation(String orientation) {
		try {
			if (ownerKind == 'F'){
				RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_ORIENTATION,
						owner, 0, orientation, 0);
			}
		}catch(Exception e){
			e.printStackTrace();
	}	}

	
	/**
	 * This method display a min box with a value of true/false
	 */ 
	@SneakyThrows
	private void setMinBox() {
		if (ownerKind != 'F')
			throw new Exception("in Property.onMinBox()");
		RuntimeFacade.notifyLayoutFlag(GuiCommand.PROP_SET_MINBOX,
				getTargetObject(), getValueBoolean2());
	}	
	/** 
	   This method change the minimum height of an object.
	*/	
	@SneakyThrows
	private  void setMinHeight() {
		if (ownerKind!='F' && ownerKind!='C') throw new AndroidException("in Property.onMinimumHeight()"); 
		// The form is used only for coordinate conversion; the notification goes to owner itself
		// rather than getTargetObject, so an embedded form is not redirected to its parent
		// control.
		Form contextList=(ownerKind=='F'?getParentForm():(ownerKind=='C'?((ControlBase) owner).getForm():null)); 
		int minHeight  =contextList.fromCoordinate((long)getValueInt(), false);
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_MIN_HEIGHT,
				owner, 0, minHeight);
	} 
	
	/**
	 *  This method change the minimum width of an object.
	 */
	@SneakyThrows
	private  void setMinWidth(){
		if (ownerKind!='F' && ownerKind!='C') throw new AndroidException("in Property.onMinimumWidth()"); 
		
		Form contextList=(ownerKind=='F'?getParentForm():(ownerKind=='C'?((ControlBase) owner).getForm():null)); 
		
		// Widths are converted with true, heights with false, matching setBounds.
		int minWidth  =contextList.fromCoordinate((long)getValueInt(), true);
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_MIN_WIDTH,
				owner, 0, minWidth );
	}
	
	/**
	 * This method evaluates the property's expression, if it has one, and stores the result as its value.
	 */	
	private void fillValueFromExpression() {
		boolean evaluated = false;
		Holder<Boolean> fldRetrn= new Holder<Boolean>(false);
			// Without an expression nothing happens, so a plain value set from the XML or setValue
			// is kept as is.
			if (expressionIndex > 0) {
			// refreshing is set on every evaluation and cleared only by clearRefreshing, so the
			// ids flagged by applyWindowPositionFlag evaluate once and then keep their value until
			// it is cleared.
			if (applyWindowPositionFlag() && refreshing)
				return;
			refreshing  = true;
			 
			// Id 572 and task-owned properties pass the temp-storage flag to formatItem.
			boolean  isTempStorage = (propertyId == 572 || ownerKind == 'T');
			if (propertyId == 315) {// if form refresh display is called during navigation, it causes exceptions due to 
				// nested refresh (navigation is called again during preValidation event)
				if (!navigationPending)  
					navigationPending = true;
				else 
					return;
			}
			String pictureValue;
			// Id 82 allows up to 65535 characters and is not wrapped in a try, so its evaluation
			// errors propagate; other ids allow 255 and log a failure, leaving evaluated false.
			if (propertyId == 82){			
				pictureValue = TextUtils.trimTrailing(owner.formatItem(expressionIndex, dataType,
						65535, true, FieldType.SKIP, isTempStorage, fldRetrn));
				evaluated = fldRetrn.value;
			} else {
				pictureValue = null;
				try {
					
					pictureValue = owner.formatItem(expressionIndex, dataType,
							255, true, FieldType.SKIP, isTempStorage, fldRetrn); 
					evaluated = fldRetrn.value;
					pictureValue = TextUtils.trimTrailing(pictureValue);
					navigationPending = false;
				} catch (Exception e) {
						StringBuilder logMsg = new StringBuilder
							("Exception: " + e.toString());
					if (owner instanceof ControlBase)
						logMsg.append(" Control: " + ((ControlBase)owner).getTypeName());						
					logMsg.append(" Property: " + name);
					CallbackHub.logDebug(logMsg.toString());
					navigationPending = false;
				}
			}
			// A successful result is adjusted by applyTagAttribute and stored through setValue; a
			// failed one leaves the value unchanged, except that a null value of a form or task
			// property takes the default from ValueDefaults.
			if (evaluated) {
				String alignedValue =applyTagAttribute(pictureValue) ;	
				setValue(alignedValue);   	
			} else if (value == null && ownerKind!='C') {
				setValue(ValueDefaults.getDefaultValue(
						propertyId, ownerKind, owner));
			} 
		}
	}
	
	/**
	 * Allows carriage returns in a multi line field.
	 */
	@SneakyThrows
	private void setMultilineAllowCr() {
		// Control-only, with the row from getCoordinateOffset.
		if (ownerKind != 'C') {
			throw new Exception("in Property.onMuliLineAllowCR()");
		}
		RuntimeFacade.notifyLayoutOption(
				GuiCommand.PROP_SET_MULTILINE_ALLOW_CR, getTargetObject(), getCoordinateOffset(), getValueBoolean2());
	}
	/**
	 * The method returns true if the refresh of the current property is skipped
	 */
	private boolean needsRefreshFlag() {
		// Controls, forms and tasks each have their own skip rules; any other owner kind returns
		// false.
		switch (ownerKind) { 
		case 'C': 
			return isFlagged();
		case 'F': 
			return isAutoSizeColumn();
		case 'T': 
			return isMultiLineTypeA();
		}
		return false;
	} 
	/**
	 * This method sets the multi line option of a control. 
	 */
	@SneakyThrows
	private  void setMultiline() {
		if (ownerKind != 'C')
			throw new Exception("in Property.onMultiline()");
		RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_MULTILINE,
				getTargetObject(), getCoordinateOffset(), getValueBoolean2());
	}
	/*
	 * Returns true if the control property is not refreshed on display
	 */
	private boolean isFlagged() {
		boolean resizeReady;
		// The listed ids are always skipped. Id 130 is skipped for tables and id 132 unless the
		// text width is Japanese and the owner is active.
		switch (propertyId) {
		case 25:
		case 43:
		case 46:
		case 52:
		case 54:
		case 57:
		case 58:
		case 59:
		case 83:
		case 89:
		case 96:
		case 97:
		case 98:
		case 126:
		case 127:
		case 156:
		case 183:
		case 208:
		case 216:
		case 234:
		case 241:
		case 247:
		case 248:
		case 269:
		case 286:
		case 312:
		case 313:
		case 314:
		case 317:
		case 318:
		case 395:
		case 433:
		case 443:
		case 444:
		case 445:
		case 448:
		case 461:
		case 462:
		case 472:
		case 478:
		case 482:
		case 543:
		case 544:
		case 545:
		case 572:
		case 656:
		case 657:
			resizeReady  = true;
			break;
		case 130:
			resizeReady = ((ControlBase) this.owner).isTable();
			break;		 
		case 132:
			resizeReady = !(TextWidth.isJapanese() && this.owner.isActive());
			break;
		default:
			resizeReady = false;
			break;
		}
		// For a control that is not skipped by id: a visible control skips aligned ids while its
		// data view is empty; a hidden control skips everything except 23, 24, 61, 459 and 460; a
		// control placed in a group skips 21 to 24. For example, a hidden control refreshes 61 but
		// skips 50.
		if (!resizeReady) {
			ControlBase control = (ControlBase) this.owner;
			if (control.isVisible()) {
				if (control.getTask().getDataView().isEmpty() && isAligned(propertyId))
					return true;
			} else {
				if (control.isHidden()) {
					switch (propertyId) {
					case 23:
					case 24:
					case 61:
					case 459:
					case 460:
						return false;
					default:
						return true;
					}
				}
				if (control.isPlacedInGroup()) {
					switch (propertyId) {
					case 21:
					case 22:
					case 23:
					case 24:
						return true;
					default:
						break;
					}
				}
			}
		}
		return resizeReady  ;
	}
	
	/**
	 * This method applied to disable vertical scrolling in a multi line field.
	 */
	@SneakyThrows
	private  void setMultilineVerticalScroll() {
		if (ownerKind!='C') throw new Exception("in Property.onMultilineVerticalScroll()");
		RuntimeFacade.notifyLayoutOption(
				GuiCommand.PROP_SET_MULTILINE_VERTICAL_SCROLL, getTargetObject(), 0, getValueBoolean2());	
	}
	/**
	  The method returns true if the form property is not refreshed on display.
	*/
	private boolean isAutoSizeColumn() {
		// Ids 27, 28, 29, 275, 358 and 441 are skipped while the form is inactive.
		boolean autoResizeColumn=false;
 		switch (propertyId) {
		case 27:
		case 28:
		case 29:
		case 275:
		case 358:
		case 441:
			if(!this.owner.isActive()) autoResizeColumn = true; break;
		default:
			break;
		}

		// These ids are skipped for forms whatever their state.
		switch (propertyId) {
		case 3:
		case 26:
		case 33:
		case 34:
		case 35:
		case 54:
		case 64:
		case 318:
		case 360:
		case 396:
		case 448:
			autoResizeColumn=true;break;
		default:
			break;
		}
		// Only checked when nothing above skipped the id; it may also store the evaluated value in
		// slot 0.
		if (!autoResizeColumn)
			autoResizeColumn=applyWindowPosition();
		// For an embedded form, the listed ids and 660 to 662 are refreshed and everything else is
		// skipped. Ids 23 and 24 are refreshed only when the parent control's 313 mode is
		// AUTO_FIT_AS_CALLED_FORM; 21 and 22 are always skipped.
		if (!autoResizeColumn && ((Form)owner).hasParent()) {
			switch (propertyId) {
			case 42:
			case 50:
			case 51:
			case 284:
			case 408:
			case 442:
			case 459:
			case 460:
			case 480:
			case 481:
			case 573:
			case 683:
 				return false;
			case 21:
			case 22:
			case 23:
			case 24:
				AutoFitMode opr = AutoFitMode.fromValue(((Form)owner).getParentControl().getProp(313).getValueInt());
				if (opr == AutoFitMode.AUTO_FIT_AS_CALLED_FORM && propertyId != 21 && propertyId != 22)
					return false;
    			break; 
			case 660: 
			case 661:  
			case 662:
 				return false;
			default:
				break;
			}
			return true;
		}
		return autoResizeColumn;
	}
	/**
	 * This method apply to Multi line field to show the value in multiple lines.
	 */
	@SneakyThrows
	private  void setMultilineWordwrapScroll() {
		if (ownerKind != 'C') {
			throw new Exception(
					"in Property.onMultilineWordWrapScroll()");
		}
		RuntimeFacade.notifyLayoutPair(
				GuiCommand.PROP_SET_MULTILINE_WORDWRAP_SCROLL,
				getTargetObject(), 0, getValueInt());
	}
	/**
	 * The method returns true if the task property is not refreshed on display.
	 */
	private boolean isMultiLineTypeA() {
		// For task owners refreshDisplay sends nothing anyway; a true result here only makes it
		// return before the "wasn't handled" log, and makes ensureDisplaySize leave the slots
		// unsized.
		switch (propertyId) {
		case 197:
		case 198:
		case 199:
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
		case 233:
		case 456:
		case 465:
		case 488:
		case 489:
		case 490:
		case 491:
		case 496:
		case 592:
		case 604:
		case 619:
 		case 634:
 		case 635:
 		case 636:
 		case 637:
 		case 638:
 		case 639:
 		case 640:
 		case 645:
 		case 653:
			return true;
		default:
			return false;
		}
	}
	/**
	 * This method sets the parked collapsed image index.
	 */
	@SneakyThrows
	private  void setParkedCollapsedImageIdx() {
		if (ownerKind != 'C') {
			throw new Exception("in Property.onParkedCollapsedImageIdx() the control isn't MgControl");
		}
		RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_PARKED_COLLAPSED_IMAGEIDX, getTargetObject(),
				getCoordinateOffset(), getValueInt());
	}
	
	/**
	 * This method return the form of the owner.
	 */
	private Form getParentForm() {
		// Returns null for task owners, so callers that dereference the result need a form or
		// control owner.
		switch (ownerKind) {
			case 'F':
				return (Form) owner;
			case 'C':
				return ((ControlBase) owner).getForm();
		}
		return null;
	}
	
	/**
	 * This method sets the parked image index.
	 */
	@SneakyThrows
	private  void setParkedImageIdx() { 
		if (ownerKind!='C') throw new Exception("in Property.onParkedImageIdx() the control isn't MgControl");		 
		RuntimeFacade.notifyLayoutPair(
				GuiCommand.PROP_SET_PARKED_IMAGEIDX , getTargetObject() ,getCoordinateOffset() , getValueInt());				
	}
	/**
	 * The method returns the row of the control the property applies to. 
	 */
	private int getCoordinateOffset() {
		// Non-control owners use row 0. A visible control with an aligned id asks
		// getCurrentRow(true), any other control getCurrentRow(false).
		int retCode = 0;
		if (ownerKind != 'C')
			return retCode;
		ControlBase wndControl = (ControlBase) owner;
		if (wndControl.isVisible())
			retCode = isAligned(propertyId) ? 1 : 0;
		retCode = wndControl.getCurrentRow(retCode != 0);
		return retCode;
	}
	/**
	 * This method display the password Edit.
	 */ 
	@SneakyThrows
	private  void setPassword() {
		if (ownerKind!='C') throw new Exception("in Property.onPassword()");			 
		RuntimeFacade.notifyLayoutOption(
				GuiCommand.PROP_SET_PASSWORD_EDIT,getTargetObject(),getCoordinateOffset(),
					getValueBoolean2());			 
	}
	/**
	 * This method get the form or control which the notifications are sent for. 
	 */
	private Object getTargetObject() {
		
		// A form embedded in a parent control is redirected to that parent control; controls and
		// tasks are returned unchanged.
		ControlContext target =  owner;	
		if (ownerKind=='F') {
			Form form = (Form) target;
			if (form.hasParent())
				target =  form.getParentControl();
		} 
		return target;
	}
	/**  This method sends the placement rectangle of the object.
	 */
	private void setPlacement(){
		// Uses the stored value without evaluating the expression; a null value sends nothing. The
		// notification goes to owner, not getTargetObject.
		Bounds enclRect = getPlacementValue(); 
		if(enclRect!=null){
			RuntimeFacade.notifyLayoutExtended(
    			GuiCommand.PROP_SET_PLACEMENT ,owner, getCoordinateOffset(),  
    			enclRect.x,enclRect.y,enclRect.width, enclRect.height,false,false);
		}
	}	
	/**
	 * Returns true if the display context has no value for this property yet.
	 */
	private boolean needsUpdate() {
		// True for the ids flagged by applyWindowPositionFlag when the display context lacks a
		// menu item with this id; applyAttributes then sets refreshing, which blocks evaluation of
		// the expression until clearRefreshing.
		if (applyWindowPositionFlag()) {
			BaseTask guiContext = getDisplayContext(); 
			if (guiContext != null) {
				return !guiContext.hasMenuItem(propertyId);
			} 
		}
		return false;
	} 
	/**
	 * This method changes the appearance of a radio button.
	 */
	@SneakyThrows
	private  void setRadioButtonAppearance() {
		Boolean notifyObject = true;
		// Radio controls are notified; every other owner reaches the throw.
		if (ownerKind == 'C'  && ((ControlBase)owner).getCtrlType() == ControlType.CTRL_TYPE_RADIO) {
				notifyObject = false;
				RuntimeFacade.notifyLayoutPair( GuiCommand.PROP_SET_RADIO_BUTTON_APPEARANCE, 
						getTargetObject(),getCoordinateOffset() , getValueInt());
		} if(notifyObject)
			throw new Exception("in Property.onRadioButtonAppearance()");
	}  
	public void fillData(ControlContext _owner, char parentType) {
		// The style parser is shared; this method reads from its current position and leaves it
		// after the property's content for the next reader.
		XmlParser parser = ClientManager.getStyleProvider();
		int propertyEndIdx = parser.getXml().indexOf(">", parser.getPosition());
		// The owner and kind are only taken on the first call, while owner is still null.
		if(owner == null && _owner != null) {
			owner = _owner;
			ownerKind = parentType;
		}
		// When no '>' follows the current position the tag is not parsed and the parser is not
		// moved; only a log entry is written.
		if(propertyEndIdx != -1 && propertyEndIdx < parser.getXml().length() ) {
			// Skips past the "prop" text of the tag so the remaining text up to '>' holds only
			// attributes, which applyAttributes reads as name/value pairs.
			parser.skip(parser.readText(propertyEndIdx).indexOf("prop") + 4);
			applyAttributes(XmlParser.splitTokensDefault(parser.readText(propertyEndIdx),"\"")); 
			parser.setPosition(propertyEndIdx + 1); // go to the next character after '>'
			// The task definition and pending lookup values are handled after the attributes, so
			// ctl_idx and programIsn can be applied to the parsed lookup result.
			readTaskDefinition(parser);
			applyPendingLookup();
			if (ownerKind == 'C') {
				setControlAttributes();
			}else if(ownerKind == 'F') {
				// Forms get their single display slot here; controls are sized lazily by
				// refreshDisplay.
				displayValues.setSize(1);
			}
		}else {
			CallbackHub.logInfo("in Property.FillData() out of string bounds");
		} 
	}

	/**
	 * Sets the property's value. Numeric values are formatted with the property's picture.
	 */
	@SneakyThrows
	public void setValue(String value) {
		// The owner index is passed to the formatter for numeric values.
		int index=owner.getIndex();
		// Ids 43, 247 and 248 ignore setValue, including expression results; their values reach
		// the control only through setControlAttributes.
		switch ( propertyId ){
		case 43:
		case 247:
		case 248:
			return;
		default:
			break;
		}
		/**
		 * If this is the first time the value is set, determine the field's type for
		 * correct formatting.
		 */
		if (dataType.ordinal() == 0)
			fillDataType();

		// A zero-ordinal type is resolved by fillDataType before this switch, so the first
		// setValue on a property works out its type.
		switch ( dataType ) {
		case NUMERIC: {
			/**
			 * If received value is null it is initialized to a default value.
			 */
			value = (value == null) ? "FF00000000000000000000000000000000000000" : value; 
			// Numeric values are formatted with the property's picture and trimmed; a null value
			// is first replaced by the fixed default string.
			this.value = ValueFormatter.getInstance().formatText(value, "", picture,index,
					false).trim();
			break;
		}
		case ALPHA:
			case BLOB:
			case BLOB_VECTOR:
			case BOOLEAN:
			case UNICODE:	{
			this.value = value;
							
			break;
		}
		// Types other than numeric and the listed text types, such as NONE for id 97, throw.
		default: {
			throw new Exception(
				"in Property.setValue() illegal data type: " +dataType );
		}
		}
	}
	
	
	/**
	* Returns the context which the property relates to: the form's task for Form properties,
	* the control's task for Control properties and the task itself for Task properties.
	*/
	public BaseTask getDisplayContext() {
		// Returns null for any other owner kind.
		return ownerKind == 'F' ? ((Form)owner).getGuiContext()
								: ownerKind == 'C' ? ((ControlBase)owner).getTask()
										           : ownerKind == 'T' ? (BaseTask)owner 
												                      : null;
	}
	
	public int getExpressionIndex() {
		return expressionIndex;
	}

	public int getPropertyId() {
		return propertyId;
	}
	
	public String getOriginalValue() {
		return originalValue;
	}
	
	public TaskId getLookupResult() {
		return lookupResult;
	}
	
	
    /**
	 * property value  
	 *  @return property' string value
	 */
	 
	public String getValue() {
		// Evaluates the expression on every call, so each getter call can run formatItem again.
		fillValueFromExpression();
		return value;
	}
	
	public boolean getValueBoolean2() {
		// A non-boolean property logs and returns false without evaluating its expression.
		if (dataType == FieldType.BOOLEAN) {
			getValue();
			return ValueFormatter.isTrueFlag(value);
	 		}else {
 			CallbackHub.logInfo(String.format("Property.getValueBoolean() was called " +
 					 "for non boolean type property: {%d}", propertyId));
 			return false;
		}}
	/**
	 * property's int value  
	 */
	public int getValueInt() { 
		fillValueFromExpression();
		String value = this.value;
		// A null value gives 0; a value that Integer.parseInt cannot read throws
		// NumberFormatException.
		return value != null ? Integer.parseInt(value) : 0;
	}	
	
	public boolean hasExpression() {
		return (expressionIndex > 0);
	}

	public void clearRefreshing() {
		// Releases the evaluation block set by fillValueFromExpression and by applyAttributes
		// through needsUpdate.
		refreshing = false;
	}
	
	public void saveOriginalValue() {
		// Used by the value constructor so the original matches the formatted stored value.
		originalValue = value;
	} 

	/**
	 * Sets the visible state of a control.
	 */
	private void setVisibleProperty(boolean changed) {
		if (ownerKind == 'C') {
			ControlBase wndControl = (ControlBase) owner;
			ControlBase current = wndControl.getForm().getGuiContext().getCurrentWindow();
			try {
				// The raw stored value is tested for "0", so this runs after refreshDisplay has
				// evaluated it. When focus is on or inside the control, the control is posted and
				// the parent window reference cleared before visibility is sent.
				if (value != null && value.equals("0") && changed && current != null
						&& (wndControl.equals(current) || current.canContain(wndControl)
								|| wndControl.equals(current.getParentControl(false)))) {
					ControlBase prv = wndControl.getForm().getGuiContext().getParentWindow();
					if (prv != null && prv.canGetFocus(false) && (wndControl.equals(prv) || prv.canContain(wndControl))) {
						CallbackHub.dispatchItemPost(wndControl);
						wndControl.getForm().getGuiContext().setParentWindowRef((ControlBase) null);
					}
				}
				// Visibility is sent through the control's refreshProperty for id 61, not through
				// a direct notification; failures are printed.
				wndControl.refreshProperty(61, GuiCommand.PROP_SET_VISIBLE, getValueBoolean2(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setBounds(int propId) {
		Form form = getParentForm();
		ControlBase control;
		if (ownerKind == 'C')
			control = (ControlBase) owner;
		else
			control = null;
		// Auto-fit is only used for an embedded form whose parent control has mode
		// AUTO_FIT_AS_CALLED_FORM in 313 and true in 452.
		boolean autoFit;
		if (ownerKind == 'F' && form.hasParent()) {
			AutoFitMode autoFitMode = AutoFitMode.fromValue(form.getParentControl().getProp(313).getValueInt());
			boolean border = form.getParentControl().getProp(452).getValueBoolean2();
			autoFit = autoFitMode == AutoFitMode.AUTO_FIT_AS_CALLED_FORM && border;
		} else
			autoFit = false;
		// -999999 leaves the coordinate unchanged
		int left = -999999;
		int top = -999999;
		int width = -999999;
		int height = -999999;
		switch (propId) {
		case 21:
			// Each call sets exactly one of the four coordinates and leaves the others at -999999.
			// A contained control without expression is placed relative to its container: value
			// 120 with container original 100 gives fromCoordinate(120) minus fromCoordinate(100).
			if (ownerKind == 'C' && control.hasContainer() && expressionIndex == 0) {
				int parentLeft = form.fromCoordinate((long) Integer.parseInt(((ControlBase) control.getTarget()).getProp(21).getOriginalValue()), true);
				left = form.fromCoordinate((long) getValueInt(), true) - parentLeft;
			} else
				left = form.fromCoordinate((long) getValueInt(), true);
			break;
		case 22:
			if (ownerKind == 'C' && control.hasContainer() && expressionIndex == 0) {
				ControlBase parent = (ControlBase) control.getTarget();
				int parentTop = form.fromCoordinate((long) Integer.parseInt(parent.getProp(22).getOriginalValue()), false);
				int relativeTop = form.fromCoordinate((long) getValueInt(), false) - parentTop;
				// Inside a tab container the top is further reduced by fromCoordinate(12, false).
				top = parent.getCtrlType() == ControlType.CTRL_TYPE_TAB ? relativeTop - form.fromCoordinate(12L, false) : relativeTop;
			} else
				top = form.fromCoordinate((long) getValueInt(), false);
			break;
		case 23:
			// Column widths come from the form's column width for the layer; line widths subtract
			// the container's current id 21 value, not its original value.
			if (control != null && control.getCtrlType() == ControlType.CTRL_TYPE_COLUMN) {
				width = control.getForm().computeColumnWidth(control.getLayer());
			} else if (ownerKind == 'C' && control.isLine()) {
				int lineWidth = form.fromCoordinate((long) getValueInt(), true);
				width = control.hasContainer() && expressionIndex == 0
						? lineWidth - form.fromCoordinate((long) ((ControlBase) control.getTarget()).getProp(21).getValueInt(), true)
						: lineWidth;
			} else
				width = computeWidth(this.owner, false);
			break;
		case 24:
			// Line heights subtract the container's current id 22 value and, inside a tab,
			// fromCoordinate(12, false); other controls use computeHeight.
			if (ownerKind == 'C' && control.isLine()) {
				height = form.fromCoordinate((long) getValueInt(), false);
				if (control.hasContainer() && expressionIndex == 0) {
					ControlBase parent = (ControlBase) control.getTarget();
					height -= form.fromCoordinate((long) parent.getProp(22).getValueInt(), false);
					if (parent.getCtrlType() == ControlType.CTRL_TYPE_TAB)
						height -= form.fromCoordinate(12L, false);
				}
			} else
				height = computeHeight(this.owner, false);
			break;
		default:
			CommonUtils.assertTrue(false);
			break;
		}
		if (control != null)
			control.getTarget();
		// The last argument is true while the owner is inactive.
		RuntimeFacade.notifyLayoutExtended(GuiCommand.PROP_SET_BOUNDS, getTargetObject(), getCoordinateOffset(),
				left, top, width, height, autoFit, !this.owner.isActive());
	}

	private void setBorderFocusWidth(String width) {
		try {
			int parseInt = Integer.parseInt(width);
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_BORDER_FOCUS_WIDTH, getTargetObject(), getCoordinateOffset(), parseInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SneakyThrows
	private void setDisplayList(int line) {
		if (ownerKind != 'C')
			throw new Exception("in Property.onDisplayList()");
		ControlBase control = (ControlBase) owner;
		BaseTask task = getDisplayContext();
		// Integer.MIN_VALUE stands for the control's current row.
		if (line == Integer.MIN_VALUE)
			line = control.getCurrentRow(false);
		// Options are refreshed for choice, radio and locked controls when the control is not a
		// table child, the row is valid, or the current record is modified; with an expression,
		// the control's refresh-required flag is cleared afterwards.
		if ((control.isChoice() || control.isRadio() || control.isLocked())
				&& (!control.isTableChild() || control.isRowValid(line) || task.getDataView().getCurrentRecord() != null
						&& ((Record) task.getDataView().getCurrentRecord()).isModified())) {
			control.refreshOptions(line, true);
			if (expressionIndex > 0)
				control.setRefreshRequired(false);
		}
	}

	private void setKeyboardSuggestions(String suggestions) {
		// Called for id 675 with "N", "Y" or an empty string from toText.
		RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS, getTargetObject(), getCoordinateOffset(), suggestions);
	}

	private void setUsePicker(String picker) {
		try {
			int parseInt = Integer.parseInt(picker);
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_USE_PICKER, getTargetObject(), getCoordinateOffset(), parseInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setReturnKey(String returnKey) {
		RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_RETURN_KEY, getTargetObject(), getCoordinateOffset(), returnKey);
	}

	public Bounds getPlacementValue() {
		// Reads the stored value without evaluating the expression; a null value gives null.
		String value = this.value;
		if (value == null)
			return null;
		return ValueFormatter.parsePlacement(value);
	}

	@SneakyThrows
	private void setLabel(int line) {
		if (ownerKind != 'C')
			throw new AndroidException("in Property.onLabel()");
		ControlBase control = (ControlBase) owner;
		BaseTask task = getDisplayContext();
		if (line == Integer.MIN_VALUE)
			line = control.getCurrentRow(false);
		// Checkboxes get the text; choice, tab and radio controls get the value as their source,
		// the slot reset and options refreshed, with the modified-record path requiring a property
		// 303.
		if (control.getCtrlType() == ControlType.CTRL_TYPE_CHECKBOX) {
			setText(line);
		} else if ((control.isChoice() || control.getCtrlType() == ControlType.CTRL_TYPE_TAB
				|| control.getCtrlType() == ControlType.CTRL_TYPE_RADIO)
				&& (!control.isTableChild() || control.isRowValid(line) || control.getProp(303) != null
						&& task.getDataView().getCurrentRecord() != null
						&& ((Record) task.getDataView().getCurrentRecord()).isModified())) {
			control.setSource(getValue());
			control.resetSlot(line);
			if (!control.isChoice() && control.getCtrlType() != ControlType.CTRL_TYPE_TAB
					&& control.getCtrlType() != ControlType.CTRL_TYPE_RADIO)
				throw new AndroidException("Property.onLabel(), not support control");
			control.refreshOptions(line, true);
			if (expressionIndex > 0)
				control.setRefreshRequired(false);
		}
	}

	@SneakyThrows
	private void setVisibleLayerList(int line) {
		if (ownerKind != 'C')
			throw new Exception("in Property.onVisibleLayerList()");
		ControlBase control = (ControlBase) owner;
		// Integer.MIN_VALUE stands for the control's current row.
		control.refreshOptions(line == Integer.MIN_VALUE ? control.getCurrentRow(false) : line, true);
	}

	private void setKeyboard(String keyboard) {
		RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_KEYBOARD, getTargetObject(), getCoordinateOffset(), keyboard);
	}

	/**
	 * convert the given value into a one character code.
	 */
	public String toCharCode(String command){
		// The first character is uppercased: Q becomes E, F becomes O, O becomes N, and any other
		// character is returned as is. For example, "quit" gives "E" and "x" gives "X"; a null or
		// empty command gives a single space.
		char result='O';
		if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(command)){
			char ch=command.charAt(0);
			ch=Character.toUpperCase(ch);
			ch = Character.toUpperCase(ch);
            switch (ch){
                case 'Q':
                    return Character.toString('E');
                case 'F':
                    return Character.toString('O');
                 
                case 'O':
                    return Character.toString('N'); 
                default:
                	return Character.toString(ch); 
            }
		}else result =' ';
		
		return Character.toString(result);
	}

	private void setEditDialog(int line) {
		// Called with row 0 for id 139 and with the refresh row for id 19.
		setText(line);
	}

	private void setUseEditDialog(String editDialog) {
		try {
			int parseInt = Integer.parseInt(editDialog);
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_USE_EDITDIALOG, getTargetObject(), getCoordinateOffset(), parseInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setTitleColor(String color) {
		try {
			TableSource tableSource = TableSource.APPL_TBL;
			int parseInt = Integer.parseInt(color);
			// Color 0 sends nothing; a non-numeric color is printed by the catch.
			if (parseInt != 0) {
				MgColor background = ClientManager.getEnvTable(tableSource).getBackgroundColor(parseInt);
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_TITLE_COLOR_BGCOLOR, getTargetObject(), getCoordinateOffset(), background);
				MgColor foreground = ClientManager.getEnvTable(tableSource).getForegroundColor(parseInt);
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_TITLE_COLOR_FGCOLOR, getTargetObject(), getCoordinateOffset(), foreground);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setHint(String hint) {
		try {
			// The text sent is this property's evaluated value through formatText; a target that
			// is not a control fails the cast, which is caught and printed.
			ControlBase control = (ControlBase) getTargetObject();
			String text = CallbackHub.formatText(getValue());
			RuntimeFacade.notifyLayoutText(GuiCommand.PROP_HINT, getTargetObject(), getCoordinateOffset(), text, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setBorderWidth(String width) {
		try {
			int parseInt = Integer.parseInt(width);
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_BORDER_WIDTH, getTargetObject(), getCoordinateOffset(), parseInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set Enable/Disable property for control's
	 */
	@SneakyThrows
	private void setEnable(boolean changed) { 
		if (ownerKind != 'C')
			throw new Exception("in Property.onEnable()");	
		ControlBase wndControl = (ControlBase)owner ;
		// Read before the value test so the focus check can compare against the current window.
		ControlBase current  = wndControl.getForm().getGuiContext().getCurrentWindow();
		// When the value has just changed to "0" and focus is on or inside the control, the
		// control is posted and the parent window reference cleared before the enable state is
		// sent through refreshProperty for id 62.
		if(value!=null && (value.equals("0")) && changed){
			if(current !=null)  
				if(wndControl.equals(current) ||   current.canContain(wndControl)
						|| wndControl.equals(current.getParentControl(false))){ 
					
				ControlBase prv  = wndControl.getForm().getGuiContext().getParentWindow();
				if(prv !=null && prv.canGetFocus(false)){
					 if(( wndControl.equals(prv)  ||   prv.canContain(wndControl))){
						CallbackHub.dispatchItemPost(wndControl);
						wndControl.getForm().getGuiContext().setParentWindowRef((ControlBase) null);
						
					}
				}
			}
		}  
		wndControl.refreshProperty( 62, 
				GuiCommand.PROP_SET_ENABLE,getValueBoolean2(),true);
	}

	private static int computeWidth(ControlContext context, boolean original) {
		Form form = context.getControl();
		ControlBase control;
		if (context instanceof ControlBase)
			control = (ControlBase) context;
		else
			control = null;
		Property widthProp = context.getItem(23);
		Property leftProp = context.getItem(21);
		int left = 0;
		int width;
		// A table without a width expression takes its width from id 241; in original mode a
		// missing original gives 0.
		if (control != null && control.getCtrlType() == ControlType.CTRL_TYPE_TABLE && !widthProp.hasExpression()) {
			if (!original) {
				width = control.getProp(241).getValueInt();
			} else {
				Property tableWidthProp = context.getItem(241);
				if (tableWidthProp != null && tableWidthProp.getOriginalValue() != null)
					width = Integer.parseInt(context.getItem(241).getOriginalValue());
				else
					width = 0;
			}
		} else if (!original) {
			width = widthProp.getValueInt();
		} else if (widthProp != null && widthProp.getOriginalValue() != null) {
			width = Integer.parseInt(widthProp.getOriginalValue());
		} else {
			width = 0;
		}
		// Original mode parses the unevaluated values; a missing left original leaves left at 0.
		if (original) {
			if (leftProp != null && leftProp.getOriginalValue() != null)
				left = Integer.parseInt(leftProp.getOriginalValue());
		} else {
			left = leftProp.getValueInt();
		}
		// Lines convert the width alone; other controls convert the right edge and the left edge
		// and subtract, so left 10 and width 25 give fromCoordinate(35) minus fromCoordinate(10).
		return control != null && control.getCtrlType() == ControlType.CTRL_TYPE_LINE ? form.fromCoordinate((long) width, true)
				: form.fromCoordinate((long) (width + left), true) - form.fromCoordinate((long) left, true);
	}

	private void setBorderColor(String color) {
		try {
			TableSource tableSource = TableSource.APPL_TBL;
			int parseInt = Integer.parseInt(color);
			if (parseInt != 0) {
				MgColor borderColor = ClientManager.getEnvTable(tableSource).getForegroundColor(parseInt);
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_BORDER_COLOR, getTargetObject(), getCoordinateOffset(), borderColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readTaskDefinition(XmlParser parser) {
		// Only a taskDefinitionId element is read; after parsing it the parser jumps 5 characters
		// past the next "prop>", the closing tag.
		if (parser.readTagName().equals("taskDefinitionId")) {
			parseTaskDefinition(parser.readElementContent());
			parser.setPosition(parser.getXml().indexOf("prop>", parser.getPosition()) + 5);
		}
	}

	private void applyPendingLookup() {
		// The pending values are cleared whether or not a lookup result exists.
		if (getLookupResult() != null) {
			if (pendingCtlIdx != null)
				getLookupResult().setCtlIndex(pendingCtlIdx);
			if (pendingProgramIsn != null)
				getLookupResult().setProgramIsn(pendingProgramIsn);
		}
		pendingCtlIdx = null;
		pendingProgramIsn = null;
	}

	private void applyAttributes(ArrayList<String> attributes) {
		// Attributes arrive as alternating name and value entries.
		for (int i = 0; i < attributes.size(); i += 2) {
			String attribute = attributes.get(i);
			String valueStr = attributes.get(i + 1);
			if (attribute.equals("id")) {
				// fillDataType runs as soon as the id is known, so the owner must already be set.
				setPropertyId(XmlParser.parseIntTrimmed(valueStr));
				fillDataType();
			} else if (attribute.equals("studioValue")) {
				studioValue = XmlParser.unescape(valueStr);
			} else if (attribute.equals("val")) {
				value = XmlParser.unescape(valueStr);
				// Id 358 always stores the MODAL window type value, whatever the XML holds; the
				// original value is then set to the same text.
				if (propertyId == 358) {
					value = Integer.toString(WindowType.MODAL.getValue());
				}
				originalValue = value;
			} else if (attribute.equals("exp")) {
				// An expression on id 56 re-runs fillDataType, which then picks UNICODE instead of
				// NUMERIC.
				if ((expressionIndex = XmlParser.parseIntTrimmed(valueStr)) > 0 && propertyId == 56) {
					fillDataType();
				}
			} else if (attribute.equals("isGeneric")) {
				isGeneric = XmlParser.toBoolean(valueStr);
			} else if (attribute.equals("name")) {
				if (isGeneric) {
					name = valueStr;
				}
			} else if (attribute.equals("dataType")) {
				if (isGeneric) {
					dataType = FieldType.fromCode(valueStr.charAt(0));
				}
			} else if (attribute.equals("hashCode")) {
				if (isGeneric) {
					XmlParser.parseIntTrimmed(valueStr);
				}
			} else if (attribute.equals("picture")) {
				// The picture uses the dataType at this point, so a dataType attribute must come
				// earlier to take effect.
				if (isGeneric) {
					int index = owner.getIndex();
					picture = new Picture(valueStr, dataType, index);
				}
			} else if (attribute.equals("ctl_idx")) {
				// Kept until the task definition has been read, then applied to the lookup result.
				pendingCtlIdx = XmlParser.parseIntTrimmed(valueStr);
			} else if (attribute.equals("programIsn")) {
				pendingProgramIsn = XmlParser.parseIntTrimmed(valueStr);
			} else {
				CallbackHub.logInfo(String.format("There is no such tag in Property class. Insert case to Property.initElements for {%s}",
						attribute));
			}
			// Checked after each attribute; once needsUpdate is true the expression stays blocked
			// until clearRefreshing.
			if (needsUpdate()) {
				refreshing = true;
			}
		}
	}

	private void setTitleBarColor(String color) {
		try {
			TableSource tableSource = TableSource.APPL_TBL;
			int parseInt = Integer.parseInt(color);
			// Color 0 sends nothing; background is sent before foreground.
			if (parseInt != 0) {
				MgColor background = ClientManager.getEnvTable(tableSource).getBackgroundColor(parseInt);
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_TITLE_BAR_COLOR_BACKGROUND, getTargetObject(), getCoordinateOffset(), background);
				MgColor foreground = ClientManager.getEnvTable(tableSource).getForegroundColor(parseInt);
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_TITLE_BAR_COLOR_FOREGROUND, getTargetObject(), getCoordinateOffset(), foreground);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String[] getStyleTokens() {
		// The property's value is evaluated and formatted, then spaces removed, lowercased and
		// split on commas.
		return CallbackHub.formatText(getValue()).replace(" ", "").toLowerCase().split(",");
	}

	private void setText(int line) {
		try {
			String text = CallbackHub.formatText(getValue());
			// An empty form text is sent as a single space; the notification goes to owner rather
			// than getTargetObject.
			String displayText = ownerKind == 'F' && text.equals("") ? " " : text;
			RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_TEXT, owner, line, displayText, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setAccessibilityText(String text) {
		try {
			ControlBase control = (ControlBase) getTargetObject();
			// Like setHint, the text sent is this property's evaluated and formatted value; a cast
			// failure is caught and printed.
			String translated = CallbackHub.formatText(getValue());
			RuntimeFacade.notifyLayoutText(GuiCommand.PROP_ACCESSIBILITY_TEXT, getTargetObject(), getCoordinateOffset(), translated, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCornerRadius(String radius) {
		try {
			int parseInt = Integer.parseInt(radius);
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SET_CORNER_RADIUS, getTargetObject(), getCoordinateOffset(), parseInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts an evaluated expression result to the form stored for this property.
	 */
	private String applyTagAttribute(String evaluated) {
		// Id 82 turns null into an empty string, 197 becomes a one-character code, and dimension
		// ids are scaled into pixel values.
		switch (propertyId) {
		case 82:
			if (evaluated == null)
				evaluated = "";
			break;
		case 197:
			evaluated = toCharCode(evaluated);
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 418:
		case 419:
			evaluated = scaleDimension(evaluated);
			break;
		default:
			break;
		}
		return evaluated;
	}

	private void setSwipeRefresh(String swipeRefresh) {
		try {
			int parseInt = Integer.parseInt(swipeRefresh);
			RuntimeFacade.notifyLayoutPair(GuiCommand.PROP_SWIPE_REFRESH, getTargetObject(), getCoordinateOffset(), parseInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Property(int id, ControlContext owner, char ownerKind) {
		// Owner and kind are assigned before fillDataType, which calls owner.getIndex.
		this();
		setPropertyId(id);
		this.owner = owner;
		this.ownerKind = ownerKind;
		fillDataType();
	}

	public Property(int id, ControlContext owner, char ownerKind, String value) {
		this(id, owner, ownerKind);
		// The value goes through setValue, so numeric values are formatted before being saved as
		// the original.
		setValue(value);
		saveOriginalValue();
	}

	/** Refreshes the task's property of the given id, when the task has it. */
	public static void refresh(BaseTask task, int propId) {
		// A task without the property is skipped.
		Property prop = task.getItem(propId);
		if (prop != null)
			prop.refreshDisplay(true);
	}

	public void refreshDisplay(boolean forceRefresh) {
		refreshDisplay(forceRefresh, Integer.MIN_VALUE);
	}

	public int getStoredValueInt() {
		// Reads the stored value without evaluation; a null or non-numeric value throws.
		return Integer.parseInt(value);
	}

	/**
	 * Drops the value last shown for a row that was removed, so the rows after it move up.
	 */
	public void clearRow(int row) {
		// Rows beyond the list are ignored.
		if (row < displayValues.size())
			displayValues.remove(row);
	}

	public void ensureDisplaySize(int size) {
		// Properties skipped by needsRefreshFlag keep their current slot count.
		if (!needsRefreshFlag()) {
			displayValues.setSize(size);
		}
	}

	@SneakyThrows
	void parseTaskDefinition(String xml) {
		TaskIdParser.TaskIdListener listener = new TaskIdParser.TaskIdListener() {
			@Override
			public void onTaskId(TaskId taskId) {
				Property.this.setLookupResult(taskId);
			}
		};
		// The XML is parsed as UTF-8 bytes; each TaskId reported replaces lookupResult, so the
		// last one reported is kept.
		new TaskIdParser(listener).parse(xml.getBytes(Xml.Encoding.UTF_8.toString()));
	}

	public void setLookupResult(TaskId lookupResult) {
		this.lookupResult = lookupResult;
	}
	 
	public void refreshAllValues(boolean forceRefresh) {
		if (ownerKind == 'C') {
			ControlBase wndControl = (ControlBase) owner;
			if (wndControl.isRepeatable()) {
				int rows = wndControl.getForm().getTableItemsCount();
				// The loop runs from 0 to rows inclusive, so 3 table items refresh rows 0, 1, 2
				// and 3; forms and tasks are not refreshed here.
				for (int i = 0; i <= rows; i++)
					refreshDisplay(forceRefresh, i);
			} else {
				refreshDisplay(forceRefresh);
			}
		}
	}

	private static int computeHeight(ControlContext context, boolean original) {
		Form form = context.getControl();
		Property heightProp = context.getItem(24);
		Property topProp = context.getItem(22);
		int height;
		// Original mode parses the unevaluated height, and a missing original gives 0.
		if (original) {
			if (heightProp != null && heightProp.getOriginalValue() != null)
				height = Integer.parseInt(heightProp.getOriginalValue());
			else
				height = 0;
		} else {
			height = heightProp.getValueInt();
		}
		int top;
		// A missing id 22 property leaves top at 0.
		if (topProp != null) {
			if (!original)
				top = context.getItem(22).getValueInt();
			else if (topProp != null && topProp.getOriginalValue() != null)
				top = Integer.parseInt(topProp.getOriginalValue());
			else
				top = 0;
		} else {
			top = 0;
		}
		ControlBase control = null;
		if (context instanceof ControlBase)
			control = (ControlBase) context;
		int result;
		// Lines convert the height alone; other controls convert bottom and top and subtract. Tab
		// controls are reduced by fromCoordinate(12, false), as in setBounds.
		if (control != null && control.getCtrlType() == ControlType.CTRL_TYPE_LINE)
			result = form.fromCoordinate((long) height, false);
		else
			result = form.fromCoordinate((long) (height + top), false) - form.fromCoordinate((long) top, false);
		return control != null && control.getCtrlType() == ControlType.CTRL_TYPE_TAB ? result - form.fromCoordinate(12L, false) : result;
	}

	/**
	 * Converts a dimension value to pixels using the form's unit factors.
	 */
	private String scaleDimension(String dimension) {
		// The value is formatted with picture "N6.2", the decimal character replaced by '.',
		// scaled, then truncated by the int cast. For example, "12.50" with scale 1.5 gives 18.75
		// and is stored as 18.
		Picture pic = new Picture("N6.2", FieldType.NUMERIC, this.owner.getIndex());
		String formatted = ValueFormatter.getInstance().formatText(dimension, "", pic, this.owner.getIndex(), false).trim();
		Form form;
		if (ownerKind == 'F')
			form = (Form) this.owner;
		else if (ownerKind == 'C')
			form = ((ControlBase) this.owner).getForm();
		else
			form = null;
		float parseFloat = Float.parseFloat(formatted.replace(ClientManager.getFormEventHandler().getDecimalChar(), '.'));
		// Ids 21, 23 and 418 use the horizontal unit scale, ids 22, 24 and 419 the vertical one;
		// other ids fail the assertion.
		switch (propertyId) {
		case 21:
		case 23:
		case 418:
			parseFloat *= (float) form.computeUnitScale(true);
			break;
		case 22:
		case 24:
		case 419:
			parseFloat *= (float) form.computeUnitScale(false);
			break;
		default:
			CommonUtils.assertTrue(false);
			break;
		}
		String scaled = Integer.toString((int) parseFloat);
		return ValueFormatter.getInstance().formatText(scaled, "", pic, this.owner.getIndex(), ClientManager.isEnabled());
	}

	public static Bounds computePlacement(ControlContext context) {
		Bounds rect = new Bounds();
		Form form = context.getControl();
		// The origin is built from the original values and converted with toUnitsRect; width and
		// height are then replaced by computeWidth and computeHeight in original mode when
		// originals exist.
		if (context.getItem(21).getOriginalValue() != null)
			rect.x = Integer.parseInt(context.getItem(21).getOriginalValue());
		if (context.getItem(22).getOriginalValue() != null)
			rect.y = Integer.parseInt(context.getItem(22).getOriginalValue());
		Bounds result = form.toUnitsRect(rect);
		if (context.getItem(23).getOriginalValue() != null)
			result.width = computeWidth(context, true);
		if (context.getItem(24).getOriginalValue() != null)
			result.height = computeHeight(context, true);
		return result;
	}

	public void refreshDisplay(boolean forceRefresh, int rowNumber) {
		this.refreshDisplay(forceRefresh, rowNumber, true);
	}
	/**
	 * This method sends the property's current value to the display when it changed
	 * (or always, when forceRefresh is set).
	 */  
	public void refreshDisplay(boolean forceRefresh, int rowNumber,
			boolean breakAllowed) {
		boolean changed;
		// With neither value nor expression nothing is sent; the log is skipped for generic and
		// DOTNET properties.
		if (value == null && expressionIndex == 0) {
			if (!isGeneric && dataType != FieldType.DOTNET) {
				CallbackHub.logInfo("in Property.RefreshDisplay() null value and expression");
			}
			return;
		}
		// breakAllowed false bypasses the owner kind's skip rules.
		if (breakAllowed && needsRefreshFlag()) {
			return;
		}
		// The slots are sized lazily on the first refresh.
		if (displayValues.size() == 0)
			resizeDisplayValues();
		// Evaluated once here for the change check; most setters call a getter again, which
		// evaluates once more.
		fillValueFromExpression();
		switch (ownerKind) {
		case 'C':{
			ControlBase wndControl = (ControlBase) owner;
			// The control's format is updated from an evaluated id 82 before the unchanged check,
			// so it happens even when nothing is sent.
			if (propertyId == 82  && expressionIndex > 0 && !wndControl.isImageButton())
				wndControl.setFormat(value);

			// A repeatable control on a form that is not ready returns without storing the display
			// copy, so a later refresh still sees a change.
			if (wndControl.isRepeatable() && !wndControl.getForm().isReady())
				return;
			
			if(rowNumber == Integer.MIN_VALUE)
				rowNumber = getCoordinateOffset();

			String displayValue = (String) displayValues.get(rowNumber);
			// An unchanged value returns unless the refresh is forced; ids 53, 315, 61 and 62 are
			// always passed on so their setters can act on changed.
			if (!forceRefresh && (value == displayValue || value != null && value.equals(displayValue))
					&& propertyId != 53 && propertyId != 315 && propertyId != 61 && propertyId != 62)
				return;
			// A column's id 61 returns on an equal value even when forced.
			if (wndControl.getCtrlType() == ControlType.CTRL_TYPE_COLUMN && propertyId == 61
					&& value != null && value.equals(displayValue))
				return;
			// changed is computed before the slot is overwritten, and is passed to the navigation,
			// visible and enable setters.
			changed = value != displayValue && (value == null || !value.equals(displayValue));
			displayValues.set(rowNumber, value);
		} break;
		case 'F':{
			// Forms always compare and store slot 0 and always report changed as true.
			String displayValue = (String) displayValues.get(0);
			if (!forceRefresh && (value == displayValue || value != null && value.equals(displayValue))) {
				return;
			}
			displayValues.set(0, value);// Notice: using offset 0 for Form property
			rowNumber = 0;
			changed = true;
		}  break;
			
		// Task properties are logged and not dispatched.
		case 'T': {	CallbackHub.logInfo(String.format("Property.RefreshDisplay(): task property {%d} wasn't handled", propertyId));			
					return;  
				} 
		default:{ CallbackHub.logInfo(
				String.format("Property.RefreshDisplay(): parentType unknown, property {%d} wasn't handled",
				 propertyId));
				return;
		}}
		// The owner has passed the checks above; each id selects one setter, and ids with no
		// setter break out.
		switch (propertyId) {
		case 45:
			setLabel(rowNumber);break;
		case 46:
		case 311:
			setFormName();break;
		case 50:
			setFont(); break;
		case 51:
			applyColors();break;
		case 70:
			setStaticType();break; 
		case 71:
			setMultiline();break; 
		case 87:
			handleProp87();break;
 		case 88:
			setImageFileName();break;
		case 138:
			setColumnPlacement(); break; 
		case 139:
			setEditDialog(0); break;			
		// An active rich text control skips id 19 unless the refresh is forced.
		case 19:
       	   if((!forceRefresh) &&  (ownerKind == 'C') && owner.isActive() 
       			   				&& ((ControlBase)owner).getCtrlType()  == ControlType.CTRL_TYPE_RICH_TEXT  )
       		   break;
			setEditDialog(rowNumber); break;		
		case 20:
			setPlacement();break;  
		case 21:
		case 22:
		case 23:
		case 24:
			setBounds(propertyId) ;break;
		case 27:
			setSystemMenu(); break;
		case 28:
			setMinBox();break;
		case 29:
			setMaxBox();break;
		case 42:
			setWallpaper();break; 
		case 53:
		case 315:
			setNavigation(changed); break;
		case 56:
			setTooltip(); break;
		case 73:
			setMultilineVerticalScroll();break;
		case 74:
			setMultilineAllowCr();break;
		case 75:
			setLineStyle();break;
		case 76:
			setLineWidth();break;
		case 77:
			setShowScrollbar();break;
		case 78:
			setLineDivider();break;
		case 79:
			setTitleHeight();break;
		case 80:
			setRowHeight();break;
		case 82:
			setFormat(); break;
		case 85:
			setPassword();break;
		case 130:
			sendRightToLeft();break; 
		case 132:
			if(TextWidth.isJapanese())	 
				setTranslator(); 
			break;
		case 134: 
			setColumnSortable(); break; 
		case 189:
			setColumnDivider();break;
		case 191: 
			setAllowColumnResize();break;
		case 217:
			setVisibleLines();break; 	
		case 249:
			setShowButtons();break;
		case 250:
			setShowLines(); break;
		case 252:
			setShowFullRow();break;
		case 253:
		case 354:
			handleProp253();break;
		case 256:
			setExpandedImageIdx();break;
		case 257:
			setCollapsedImageIdx();break; 
		case 258:
			setParkedImageIdx();break;
		case 267:
			setLinesAtRoot();break;
		case 275:
			setStartupPosition();break;
		case 283:
			handleProp283();break;
		case 284:
			handleProp284();break; 
		case 288:
			setSelectionMode();break;
		case 290:
			setParkedCollapsedImageIdx();break;
		case 303:
			setDisplayList(rowNumber);break;		
		case 355:
			handleProp355();break;
		case 356:
			setImageIdxList();break;			
		case 358:
			setWindowType();break;
		case 361:
			setChildCaption();break;
		case 362:
			handleProp362();break;
		case 390:
			setThreeStates();break;
		case 391: 
			setCheckboxMainStyle();break;
		case 392:
			setAutoWide();break;
		case 401:
			setRadioButtonAppearance();break;
		case 408:
			setDefaultButton();break;
		case 409:
			setRowHighlightType();break;
		case 410:
			setRowHighlightColor();break;
		case 411:
			setBottomPositionInterval() ;break; 	
		case 418:
			setMinWidth();break; 
		case 419:
			setMinHeight();break; 
		case 428:
		 	setColorBy();break;
		case 429:
			setAlternatingColor();break;
		case 430:
			setAllowReorder();break;
		case 441:
			noOp();break;
		case 442:
		case 487:
		case 658:
		case 660:
		case 661:
		case 662:
		case 683:
		case 728:
			break;
		case 452:
			setBorder();break;
		case 455:
			setMultilineWordwrapScroll();break;
 		case 459:
 			 setHorizontalPlacement();break;
 		case 460:
 			setVerticalPlacement();break;
		case 473:
			handleProp473();break;
		case 474:
			setVisitedColor();break;
		case 476:
			setVisibleLayerList(rowNumber); break;
		case 480:
			setGradientColor();break; 
		case 481:
			setGradientStyle();break; 
		case 573:
			applyStyleSettingsSafely();break;
		case 659:
			setOrientation(Orientation.fromCode(getValueInt()).toString());break;
		case 663:
			setTitleBarColor(getValue());break;
		case 664:
			setBorderWidth(getValue());break;
		case 665:
			setBorderColor(getValue());break;
		case 666:
			setBorderFocusWidth(getValue());break;
		case 667:
			setBorderFocusColor(getValue());break;
		case 668:
			setCornerRadius(getValue());break;
		case 669:
			setUsePicker(getValue());break;
		case 670: {
			// DEFAULT sends nothing; YES is sent as 1 and any other state as 0.
			TriState ts  = TriState.fromCode(getValueInt());
			if(ts!=TriState.DEFAULT) 
				setUseEditDialog(String.valueOf(triStateToInt(ts)));
		} break;
		case 672:
			setHint(getValue());break; 
		case 673:
			setKeyboard(KeyboardType.fromCode(getValueInt()).toString());break; 
		case 674: 
			setReturnKey(ImeAction.fromCode(getValueInt()).toString());break;
		case 675:
			setKeyboardSuggestions(toText(getValueInt()));break;
		case 676:
			setImageFileNameValue();break;
		case 677:
			setTitleColor(getValue());break;
		case 679:
			setSwipeRefresh(getValue());break;
 		case 691:
			setHintColor();break; 
		case 701:
			setAccessibilityText(getValue());break;
		case 60:
			break;
		case 61:
			setVisibleProperty(changed);break; 		
		case 62:
			setEnable(changed); break; 
		case 63:
			setStyle3D();break;
		case 65:
			setHorizontalAlignment();break;
		case 66:
			setVerticalAlignment();break;
		case 67:
			applyIndex(rowNumber); break;
		case 68:
			setVisibleLinesFromList();break;
		default:{
			// Unknown ids of generic properties go to handleGenericProperty; other unknown ids are
			// only logged.
			if(isGeneric){
				handleGenericProperty();
				break;
			}else{ 
				CallbackHub.logInfo(String.format("Property.RefreshDisplay(): Property {%d}" +
						" wasn't handled", propertyId));
			}
		}
		}
	} 

	private void setBorderFocusColor(String color) {
		try {
			TableSource tableSource = TableSource.APPL_TBL;
			int parseInt = Integer.parseInt(color);
			// Color 0 sends nothing; the focus color is the foreground of the indexed entry.
			if (parseInt != 0) {
				MgColor focusColor = ClientManager.getEnvTable(tableSource).getForegroundColor(parseInt);
				RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_BORDER_FOCUS_COLOR, getTargetObject(), getCoordinateOffset(), focusColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the studio value of the given property of the context.
	 */
	public static void resetToStudioValue(ControlContext context, int id) {
		// The studio value goes through setValue; no refresh is triggered, so callers refresh the
		// display themselves.
		Property prop = context.getItem(id);
		if (prop != null) {
			prop.setValue(prop.studioValue);
		}
	}

	/**
	 * Boolean property value, without evaluating the expression
	 */
	public boolean getValueBoolean() {
		// Unlike getValueBoolean2, the expression is not evaluated, so this returns the stored
		// value's flag.
		if (dataType == FieldType.BOOLEAN) {
			return ValueFormatter.isTrueFlag(value);
		} else {
			CallbackHub.logInfo(String.format(
					"Property.getValueBoolean() was called " +
					"for non boolean type property: {%d}", propertyId));
			return false;
		}
	}
	
	public String getDisplayValue(int loc) {
		// Rows beyond the list give null.
		if (loc < displayValues.size())
			return (String) displayValues.get(loc);
		return null;
	}
	 
  	private int triStateToInt(TriState ts) {
		switch (ts) {
		case YES:
			return 1;
		default:
			return 0;
		}
	} 
	private void handleProp283() {}
	private void handleProp284() {}
	private void handleProp362() {}
	private void handleProp87() {}
	private void handleProp355() {}
	private void handleGenericProperty(){ }
	private String toText(int value) {
		// 0 gives "N", 1 gives "Y", any other value an empty string.
		switch (value) {
		case 0:
			return "N";
		case 1:
			return "Y";
	}
		return "";
	}
	/**
	 * Aligned ids use the aligned row in getCoordinateOffset, extra node tree slots in
	 * resizeDisplayValues, and are skipped for visible controls with an empty data view in
	 * isFlagged.
	 */
	public static boolean isAligned(int prop) {
		switch (prop) {
		case 56:
		case 82:
		case 256:
		case 257:
		case 258:
		case 290:
		case 315:
			return true;
		default:
			return false;
		}
	} 

	private void handleProp253() {}
	private void handleProp473() {}
	private void applyIndex(int rowNumber) {} 
	public void attachMenuListener(MenuListener menuListener) {}
	public void noOp() {}

	/**
	 * Returns true when a form property's refresh is driven by the window position.
	 */
	private boolean applyWindowPosition() {
		Form form = (Form) this.owner;
		boolean result = false;
		// Only active forms are considered; the startup position is read from item 275.
		if (form.isActive()) {
			GuiEnums.WindowPosition position = GuiEnums.WindowPosition.fromValue(form.getItem(275).getValueInt());
			result = true;
			// Centered positions claim ids 21 and 22, the default position ids 21 to 24, other
			// positions none. For example, an active form with the default position returns true
			// for id 23, so isAutoSizeColumn skips its refresh.
			switch (position) {
			case WIN_POS_CENTERED_TO_PARENT:
			case WIN_POS_CENTERED_TO_DESKTOP:
				if (propertyId != 21 && propertyId != 22)
					result = false;
				break;
			case WIN_POS_DEFAULT:
				if (propertyId != 21 && propertyId != 22 && propertyId != 23 && propertyId != 24)
					result = false;
				break;
			default:
				result = false;
				break;
			}
			// A claimed id is evaluated and its value stored in slot 0 without a notification, so
			// later unchanged checks compare against it.
			if (result) {
				fillValueFromExpression();
				displayValues.set(0, value);
			}
		}
		return result;
	}

	/**
	 * This method change the horizontal placement of a control.
	 */
	private void setHorizontalPlacement() {
		// Non-control owners are ignored, and a failing notification is printed.
		if (ownerKind == 'C') {
			try {
				RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_HORIZONTAL_PLACEMENT, getTargetObject(), getCoordinateOffset(), getValueBoolean2());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Determines the data type (and picture) of the property from its id.
	 */
	private void fillDataType() {
		// owner.getIndex is called first, so the owner must be set before the type is filled.
		int index = owner.getIndex();
		// The picture is cleared for every id, so only numeric ids end with a picture.
		picture = null;
		int id = propertyId;
		if (id == Integer.MIN_VALUE) {
			CallbackHub.logInfo(String.format("To fill dataType member in Property.FillDataType must id!={%d}",
					Integer.MIN_VALUE));
			return;
		}
		// Ids not listed keep their current dataType, which preserves a type set from the XML for
		// generic properties.
		switch (id) {
		case 20:
		case 42:
		case 46:
		case 59:
		case 76:
		case 83:
		case 88:
		case 126:
		case 127:
		case 197:
		case 199:
		case 207:
		case 234:
		case 356:
		case 408:
		case 440:
		case 465:
		case 476:
		case 478:
		case 543:
		case 544:
		case 545:
		case 604:
		case 635:
		case 637:
		case 639:
		case 657:
		case 676:
			dataType = FieldType.ALPHA;
			break;
		case 43:
			dataType = ((ControlBase) owner).getDataType();
			break;
		case 19:
		case 45:
		case 82:
		case 98:
		case 139:
		case 303:
		case 311:
		case 573:
		case 672:
		case 701:
			dataType = FieldType.UNICODE;
			break;
		case 97:
			dataType = FieldType.NONE;
			break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 52:
		case 53:
		case 60:
		case 61:
		case 62:
		case 71:
		case 73:
		case 74:
		case 77:
		case 78:
		case 85:
		case 130:
		case 134:
		case 138:
		case 189:
		case 191:
		case 198:
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 208:
		case 216:
		case 233:
		case 249:
		case 250:
		case 252:
		case 253:
		case 267:
		case 269:
		case 283:
		case 284:
		case 286:
		case 312:
		case 315:
		case 354:
		case 360:
		case 361:
		case 390:
		case 392:
		case 396:
		case 430:
		case 433:
		case 446:
		case 452:
		case 456:
		case 459:
		case 460:
		case 463:
		case 472:
		case 475:
		case 482:
		case 486:
		case 488:
		case 489:
		case 490:
		case 491:
		case 496:
		case 572:
		case 592:
		case 619:
		case 634:
		case 636:
		case 638:
		case 640:
		case 653:
		case 656:
		case 658:
		case 669:
		case 675:
		case 679:
		case 728:
			dataType = FieldType.BOOLEAN;
			break;
		case 3:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 33:
		case 34:
		case 35:
		case 50:
		case 51:
		case 54:
		case 56:
		case 57:
		case 58:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 70:
		case 75:
		case 79:
		case 80:
		case 84:
		case 87:
		case 89:
		case 96:
		case 132:
		case 156:
		case 183:
		case 217:
		case 241:
		case 256:
		case 257:
		case 258:
		case 275:
		case 288:
		case 290:
		case 313:
		case 314:
		case 317:
		case 318:
		case 355:
		case 358:
		case 362:
		case 391:
		case 395:
		case 401:
		case 409:
		case 410:
		case 411:
		case 418:
		case 419:
		case 428:
		case 429:
		case 441:
		case 442:
		case 443:
		case 444:
		case 445:
		case 448:
		case 455:
		case 457:
		case 461:
		case 462:
		case 473:
		case 474:
		case 480:
		case 481:
		case 487:
		case 659:
		case 660:
		case 661:
		case 662:
		case 663:
		case 664:
		case 665:
		case 666:
		case 667:
		case 668:
		case 670:
		case 673:
		case 674:
		case 677:
		case 683:
		case 691:
			// Id 56 with an expression is UNICODE without a picture; without one it falls through
			// to NUMERIC.
			if (propertyId == 56) {
				if (expressionIndex > 0) {
					dataType = FieldType.UNICODE;
					break;
				}
				((ControlBase) owner).getTarget();
			}
			dataType = FieldType.NUMERIC;
			// The shared picture is created once, with the index of the first numeric property
			// filled, and reused by every later numeric property.
			if (sharedNumericType == null) {
				sharedNumericType = new Picture("N6", FieldType.NUMERIC, index);
			}
			picture = sharedNumericType;
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the background image of an image or locked control.
	 */
	@SneakyThrows
	private void setImageFileNameValue() {
		if (ownerKind != 'C')
			throw new Exception("in onImageFileName.onEnable()");
		ControlBase control = (ControlBase) owner;
		// Only locked controls and checkboxes take the value as an image file name; other controls
		// are left unchanged.
		if (control.isLocked() || control.isCheckbox()) {
			control.setImageFileName(getValue());
		}
	}
}
