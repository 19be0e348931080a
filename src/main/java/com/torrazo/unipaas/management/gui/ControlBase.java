package com.torrazo.unipaas.management.gui;

import app.PaddedList;
import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.bridge.RuntimeFacade;
import app.task.schedule.BaseTask;
import app.data.view.BlobType;
import app.data.view.BlobVector;
import app.data.view.DataView;
import app.data.view.DcValues;
import app.data.view.DecimalNumber;
import app.data.view.Field;
import app.data.view.TaskField;
import app.link.ObjectRef;
import app.common.AppMode;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.FieldTypeChecks;
import app.common.IntParser;
import app.common.ItemLimit;
import app.common.Logger;
import app.common.TextUtils;
import app.common.TextWidth;
import app.device.xml.XmlParser;
import app.data.query.Control;
import app.data.query.Property;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.gui.AutoFitMode;
import com.torrazo.unipaas.gui.CheckState2;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.FramesetStyle;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.GuiProperty;
import com.torrazo.unipaas.gui.HorizontalScrollBarMode;
import com.torrazo.unipaas.gui.MenuStyle;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.SelectionMode;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ControlBase extends Control implements ControlContext
{
  private Form form; // the form holding the control
  private boolean itemsRefreshed;
  private boolean horAlignInherited;
  protected boolean refreshRequired;
  private boolean hidden; // flag indicating if the control is hidden
  protected boolean nullValue;
  private boolean forced;
  private boolean modified;
  protected PaddedList displayItems;
  protected ControlBase parentControl; // the table holding this control
  protected Picture picture;
  private boolean recreateValidator;
  protected PaddedList rowFlags;
  private String lastPicture;
  protected PaddedList rowValues;
  private String sourceName;
  private boolean itemsRequested;
  private String value;
  protected int maxLength;
  private ValidationDetails cachedValidator;
  private boolean stretch;
  private boolean fitToWidth;
  private boolean visibleInList;
  protected int layoutIndex;
  protected TaskField boundField;
  protected TaskField nodeIdField;
  protected TaskField parentNodeIdField;
  private ObjectRef sourceTable;
  private String pictureString;
  protected ArrayList<ControlBase> childList; // the other radio controls of the same group
  protected PaddedList items;
  protected PaddedList itemOrder;
  protected PaddedList itemValues;
  protected PaddedList numericValues; // the numeric values of the items, for numeric, date and time controls
  protected PaddedList readOnlyFlags;
  private boolean dataCtrl;
  protected PaddedList rowItemSources;
  private int containerIndex = -1;
  private boolean needsInit = true; // init variables when first refreshed
  private int linkedParentIndex = -1;
  private String displayName = "";
  private int itemSource = -2;
  private ArrayList<ControlBase> subControls = new ArrayList<>();
  private boolean repeatable; // the control is repeated on each row of its table
  private boolean virtual; // a copy placed by the form, not read from the server
  private int layer; // the layer of the parent tab or radio control the control is linked to
  protected PropTable propTable; // table of properties associated with this control
  private boolean invalidated; // the shown value must be sent again

  protected ControlBase() {}

  protected ControlBase(ControlType aCtrlType, Form aForm, int anIndex)
  {
    this();
    bindForm(aForm);
    setCtrlType(aCtrlType);

    containerIndex = anIndex;
    linkedParentIndex = anIndex;

    propTable = new PropTable(this);
    initArrays();
  }

  private boolean isPropertySet(int aPropId)
  {
    Property prop = getProp(aPropId);
    return prop != null && (prop.hasExpression() || prop.getValueInt() != 0);
  }

  /*
   * Length of the value up to the last non-mask position of the picture
   */
  private int getTrimmedMaskLength()
  {
    int length;
    for (length = picture.getTotalLength(); length > 0 && !picture.isSignificantAt(length - 1); length--)
    {
    }
    return length;
  }

  private void readControlAttributes()
  {
    int endIndex = ClientManager.getStyleProvider().getXml().indexOf(">", ClientManager.getStyleProvider().getPosition());
    if (endIndex != -1 && endIndex < ClientManager.getStyleProvider().getXml().length())
    {
      String tag = ClientManager.getStyleProvider().readText(endIndex);
      ClientManager.getStyleProvider().skip(tag.indexOf("control") + 7);
      ArrayList<String> tokens = XmlParser.splitTokensDefault(ClientManager.getStyleProvider().readText(endIndex), "\"");
      for (int i = 0; i < tokens.size(); i += 2)
      {
        setAttribute(tokens.get(i), tokens.get(i + 1));
      }
      XmlParser parser = ClientManager.getStyleProvider();
      endIndex++;
      parser.setPosition(endIndex);
      return;
    }
    CallbackHub.logInfo("in MgControlBase.FillName() out of string bounds");
  }

  private void trimValue()
  {
    if (isImage() && getDataType() == FieldType.BLOB || isImageButton())
    {
      setValue(com.prirara.java.elemnts.TextUtils.trimTrailing(getValue(), new Character[0]));
    }
    else
    {
      int maskLength = getTrimmedMaskLength();
      if (value.length() > maskLength)
      {
        String rest = value.substring(maskLength);
        setValue(value.substring(0, maskLength));
        setValue(value + com.prirara.java.elemnts.TextUtils.trim(rest));
      }
      if (isText() && getDataType() == FieldType.NUMERIC)
      {
        setValue(com.prirara.java.elemnts.TextUtils.trimTrailing(getValue(), new Character[0]));
      }
    }
  }

  private void applyColumnWidth()
  {
    int width = Integer.parseInt(getProp(23).getOriginalValue());
    int columnWidth = getForm().fromCoordinate((long)width, true);
    RuntimeFacade.notifyLayoutPair(GuiCommand.SET_COLUMN_ORG_WIDTH, this, 0, columnWidth);
  }

  private void applyRowPlacement()
  {
    CommonUtils.assertTrue(isTable());
    boolean fullScreen;
    try
    {
      fullScreen = getProp(572).getValueBoolean();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      fullScreen = false;
    }

    if (fullScreen)
    {
      RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_ROW_PLACEMENT, this, 0, fullScreen);
    }
  }

  private void applyTableRowHeight()
  {
    CommonUtils.assertTrue(isTable());

    try
    {
      int height = Integer.parseInt(getProp(80).getOriginalValue());
      int rowHeight = form.fromCoordinate((long)height, false);
      RuntimeFacade.notifyLayoutPair(GuiCommand.SET_TABLE_ORG_ROW_HEIGHT, this, 0, rowHeight);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void refreshText()
  {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    int currentRow = getCurrentRow(true);
    String text = value;
    if (isRichEdit())
    {
      text = TextUtils.convertIfNeeded(value);
    }
    TaskField field = this.boundField;
    if (field == null)
    {
      RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_TEXT, this, currentRow, text, 0);
    }
    else
    {
      try
      {
        RuntimeFacade.notifyLayoutTexts(GuiCommand.PROP_SET_TEXT, this, currentRow, text, field.getValueText(false));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private void applyUrl()
  {
    RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_URL, this, 0, value, 0);
  }

  private boolean hasTreeImageProps()
  {
    return isPropertySet(256) || isPropertySet(257) || isPropertySet(258) || isPropertySet(290);
  }

  private void bindForm(Form aForm)
  {
    setForm(aForm);
  }

  private TaskField lookupField(String aId)
  {
    return (TaskField)getTask().getMenuItemByRef(aId);
  }

  private void ensureTreeImages()
  {
    if (getProp(88) == null && hasTreeImageProps())
    {
      setProp(88, "@treeimages");
    }
  }

  private void prepareProperties()
  {
    getProp(61);
    if (isImageButton())
    {
      getProp(51);
    }
    if (isTree() && getCurrentRow(true) == 1)
    {
      ensureTreeImages();
    }
    if (isStaticControl())
    {
      setProp(315, "0");
      setProp(53, "0");
    }
    if (isTable())
    {
      getProp(77);
    }
  }

  private void setContainerIndex(int aIndex)
  {
    containerIndex = aIndex;
    ControlBase container;
    if (aIndex != -1)
    {
      container = getForm().getControlAt(containerIndex);
    }
    else
    {
      container = null;
    }

    if (container != null && container.getCtrlType() == ControlType.CTRL_TYPE_TABLE)
    {
      parentControl = container;
    }

    setRepeatable(parentControl != null && !isColumn());
  }

  private ValidationDetails createValidationDetails()
  {
    ValidationDetails validator = cachedValidator;
    if (validator == null)
    {
      String val = value;
      return new ValidationDetails(val, val, sourceName, picture, this);
    }
    return new ValidationDetails(validator);
  }

  private void setLinkedParentIndex(int aIndex)
  {
    linkedParentIndex = aIndex;
  }

  private int getDataRecordIndex()
  {
    return isRepeatable() ? getForm().getCurrentRow() : 0;
  }

  /*
   * Unchecks the other radios of the group and checks the given one
   */
  private void selectRadio(int aIndex)
  {
    if (childList != null && aIndex >= 0)
    {
      for (int i = 0; i < childList.size(); i++)
        childList.get(i).setRadioChecked(-1, "0");
    }

    setRadioChecked(aIndex, "1");

    if (aIndex != -999999)
    {
      refreshBoundField();
    }
  }

  private int getStoredItemSource()
  {
    int recordIndex = getDataRecordIndex();
    Object stored = rowItemSources.get(getDataRecordIndex());
    Integer source;
    if (stored == null)
    {
      source = -2;
      rowItemSources.set(recordIndex, source);
    }
    else
    {
      source = (Integer)stored;
    }
    return source;
  }

  public int getLayoutIndex()
  {
    return layoutIndex;
  }

  public TaskField getBoundField()
  {
    return boundField;
  }

  /*
   * A text control is created only when its default alignment style allows it
   */
  @Override
  public boolean isCreatable()
  {
    if (isText())
    {
      if (getProp(671) == null || getProp(671).getValueInt() == 1)
      {
        Property styleProp = getProp(573);
        if (styleProp != null)
        {
          for (String style : styleProp.getStyleTokens())
          {
            String[] styleParts = style.split("=");
            if (styleParts.length >= 2)
            {
              String key = styleParts[0];
              String setting = styleParts[1];
              if (GuiProperty.parse(key) == GuiProperty.DEFAULTALIGNMENT)
              {
                return setting.equalsIgnoreCase("y");
              }
            }
          }
        }
        return true;
      }
      if (getProp(671).getValueInt() != 0)
      {
        return true;
      }
    }
    return false;
  }

  public final boolean isHorAlignInherited()
  {
    return this.horAlignInherited;
  }

  public final boolean isVisibleInList()
  {
    return this.visibleInList;
  }

  public final boolean isForced()
  {
    return this.forced;
  }

  protected ArrayList<ControlBase> getSubControls()
  {
    return this.subControls;
  }

  /*
   * return the display value of the control
   */
  public String getDisplayValue()
  {
    return formatValue(getValue());
  }

  public final boolean isModified()
  {
    return modified;
  }

  public TaskField getNodeIdField()
  {
    return nodeIdField;
  }

  public Field getParentNodeIdField()
  {
    return parentNodeIdField;
  }

  public int getWidthProp()
  {
    return Integer.parseInt(getProp(23).getOriginalValue());
  }

  public Picture getPicture()
  {
    return picture;
  }

  /*
   * return the object to set properties on - the container control, the
   * subform control or the form
   */
  public Object getTarget()
  {
    Object target = getForm();
    if (containerIndex != -1)
    {
      target = getForm().getControlAt(containerIndex);
    }
    else if (getForm().hasParent())
    {
      target = getForm().getParentControl();
    }
    return target;
  }

  public boolean getRowFlag()
  {
    if (rowFlags == null)
    {
      return false; // a control still being read (bound to its field) has no rows yet
    }
    int currentRow = getCurrentRow(true);
    Object stored = rowFlags.get(currentRow);
    boolean currentRowFlag;
    if (stored == null)
    {
      currentRowFlag = false;
      rowFlags.set(currentRow, false);
    }
    else
    {
      currentRowFlag = (Boolean)stored;
    }
    return currentRowFlag;
  }

  public boolean isFlagged()
  {
    return getRowFlag();
  }

  public Bounds getPlacement()
  {
    Bounds placement = new Bounds();
    placement.x = Integer.parseInt(getProp(21).getValue());
    placement.y = Integer.parseInt(getProp(22).getValue());
    placement.width = Integer.parseInt(getProp(23).getValue());
    placement.height = Integer.parseInt(getProp(24).getValue());
    return getForm().toUnitsRect(placement);
  }

  public final boolean isStretch()
  {
    return stretch;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public ObjectRef getSourceTable()
  {
    return sourceTable;
  }

  public BaseTask getTask()
  {
    return getForm().getGuiContext();
  }

  /** The task whose form shows this control. */
  public BaseTask getDisplayTable()
  {
    return getTask();
  }

  public final boolean isFitToWidth()
  {
    return fitToWidth;
  }

  public Form getTopForm()
  {
    return getForm().findTopLevelForm();
  }

  public String getValue()
  {
    return value;
  }

  public boolean isThreeStateCheckbox()
  {
    return isCheckbox() ? getPropValue(390, false) : false;
  }

  public boolean isNullValue()
  {
    return nullValue;
  }

  public String[] getItemValues()
  {
    String[] result;
    try
    {
      result = getItemTexts(false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      result = null;
    }
    return result;
  }

  public boolean hasContainer()
  {
    return containerIndex != -1;
  }

  public String[] getDisplayValues()
  {
    String[] result;
    try
    {
      result = getOptionTexts(false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      result = null;
    }
    return result;
  }

  /*
   * A linked control shares its configuration with the control it is linked to
   */
  public boolean isLinkedToOther()
  {
    return linkedParentIndex != -1
        && (!isCurrentIndexLinked() || getForm().getControlAt(linkedParentIndex).isRadio()
            || getForm().getControlAt(linkedParentIndex).isLabel());
  }

  protected final void setForm(Form aForm)
  {
    form = aForm;
    setEventHandler(aForm);
  }

  public boolean isSortableColumn()
  {
    return getCtrlType() == ControlType.CTRL_TYPE_COLUMN && propTable.propExists(134)
        ? propTable.getEntry(134).getValueBoolean() : false;
  }

  protected ItemLimit getItemLimit()
  {
    CommonUtils.assertTrue(false);
    return ItemLimit.UnlimitedItems;
  }

  protected boolean isCurrentIndexLinked()
  {
    int index = containerIndex;
    return index != -1 && index == linkedParentIndex;
  }

  public int getComponentIndex()
  {
    return getTask().getIndex();
  }

  public boolean isDataCtrl()
  {
    return dataCtrl;
  }

  public Form getForm()
  {
    return form;
  }

  public boolean isMultipleSelection()
  {
    boolean multiple = false;
    if (isList())
    {
      Property selectionProp = getProp(288);
      if (selectionProp != null && selectionProp.getValueInt() == SelectionMode.MULTIPLE.getValue())
      {
        multiple = true;
      }
    }
    return multiple;
  }

  public boolean isEnabled()
  {
    boolean enabled = getPropFlag(62, true);
    return enabled ? isEnabledInParents(62) : enabled;
  }

  public Property getPropIfExists(int aPropId)
  {
    PropTable table = propTable;
    return table != null ? table.getEntry(aPropId) : null;
  }

  public void raiseEvent()
  {
    app.client.ClientManager.getInstance().getEventPump().addInternalEvent((app.gui.subform.Task) getForm().getGuiContext(), 245);
  }

  public boolean isEditable()
  {
    boolean isEnabled = getPropFlag(53, true);

    boolean isInputOnly = getTask().getMode() == 'E';
    boolean readOnlyAllowed = getPropFlag(60, false);

    boolean editable = isEnabled && (!isInputOnly || readOnlyAllowed);
    Field field = this.boundField;
    if (editable && field != null)
    {
      editable = field.isDbModifiable() || getTask().getMode() == 'C';
    }
    return editable;
  }

  public boolean getNeedsInit()
  {
    return needsInit;
  }

  protected boolean isPlainControl()
  {
    return !isCombo() && !isTab() && !isRadio();
  }

  public boolean isHidden()
  {
    return hidden;
  }

  public boolean hasProp(int aPropId)
  {
    PropTable table = propTable;
    return table != null && table.getEntry(aPropId) != null;
  }

  public void refreshAll()
  {
    refreshIfNeeded(false);
  }

  public boolean isTableOrList()
  {
    return isRepeatable() || isTree();
  }

  public void resetSlot(int aRow)
  {
    displayItems.set(aRow, null);
    items.set(aRow, null);
    itemValues.set(aRow, null);
    itemOrder.set(aRow, null);
  }

  public boolean isComplexType()
  {
    return isText() || isRichText() || isTree() && getTask().hasFlag(8192);
  }

  public void setField(String aId)
  {
    try
    {
      TaskField field = lookupField(aId);
      if (field == null)
      {
        throw new Exception("in MgControlBase.setField(): illegal field identifier: " + aId);
      }
      boundField = field;
      field.addControl(this);
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  public final boolean isVisible()
  {
    boolean isVisible = getPropFlag(61, true);
    return isVisible ? isEnabledInParents(61) : isVisible;
  }

  public void setImageFileName(String aFileName)
  {
    String fileName = aFileName == null ? "" : aFileName;

    Property imageFitProp = getProp(89);

    String translated = CallbackHub.transformText(fileName);

    Property dbImageProp = getProp(487);

    try
    {
      String resolved = dbImageProp == null || dbImageProp.getValueInt() == AppMode.SERVER.getCode()
          ? CallbackHub.decorateName(translated, getForm().getGuiContext()) : translated;

      RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_IMAGE_FILE_NAME, this, getCurrentRow(false), resolved,
          imageFitProp.getValueInt());
    }
    catch (Exception ex)
    {
      Logger.getInstance().logException(ex);
    }
  }

  public boolean isReady()
  {
    return isPrepared();
  }

  public int getCurrentRow(boolean aCheckTree)
  {
    return !isRepeatable() && (!aCheckTree || !isTree()) ? 0 : getForm().getCurrentRow();
  }

  void readSourceTable()
  {
    XmlParser parser = ClientManager.getStyleProvider();
    parser.skipTagEnd();
    sourceTable = ObjectRef.parse(parser.readElementContent().trim());
    parser.skipTagEnd();
  }

  public void setMobileImageList(String aFileName)
  {
    String fileName = CallbackHub.transformText(aFileName == null ? "" : aFileName);

    String resolved = !fileName.startsWith("@") ? CallbackHub.decorateName(fileName, getForm().getGuiContext()) : fileName;

    RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME, this, getCurrentRow(false),
        resolved, getForm().pbImagesNumber);
  }

  public boolean hasEditor()
  {
    ValidationDetails validator = cachedValidator;
    return validator != null && validator.isChanged();
  }

  public int getStyleFlags()
  {
    int style;
    if (isTable() && getProp(130).getValueBoolean())
    {
      style = 32;
    }
    else
    {
      style = 0;
    }

    if (isFrameSet())
    {
      FramesetStyle framesetStyle = FramesetStyle.fromValue(getProp(461).getValueInt());
      int styleBits;
      switch (framesetStyle)
      {
        case FRAMESET_STYLE_VERTICAL:
          styleBits = Integer.MIN_VALUE;
          break;
        case FRAMESET_STYLE_HORIZONTAL:
          styleBits = 1073741824;
          break;
        case FRAMESET_STYLE_NONE:
          CommonUtils.assertTrue(false);
          return style;
        default:
          return style;
      }
      style |= styleBits;
    }
    return style;
  }

  public void setNodeId(String aId)
  {
    try
    {
      TaskField field = lookupField(aId);
      if (field == null)
      {
        throw new Exception("in MgControlBase.setNodeId(): illegal nodeIdfield identifier: " + aId);
      }
      nodeIdField = field;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  public boolean isSimpleControl()
  {
    return !isRichEdit() && !isButton() && !isCheckbox() && !isRadio() && !isImage() && !isTab();
  }

  public void markUpdated()
  {
    getForm().getItem(408).refreshDisplay(true);
  }

  public void setParentNodeId(String aId)
  {
    try
    {
      TaskField field = lookupField(aId);
      if (field == null)
      {
        throw new Exception("in MgControlBase.setNodeId(): illegal parentNodeIdfield identifier: " + aId);
      }
      parentNodeIdField = field;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  protected void initArrays()
  {
    if (needsInit)
    {
      if (usesDcValues())
      {
        rowItemSources = new PaddedList();
      }
      rowValues = new PaddedList();
      readOnlyFlags = new PaddedList();
      items = new PaddedList();
      displayItems = new PaddedList();
      itemValues = new PaddedList();
      numericValues = new PaddedList();
      rowFlags = new PaddedList();
      itemOrder = new PaddedList();

      // a control outside a table has the one row 0
      if (!isRepeatable())
      {
        for (PaddedList list : new PaddedList[] {rowValues, readOnlyFlags, items, displayItems, itemValues, numericValues, rowFlags, itemOrder})
          list.setSize(1);
        if (usesDcValues())
          rowItemSources.setSize(1);
      }
    }
  }

  public void ensureDefaultProperty()
  {
    getProp(57);
  }

  public void setPicture(String aPicture)
  {
    if (isRichEdit())
    {
      this.pictureString = isImageButton() ? "261" : TextUtils.convertIfNeeded(aPicture);
    }
    else
    {
      this.pictureString = aPicture;
    }
    picture = new Picture(this.pictureString, dataType, getTask().getIndex());
    if (dataCtrl && this.pictureString.indexOf('H') > -1)
    {
      picture.setHebrew();
    }
  }

  public void createPlacementLayout()
  {
    if (isFrameSet())
    {
      System.out.print("FIXME");
    }
    else
    {
      Bounds bounds;
      if (isPlacedInGroup())
      {
        ControlBase parent = getParentControl(false);
        CommonUtils.assertTrue(parent.isGroup());
        if (AutoFitMode.fromValue(parent.getProp(313).getValueInt()) == AutoFitMode.AUTO_FIT_NONE)
        {
          bounds = parent.getPlacement();
        }
        else
        {
          bounds = Property.computePlacement(this);
        }
      }
      else
      {
        bounds = Property.computePlacement(this);
      }
      RuntimeFacade.notifyLayoutExtended(GuiCommand.CREATE_PLACEMENT_LAYOUT, this, 0, bounds.x, bounds.y, bounds.width,
          bounds.height, false, false);
    }
  }

  public void detachFromField()
  {
    TaskField field = this.boundField;
    if (field != null)
    {
      field.registerControl(this);
    }
  }

  public void setSource(String aValue)
  {
    sourceName = aValue;

    cachedValidator = null;
  }

  public boolean hasPositiveWidth()
  {
    return maxLength > 0;
  }

  public void clearRowValue()
  {
    int currentRow = getCurrentRow(true);
    int index = currentRow < 0 ? 0 : currentRow;
    rowValues.set(index, null);
    clearRowFlag();
  }

  public final void setVisibleInList(boolean aVisibleInList)
  {
    this.visibleInList = aVisibleInList;
  }

  public ControlBase getParentNonTab()
  {
    ControlBase parent = getParentControl(true);
    return parent != null && parent.getCtrlType() != ControlType.CTRL_TYPE_TAB ? parent.getParentNonTab() : parent;
  }

  public void refreshBoundField()
  {
    if (getBoundField() != null)
    {
      getBoundField().refreshFromControl(this);
    }
  }

  public int getPositionLevel()
  {
    ControlBase parent = getParentControl(true);
    return parent != null && parent.getCtrlType() != ControlType.CTRL_TYPE_TAB ? parent.getPositionLevel() : getLayer();
  }

  public void updateImageData()
  {
    String fileLocation = value;
    if (fileLocation == null)
    {
      fileLocation = "";
    }

    Property imageFitProp = getProp(89);

    if (getDataType() == FieldType.BLOB)
    {
      try
      {
        RuntimeFacade.notifyLayoutBytes(GuiCommand.PROP_SET_IMAGE_DATA, this, getCurrentRow(false),
            BlobType.getBytes2(fileLocation), imageFitProp.getValueInt());
      }
      catch (Exception ex)
      {
        Logger.getInstance().logException(ex);
      }
    }
    else
    {
      setImageFileName(fileLocation);
    }
  }

  public final void setForced(boolean aForced)
  {
    this.forced = aForced;
  }

  /*
   * Returns the control of the table row that matches this column
   */
  public ControlBase findMatchingColumn()
  {
    if (getCtrlType() != ControlType.CTRL_TYPE_COLUMN)
      return null;

    ControlBase match = null;
    for (ControlBase control : parentControl.getSubControls())
    {
      if (control.getLayer() == getLayer() && control.getCtrlType() != ControlType.CTRL_TYPE_COLUMN)
      {
        match = control;
        break;
      }
    }
    return match;
  }

  protected void clearRowFlag()
  {
    rowFlags.set(getCurrentRow(true), null);
  }

  public final void setModified(boolean aModified)
  {
    modified = aModified;
  }

  public int getContextMenuId()
  {
    Property menuProp;
    if (isSubform() && getSubformForm() != null)
    {
      menuProp = getSubformForm().getProperty(442);
    }
    else
    {
      menuProp = getPropIfExists(442);
    }

    int menuId = 0;
    if (menuProp != null)
    {
      boolean allowed;
      if (getCtrlType() != ControlType.CTRL_TYPE_BUTTON)
      {
        allowed = getPropFlag(62, true) && getPropFlag(315, true);
      }
      else
      {
        allowed = getPropFlag(62, true);
      }
      if (allowed)
      {
        menuId = menuProp.getValueInt();
      }
    }
    return menuId;
  }

  public boolean isDateOrTimeText()
  {
    return getCtrlType() == ControlType.CTRL_TYPE_TEXT && getBoundField() != null
        && (getBoundField().getType() == FieldType.DATE || getBoundField().getType() == FieldType.TIME
            || getBoundField().getType() == FieldType.NUMERIC);
  }

  @Override
  public String toString()
  {
    return "{" + getClass().getName() + ": " + getCtrlType().toString() + "}";
  }

  /** Sizes the per-row arrays of the control and its properties to aRow rows. */
  public void clearRow(int aRow)
  {
    rowValues.setSize(aRow);
    rowFlags.setSize(aRow);
    readOnlyFlags.setSize(aRow);
    items.setSize(aRow);
    displayItems.setSize(aRow);
    itemValues.setSize(aRow);
    itemOrder.setSize(aRow);
    numericValues.setSize(aRow);
    if (usesDcValues())
    {
      rowItemSources.setSize(aRow);
    }
    if (propTable != null)
      propTable.clearRow(aRow);
  }

  public String getCaption()
  {
    Control column = findMatchingColumn();
    if (column != null)
    {
      return column.getName();
    }
    return getName();
  }

  /*
   * Checks if an editor may be attached to the control: only textual
   * alpha controls that are not locked, not hidden and not limited by the
   * picture
   */
  public boolean isReadyToEdit()
  {
    if (isComplexType())
    {
      switch (dataType)
      {
        case ALPHA:
        case MEMO:
        case UNICODE:
          if (propTable.propExists(85) && getPropValue(85, false) || isHidden()
              || picture.getDisplayLength() != picture.getTotalLength())
          {
            break;
          }
          return true;
        default:
          break;
      }
    }
    return false;
  }

  public final void setStretch(boolean aStretch)
  {
    this.stretch = aStretch;
  }

  public boolean isRowReadOnly()
  {
    int currentRow = getCurrentRow(true);
    Object stored = readOnlyFlags.get(currentRow);
    Boolean readOnly;
    if (stored == null)
    {
      readOnly = false;
      readOnlyFlags.set(currentRow, readOnly);
    }
    else
    {
      readOnly = (Boolean)stored;
    }
    return readOnly;
  }

  public final void setFitToWidth(boolean aFitToWidth)
  {
    this.fitToWidth = aFitToWidth;
  }

  protected int getFirstSelectedIndex()
  {
    return isSelectable() ? toOriginalIndexes(getIndexes())[0] : 0;
  }

  protected DcValues getDcValues()
  {
    DataView dataView = getTask().getDataView();
    int source = itemSource;
    return source == -2 ? dataType == FieldType.BLOB_VECTOR ? dataView.getAltValues() : dataView.getBaseValues()
        : source > -1 ? dataView.getValues(source) : null;
  }

  public String getDefaultValue()
  {
    return Field.getDefaultValueForType(dataType);
  }

  /*
   * A numeric item without any zero digit that evaluates to zero is invalid
   */
  private boolean isNumericValid(String aValue)
  {
    if (dataType == FieldType.NUMERIC && aValue.length() > 0 && aValue.indexOf('0') == -1)
    {
      DecimalNumber number = new DecimalNumber();
      number.parse(aValue);
      if (number.isZero())
      {
        return false;
      }
    }
    return true;
  }

  /*
   * Builds the items, display items and item values of the given row from
   * the items and display list properties
   */
  private void refreshItems(int aRow)
  {
    String[] escapes = {"\\\\", "\\-", "\\,"};
    String[] placeholders = {"XX", "XX", "XX"};
    BaseTask task = getTask();
    DcValues values = task.getDataView().getValues(itemSource);
    int storedSource = getStoredItemSource();
    boolean found;

    try
    {
      if (itemValues.get(aRow) != null && (!isDataCtrl() || storedSource == itemSource))
      {
        found = true;
      }
      else
      {
        String[] dcDisplayValues = values.getDisplayValues();

        Property displayProp = getProp(303);
        Property valueProp = getProp(45);

        String displayList = displayProp != null ? displayProp.getValue() : null;
        String valueList = valueProp != null ? valueProp.getValue() : "";
        if (valueList == null || com.prirara.java.elemnts.TextUtils.trim(valueList).length() == 0)
        {
          valueList = "";
        }

        boolean sameLists;
        if (displayList != null && com.prirara.java.elemnts.TextUtils.trim(displayList).length() != 0)
        {
          sameLists = false;
        }
        else
        {
          if (isDataCtrl() && dcDisplayValues != null && dcDisplayValues.length != 0)
          {
            displayList = "";
          }
          else
          {
            // the items list acts as the display list too
            displayList = valueList;
          }
          valueList = displayList;
          sameLists = true;
        }

        if (dataType == FieldType.NUMERIC)
        {
          valueList = TextUtils.replaceAll(valueList, "\\-", "-");
        }

        // protect the escaped characters so that they are not taken as separators
        String protectedValues = TextUtils.replaceEach(valueList, escapes, placeholders);
        String[] valueTokens = TextUtils.splitBy(protectedValues, ",");
        int valueCount = protectedValues.equals("") ? 0 : valueTokens.length;

        String protectedDisplay = TextUtils.replaceEach(displayList, escapes, placeholders);
        String[] displayTokens = TextUtils.splitBy(protectedDisplay, ",");
        int displayCount = protectedDisplay.equals("") ? 0 : displayTokens.length;

        if (valueCount != displayCount && displayCount != 0)
        {
          CallbackHub.logWarning(getName() != null && getName().length() > 0
              ? "The number of items in the items list and display list does not match for control: " + getName()
              : "The number of items in the items list and display list does not match");
          displayList = valueList;
          sameLists = true;
        }

        String[] rowItemValues = new String[valueCount];
        itemValues.set(aRow, rowItemValues);

        if (dataType == FieldType.NUMERIC || dataType == FieldType.DATE || dataType == FieldType.TIME)
        {
          numericValues.set(aRow, new DecimalNumber[valueCount]);
        }

        String[] rowDisplayItems = splitItems(displayList, true, !sameLists);
        displayItems.set(aRow, rowDisplayItems);
        String[] rowItems = splitItems(displayList, true, !sameLists);
        items.set(aRow, rowItems);

        int fieldSize;
        if (getBoundField() != null)
        {
          fieldSize = getBoundField().getSize();
        }
        else
        {
          fieldSize = -1;
        }

        found = true;
        int itemStart = 0;
        for (int i = 0; i < valueCount && found; i++)
        {
          int commaIndex = protectedValues.indexOf(',', itemStart);
          String rawItem;
          String protectedItem;
          if (commaIndex == itemStart)
          {
            rawItem = "";
            protectedItem = "";
          }
          else if (commaIndex == -1)
          {
            rawItem = valueList.substring(itemStart);
            protectedItem = protectedValues.substring(itemStart);
          }
          else
          {
            rawItem = valueList.substring(itemStart, commaIndex);
            protectedItem = protectedValues.substring(itemStart, commaIndex);
          }
          itemStart = commaIndex + 1;

          switch (dataType)
          {
            case ALPHA:
            case MEMO:
            case UNICODE:
            case BLOB_VECTOR:
            {
              String text = TextUtils.unescapeItem(rawItem);
              String protectedText = TextUtils.unescapeItem(protectedItem);
              if (protectedText.indexOf('\\') >= 0)
              {
                StringBuilder builder = new StringBuilder();
                for (int j = 0; j < protectedText.length(); j++)
                {
                  if (protectedText.charAt(j) != '\\')
                    builder.append(text.charAt(j));
                  else if (j == protectedText.length() - 1)
                    builder.append(' ');
                }
                text = builder.toString();
              }

              String item = TextUtils.deleteChar(text, '\u0005');
              if (isComboOrList() || isRadio())
              {
                item = removeAmpersands(new StringBuilder(item));
              }

              // Truncate the text to the field size
              if (TextWidth.isMultibyte() && dataType == FieldType.ALPHA)
              {
                if (fieldSize != -1 && TextWidth.displayWidth(item) > fieldSize)
                {
                  item = TextWidth.leftByWidth(item, fieldSize);
                }
              }
              else if (fieldSize != -1 && item.length() > fieldSize)
              {
                item = item.substring(0, fieldSize);
              }

              rowItemValues[i] = item;
              break;
            }
            case NUMERIC:
            case DATE:
            case TIME:
            {
              Picture itemPicture = Picture.buildPicture(dataType, rawItem, task.getIndex());
              found = isNumericValid(rawItem);
              rowItemValues[i] = ValueFormatter.getInstance().format(rawItem.trim(), valueList, itemPicture,
                  task.getIndex(), BlobType.ansiCode);
              ((DecimalNumber[])numericValues.get(aRow))[i] = new DecimalNumber(rowItemValues[i]);
              break;
            }
            case BOOLEAN:
              rowItemValues[i] = Integer.toString(1 - i);
              break;
            default:
              break;
          }
        }

        if (!found)
        {
          clearItems(aRow);
        }
      }
    }
    catch (Exception e)
    {
      clearItems(aRow);
      found = false;
    }
    itemsRefreshed = found;
  }

  public ValidationDetails createValidator(String aOldValue, String aNewValue)
  {
    if (!isTable() && !isColumn())
    {
      ValidationDetails validator = createValidationDetails();
      validator.setValue(aNewValue);
      validator.setName(aOldValue);
      return validator;
    }
    return null;
  }

  /*
   * get table of items associated with the control
   */
  public String[] getRowItems(int aRow, boolean forceRefresh)
  {
    if (forceRefresh)
    {
      refreshItems(aRow);
    }
    if (isRadio())
    {
      return (String[])displayItems.get(aRow);
    }
    return (String[])items.get(aRow);
  }

  /*
   * Returns the picture of the format, creating a new one only when the
   * format differs from the last one
   */
  public Picture setFormat(String aFormat)
  {
    if (aFormat != null && isRichEdit())
    {
      aFormat = TextUtils.convertIfNeeded(aFormat);
    }
    String last = lastPicture;
    if (last == null || !last.equals(aFormat))
    {
      picture = new Picture(aFormat, dataType, getTask().getIndex());
      lastPicture = aFormat;
    }
    return picture;
  }

  protected boolean handleTag(String aTag)
  {
    if (aTag == null)
    {
      return false;
    }

    if (aTag.equals("prop"))
    {
      if (propTable == null)
      {
        propTable = new PropTable(this);
      }
      propTable.fill(this, 'C');

      Property hiddenProp = getProp(71);
      if (hiddenProp != null)
      {
        hidden = hiddenProp.getValueBoolean();
      }
    }
    else if (aTag.equals("SourceTable"))
    {
      readSourceTable();
    }
    else if (aTag.equals("control"))
    {
      readControlAttributes();
    }
    else if (aTag.equals("/control"))
    {
      ClientManager.getStyleProvider().skipTagEnd();
      return false;
    }
    else
    {
      CallbackHub.logInfo(String.format("There is no such tag in Control. Insert else if to MgControlBase.initInnerObjects for %s", aTag));
      return false;
    }
    return true;
  }

  public void setValue(String aValue)
  {
    value = aValue;
  }

  public void setRowItemSource(int aSource)
  {
    rowItemSources.set(getDataRecordIndex(), aSource);
  }

  public void setMaxLength(int aMaxLength)
  {
    maxLength = aMaxLength;
  }

  private static String escapeAmpersands(String aText)
  {
    return aText.replace("&", "&&");
  }

  private void clearItems(int aRow)
  {
    String[] emptyItems = new String[0];

    items.set(aRow, emptyItems);
    displayItems.set(aRow, emptyItems);
    itemValues.set(aRow, emptyItems);
    itemOrder.set(aRow, emptyItems);
  }

  public Property getProp(int aPropId)
  {
    PropTable table = propTable;
    Property prop;
    if (table != null)
    {
      prop = table.getEntry(aPropId);
      if (prop == null)
      {
        try
        {
          prop = ValueDefaults.createValueItem(aPropId, 'C', this);
          if (prop != null)
          {
            propTable.addEntry(prop, false);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    else
    {
      prop = null;
    }
    return prop;
  }

  public String formatValue(String aValue)
  {
    if (!isCheckbox())
    {
      if (!isComboOrList() && !isRadio() && !isTab())
      {
        Field field = this.boundField;
        char contentType = field != null ? field.getContentType() : BlobType.ansiCode;
        aValue = ValueFormatter.getInstance().format(aValue, sourceName, picture, getTask().getIndex(),
            contentType);
      }
      else
      {
        int currentRow = getCurrentRow(true);
        if (currentRow < 0)
        {
          currentRow = 0;
        }
        if (aValue != "")
        {
          aValue = indexesToValues(aValue, currentRow);
        }
        if (aValue == null)
        {
          TaskField field = this.boundField;
          if (field != null)
          {
            aValue = field.getValueText(true);
          }
          else if (maxLength > 0)
          {
            Holder<Boolean> evaluated = new Holder<>(false);
            aValue = formatItem(maxLength, dataType, picture.getDisplayLength(), true, FieldType.SKIP, false, evaluated);
          }
        }
      }
    }
    return aValue;
  }

  public void setImageList(String aFileName)
  {
    String fileName = CallbackHub.transformText(aFileName == null ? "" : aFileName);

    String resolved = !fileName.startsWith("@") ? CallbackHub.decorateName(fileName, getForm().getGuiContext()) : fileName;

    RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_IMAGE_LIST, this, getCurrentRow(false), resolved,
        getForm().pbImagesNumber);
  }

  public void openEditDialog(int aLine)
  {
    RuntimeFacade.notifyLayoutOption(GuiCommand.EDIT_DIALOG_OPEN, this, aLine, false);
    RuntimeFacade.flushLayout();
  }

  public void refreshOptionsKeepingValue(int aRow)
  {
    String selected = getForm().keepsSelection() ? indexesToValues(Integer.toString(getIndexes()[0]), aRow) : null;
    refreshOptions(aRow, false);
    if (getForm().keepsSelection())
    {
      setValueAndDisplay(selected, Boolean.valueOf(isNullValue()), false);
    }
  }

  public void setRefreshRequired(boolean aRefreshRequired)
  {
    refreshRequired = aRefreshRequired;
  }

  /*
   * Get the control's selected indexes from its value
   */
  public int[] getIndexes()
  {
    int[] indices = new int[1];
    int i = 0;
    indices[0] = -1;
    String valueProp = getValue();

    if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(valueProp))
    {
      String[] values = valueProp.split(",");
      indices = new int[values.length];
      for (; i < values.length; i++)
      {
        int index = Integer.parseInt(values[i]);
        if (index < 0)
        {
          index = -1;
        }
        indices[i] = index;
      }
    }

    return indices;
  }

  public void refreshIfNeeded(boolean aForceRefresh)
  {
    if (isSubform() && getSubformForm() != null && getSubformForm().getGuiContext().isClosing())
    {
      return;
    }
    if (isTree() && getForm().getNodeTree() == null)
    {
      return;
    }

    refreshProperties(aForceRefresh);
    boolean shouldRefresh = shouldRefreshValue();
    boolean readOnly = false;
    if (shouldRefresh)
    {
      refreshControlValue(false);
    }
    if (!canEdit(false, false) || !isEditable())
    {
      readOnly = true;
    }

    if (isRowReadOnly() != readOnly)
    {
      setRowReadOnly(readOnly);
      ClientManager.setReadOnly(this, readOnly);
    }
  }

  public boolean isEmptyWhenSet(String aValue)
  {
    return isThreeStateCheckbox() && aValue.equals("");
  }

  public void setRowReadOnly(boolean aReadOnly)
  {
    readOnlyFlags.set(getCurrentRow(true), aReadOnly);
  }

  public boolean isItemProp(int aPropId)
  {
    if (isRepeatable())
    {
      return true;
    }
    return isTree() && Property.isAligned(aPropId);
  }

  public void openDropDown(int aLine)
  {
    if (canEdit(true, false) && getCurrentRow(true) == aLine && isEditable())
    {
      RuntimeFacade.notifyLayoutOption(GuiCommand.COMBO_DROP_DOWN, this, aLine, false);
      RuntimeFacade.flushLayout();
    }
  }

  /*
   * Translates a list of selected indexes into the matching item values
   */
  private String indexesToValues(String aIndexes, int aRow)
  {
    refreshItems(aRow);
    String[] rowItemValues = (String[])itemValues.get(aRow);
    int length;
    if (rowItemValues != null)
    {
      length = rowItemValues.length;
    }
    else
    {
      length = 0;
    }

    int[] indexes = toOriginalIndexes(CommonUtils.stringToIntArray(aIndexes));
    String result = "";
    for (int index : indexes)
    {
      String item = index >= length ? getDcValues().getValue(index - length)
          : index >= 0 && index < rowItemValues.length ? rowItemValues[index] : "";
      if (result.length() > 0)
      {
        result = result + ",";
      }
      result = result + item;
    }

    if (dataType == FieldType.BLOB_VECTOR)
    {
      String[] parts = result.split(",");
      BlobVector vector = new BlobVector(getBoundField());
      for (int i = 0; i < parts.length; i++)
      {
        vector.setValue(i + 1, parts[i], parts[i] == null);
      }
      result = vector.toString();
    }
    return result.equals("") ? null : result;
  }

  private void setRadioChecked(int aIndex, String aValue)
  {
    RuntimeFacade.notifyLayoutObjects(GuiCommand.PROP_SET_CHECKED, this, getCurrentRow(false), Integer.valueOf(aIndex),
        Boolean.valueOf(ValueFormatter.toBoolean(aValue)));
    RuntimeFacade.flushLayout();
  }

  public String getRowValue(int aRow)
  {
    return (String)rowValues.get(aRow);
  }

  public void setItemSource(int aSource)
  {
    itemSource = aSource;
  }

  public void setNullValue(boolean aNullValue)
  {
    nullValue = aNullValue;
  }

  public boolean canContain(ControlBase aControl)
  {
    if (aControl != null)
    {
      Object target = getTarget();
      if (target instanceof ControlBase)
      {
        if (!target.equals(aControl))
        {
          ControlBase targetControl = (ControlBase)target;
          if (aControl.getCtrlType() != ControlType.CTRL_TYPE_COLUMN || targetControl == null
              || targetControl.getCtrlType() != ControlType.CTRL_TYPE_TABLE || aControl.getLayer() != getLayer())
          {
            return targetControl.canContain(aControl);
          }
        }
        return true;
      }
    }
    return false;
  }

  public void updatePlacement(boolean aRefresh)
  {
    if (!isRepeatable())
    {
      ItemLimit limitType = ItemLimit.UnlimitedItems;
      int style = getStyleFlags();
      ArrayList<Control> tableControls = null;
      int rowsInPage = 0;
      boolean applyMaxLength = false;
      switch (getCtrlType())
      {
        case CTRL_TYPE_TABLE:
          tableControls = getForm().getChildList();
          rowsInPage = getForm().getColumnCount(); // the table's manager keeps a slot per column
          limitType = getItemLimit();
          break;
        case CTRL_TYPE_SUBFORM:
          if (getSubformForm() != null && getSubformForm().isSizeLimited())
          {
            applyMaxLength = true;
          }
          break;
        case CTRL_TYPE_CHECKBOX:
          style = getCheckStyle().getValue();
          break;
        default:
          break;
      }

      RuntimeFacade.notifyLayoutFull(getCreateCommand(), getTarget(), this, 0, style, null, tableControls, rowsInPage,
          applyMaxLength, aRefresh, 0, null, 0, limitType);

      if (getCtrlType() == ControlType.CTRL_TYPE_DOTNET)
      {
        getTask().registerDotNet(layoutIndex);
      }

      if (getCtrlType() == ControlType.CTRL_TYPE_TAB)
      {
        refreshOptions(0, true);
      }

      if (isColumn())
      {
        applyColumnWidth();
        getForm().setColumnStart(getLayer() - 1);
      }
      else if (isTable())
      {
        applyTableRowHeight();
        applyRowPlacement();
      }
    }
  }

  public String[] getOptionTexts(boolean forceRefresh)
  {
    CommonUtils.assertTrue(usesDcValues());
    int row = 0;
    String[] empty = new String[0];
    int currentRow = getCurrentRow(false);
    if (currentRow >= 0)
    {
      row = currentRow;
    }

    if (forceRefresh)
    {
      refreshItems(row);
    }

    String[] rowItemValues = (String[])itemValues.get(row);
    DcValues dcValues = getForm().getGuiContext().getDataView().getValues(itemSource);
    return filterVisibleLayers(itemsRefreshed ? concatArrays(rowItemValues, dcValues.getValues()) : empty, row);
  }

  public boolean hasValueAt(int aIndex)
  {
    if (aIndex >= 0)
    {
      String[] values = getDcValues().getValues();
      return values != null && aIndex < values.length && values[aIndex] != null;
    }
    return false;
  }

  public String[] getItemTexts(boolean forceRefresh)
  {
    int row = 0;
    String[] result = new String[0];
    int currentRow = getCurrentRow(true);
    if (currentRow >= 0)
    {
      row = currentRow;
    }

    if (usesDcValues())
    {
      DcValues dcValues = getTask().getDataView().getValues(itemSource);
      String[] rowItems = getRowItems(row, forceRefresh);
      if (itemsRefreshed)
      {
        result = concatArrays(rowItems, dcValues.getDisplayValues());
      }
    }
    else
    {
      result = getRowItems(row, forceRefresh);
    }

    itemsRequested = true;
    return filterVisibleLayers(result, row);
  }

  public void openDatePicker(int aLine)
  {
    RuntimeFacade.notifyLayoutOption(GuiCommand.DATE_PICKER_OPEN, this, aLine, false);
    RuntimeFacade.flushLayout();
  }

  /*
   * Checks that the property is on in all the parents of the control
   */
  public boolean isEnabledInParents(int aPropId)
  {
    ControlBase column = getForm().getControlColumn(this);
    ControlBase parent = getParentControl(true);
    if (parent == null)
    {
      return true;
    }
    if (!parent.getPropFlag(aPropId, true))
    {
      return false;
    }
    if (!parent.isOnSelectedLayer(this))
    {
      return false;
    }
    if (column != null && !column.getPropFlag(aPropId, true))
    {
      return false;
    }
    return parent.isEnabledInParents(aPropId);
  }

  protected void setRowFlag(boolean aRowFlag)
  {
    rowFlags.set(getCurrentRow(true), aRowFlag);
  }

  private void setDisplayName(String aDisplayName)
  {
    displayName = aDisplayName;
  }

  public void refreshOptions(int aRow, boolean shouldReset)
  {
    if (shouldReset)
    {
      resetSlot(aRow);
    }

    String[] texts = getItemTexts(shouldReset);
    if (isRadio() && getProp(303) == null)
    {
      // without a display list the radio gets empty names
      Arrays.fill(texts, "");
    }

    if (!isComboOrList() && !isRadio() && !isTab())
    {
      if (isTab())
      {
        refreshTabItems(aRow, shouldReset);
      }
    }
    else
    {
      RuntimeFacade.notifyLayoutStrings(GuiCommand.PROP_SET_ITEMS_LIST, this, aRow, texts);
    }

    if (getCtrlType() == ControlType.CTRL_TYPE_COMBO)
    {
      getProp(68).refreshDisplay(true);
    }
    else if (isRadio())
    {
      getProp(356).refreshDisplay(true);
    }
  }

  public void refreshProperties(boolean aForceRefresh)
  {
    if (propTable != null)
    {
      try
      {
        if (needsInit)
        {
          prepareProperties();
        }
        if (!propTable.applyAll(false, false, aForceRefresh))
        {
          CallbackHub.logInfo(String.format("MgControlBase '%s': Not all properties could be set", getName()));
        }
        if (needsInit)
        {
          if (isStaticControl())
          {
            getProp(19).refreshDisplay(true);
          }
          if (isContainer() || isFrameSet())
          {
            createPlacementLayout();
          }
          if (!isTree() || !aForceRefresh)
          {
            needsInit = false;
          }
        }
      }
      catch (Exception e)
      {
        CallbackHub.logInfo(String.format("Control '%s': %s", getName(), e.getMessage()));
      }
    }
  }

  @Override
  public String formatItem(int aStartingLen, FieldType aType, int aFmtLen, boolean aFormatOnly, FieldType aIsDataBase,
      boolean aIsUser, Holder<Boolean> aEvaluated)
  {
    return getTask().formatItem(aStartingLen, aType, aFmtLen, aFormatOnly, aIsDataBase, aIsUser, aEvaluated);
  }

  public void focusControl(ControlBase aControl, int aLine, boolean aPrepare)
  {
    if (aPrepare)
    {
      aControl.ensureDefaultProperty();
    }
    try
    {
      ClientManager.setFocus(aControl.getTask(), aControl, aLine);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public boolean hasDisplayItems(int aRow)
  {
    String[] rowItems = getRowItems(aRow, false);
    return getProp(303) != null && rowItems != null && rowItems.length > 0;
  }

  public MgMenu getContextMenu(boolean aCreate)
  {
    int menuId = getContextMenuId();
    MgMenu menu;
    if (menuId > 0)
    {
      Form ownerForm = getForm();
      Form menuForm = getForm().hasParent() ? getForm().getParentControl().getTopForm() : ownerForm;
      menu = ClientManager.createMenu(getTask().getSessionId(), getTask().getIndex(), menuId,
          MenuStyle.MENU_STYLE_CONTEXT, menuForm, aCreate);
    }
    else
    {
      menu = null;
    }
    return menu;
  }

  public void fillData(Form aForm, int aLayoutIndex)
  {
    if (getForm() == null)
    {
      bindForm(aForm);
    }
    this.layoutIndex = aLayoutIndex;

    // read the tags of the control until its closing tag
    while (handleTag(ClientManager.getStyleProvider().readTagName()))
    {
    }

    if (isRichText() && dataType.ordinal() != 0)
    {
      pictureString = "";
    }

    if (pictureString != null && dataType.ordinal() != 0)
    {
      setPicture(pictureString);
    }
    else
    {
      switch (getCtrlType())
      {
        case CTRL_TYPE_IMAGE:
        case CTRL_TYPE_BROWSER:
        case CTRL_TYPE_BUTTON:
          if (dataType.ordinal() == 0)
          {
            dataType = FieldType.ALPHA;
          }
          break;
        case CTRL_TYPE_TABLE:
        case CTRL_TYPE_COLUMN:
        case CTRL_TYPE_SUBFORM:
        case CTRL_TYPE_GROUP:
        case CTRL_TYPE_FRAME_SET:
        case CTRL_TYPE_FRAME_FORM:
        case CTRL_TYPE_CONTAINER:
        case CTRL_TYPE_LINE:
        case CTRL_TYPE_RICH_TEXT:
        case CTRL_TYPE_DOTNET:
          break;
        default:
          CallbackHub.logInfo(String.format("in MgControlBase.fillData(): missing datatype or picture string for control: %s",
              getName()));
          break;
      }
    }

    if (isTable())
    {
      getForm().setTable(this);
    }
    else if (isTree())
    {
      getForm().setTreeControl(this);
    }

    initArrays();

    if (isPlacedInGroup())
    {
      getForm().addGroupChild(this);
    }
    if (isGroup())
    {
      getForm().addGroupControl(this);
    }
  }

  protected void updateIfChanged(String aValue)
  {
    if (!isImageButton() && !isImage())
    {
      boolean wasNull = isNullValue();
      boolean changed = false;
      boolean different = isValueDifferent(aValue, false, false);

      // a three state check box may change only its null state
      if (!different && isThreeStateCheckbox())
      {
        if (wasNull != isEmptyWhenSet(aValue))
        {
          changed = true;
        }
      }
      else
      {
        changed = different;
      }

      if (changed || forced)
      {
        modified = true;
      }
    }
  }

  /*
   * Checks that all the characters of the value before the picture length
   * are mask characters or blanks
   */
  public boolean isBlankPrefix(String aValue)
  {
    int length = Math.min(picture.getTotalLength(), aValue.length());
    boolean retVal = false;
    for (int i = 0; i < length; i++)
    {
      if (!picture.isSignificantAt(i) && aValue.charAt(i) != ' ')
      {
        return retVal;
      }
    }
    retVal = true;
    return retVal;
  }

  private boolean refreshItemsIfNeeded(int aRow, boolean shouldReset)
  {
    if (usesDcValues())
    {
      int storedSource = getStoredItemSource();

      if (itemsRequested)
      {
        shouldReset = true;
      }
      itemsRequested = false;

      if (isDataCtrl() && storedSource != itemSource)
      {
        refreshOptions(aRow, true);
        setRowItemSource(itemSource);
        shouldReset = true;
      }
    }
    return shouldReset;
  }

  public ControlBase getParentControl(boolean aCheckSubformControl)
  {
    if (linkedParentIndex != -1)
    {
      return getForm().getControlAt(linkedParentIndex);
    }
    if (aCheckSubformControl && getForm().hasParent())
    {
      return getForm().getParentControl();
    }
    return null;
  }

  public void refreshControlValue(boolean aClear)
  {
    if (aClear)
    {
      clearRowValue();
    }

    try
    {
      if (!isDisposed())
      {
        if (maxLength > 0)
        {
          Holder<Boolean> evaluated = new Holder<>(false);
          String result = formatItem(maxLength, dataType, picture.getDisplayLength(), true, FieldType.SKIP, false, evaluated);
          setValueAndDisplay(result, Boolean.valueOf(result == null), false);
        }
        else if (boundField != null)
        {
          Boolean isNull = false;
          Holder<Boolean> nullHolder = new Holder<>(isNull);
          Holder<String> valueHolder = new Holder<>("");
          ((BaseTask)boundField.getViewMode()).getFieldValue(boundField, valueHolder, nullHolder);
          setValueAndDisplay(valueHolder.value, nullHolder.value, false);
        }
        else if (!isTable() && !isColumn() && !isFrameSet())
        {
          refreshDisplayValue(value);
        }
      }
    }
    catch (Exception e)
    {
      Logger.getInstance().logException(e);
    }
  }

  public void addSubControl(ControlBase aControl)
  {
    subControls.add(aControl);
  }

  public void updateIndicator(int aMode)
  {
    getPropValue(392, false);
  }

  public boolean canGetFocus(boolean checkContainerOnly)
  {
    return canEdit(true, checkContainerOnly);
  }

  public boolean isPropDefined(int aPropId)
  {
    return propTable.propExists(aPropId);
  }

  private void setCheckboxChecked(int aRow, String aValue)
  {
    CheckState2 state = getPropValue(390, false) && nullValue
        ? CheckState2.INDETERMINATE
        : ValueFormatter.toBoolean(aValue) ? CheckState2.CHECKED : CheckState2.UNCHECKED;
    RuntimeFacade.notifyLayoutObject(GuiCommand.PROP_SET_CHECK_BOX_CHECKED, this, aRow, state);
    RuntimeFacade.flushLayout();
  }

  protected void refreshTabItems(int aRow, boolean shouldReset)
  {
    String[] texts = getItemTexts(shouldReset);
    for (int i = 0; i < texts.length; i++)
    {
      texts[i] = escapeAmpersands(texts[i]);
    }

    if (!isRepeatable())
    {
      getProp(63).refreshDisplay(true);
      if (getProp(88) != null)
      {
        getProp(88).refreshDisplay(true);
      }
      getProp(65).refreshDisplay(true);
      getProp(66).refreshDisplay(true);
      getProp(401).refreshDisplay(true);
    }
  }

  /*
   * Checks that the child is on the layer selected by this control
   */
  public boolean isOnSelectedLayer(ControlBase aChild)
  {
    boolean selectable = isSelectable();
    if (selectable && !isRadio())
    {
      int layer = value != null ? getFirstSelectedIndex() + 1 : 0;
      int childLayer = aChild.getLayer();
      if (layer != childLayer && childLayer != 0)
      {
        return false;
      }
    }
    return true;
  }

  public ValidationDetails updateValidator(String aOldValue, String aNewValue)
  {
    if (!isTable() && !isColumn())
    {
      if (recreateValidator)
      {
        cachedValidator = null;
      }
      ValidationDetails validator = cachedValidator;
      if (validator == null)
      {
        cachedValidator = new ValidationDetails(aOldValue, aNewValue, sourceName, picture, this);
      }
      else
      {
        validator.setValue(aNewValue);
        cachedValidator.setName(aOldValue);
      }
      return cachedValidator;
    }
    return null;
  }

  /*
   * Translates the radio layer indexes to the indexes of the items
   */
  private int[] toOriginalIndexes(int[] aIndexes)
  {
    int[] originalIndexes = new int[aIndexes.length];
    for (int i = 0; i < aIndexes.length; i++)
    {
      int index = aIndexes[i];
      originalIndexes[i] = index;
      if (isRadio())
      {
        if (index < 0)
        {
          originalIndexes[i] = 0;
        }
        else
        {
          int currentRow = getCurrentRow(false);
          if (currentRow < 0)
          {
            currentRow = 0;
          }
          String[] order = (String[])itemOrder.get(currentRow);

          if (order != null && order.length > 0 && index < order.length)
          {
            originalIndexes[i] = Integer.parseInt(order[index]) - 1;
          }
        }
      }
    }
    return originalIndexes;
  }

  public boolean isFocusable(boolean aCheck)
  {
    return hasCustomFocus() ? canFocusCustom(aCheck) : aCheck && isPlainControl();
  }

  protected boolean setAttribute(String aName, String aValue)
  {
    if (aName.equals("type"))
    {
      setCtrlType(ControlType.fromValue(aValue.charAt(0)));
    }
    else if (aName.equals("data_ctrl"))
    {
      dataCtrl = XmlParser.toBoolean(aValue);
    }
    else if (aName.equals("text_area"))
    {
      XmlParser.toBoolean(aValue);
    }
    else if (aName.equals("linked_parent"))
    {
      setLinkedParentIndex(XmlParser.parseIntTrimmed(aValue));
    }
    else if (aName.equals("layer"))
    {
      layer = XmlParser.parseIntTrimmed(aValue);
    }
    else if (aName.equals("container"))
    {
      setContainerIndex(XmlParser.parseIntTrimmed(aValue));
    }
    else if (aName.equals("id"))
    {
      XmlParser.parseIntTrimmed(aValue);
    }
    else
    {
      if (!aName.equals("horAligmentIsInherited"))
      {
        return false;
      }
      horAlignInherited = XmlParser.parseIntTrimmed(aValue) == 1;
    }
    return true;
  }

  /*
   * Splits a comma separated list of items, honoring the escaped characters
   */
  private String[] splitItems(String aList, boolean aRemoveAmpersands, boolean aTrim)
  {
    String[] escapes = {"\\\\", "\\-", "\\,"};
    String[] placeholders = {"XX", "XX", "XX"};
    Character[] trimChars = new Character[1];
    Character space = ' ';
    int charIndex = 0;
    trimChars[0] = space;

    String protectedList = TextUtils.replaceEach(aList, escapes, placeholders);
    String[] tokens = TextUtils.splitBy(protectedList, ",");
    int length;
    if (protectedList != "")
    {
      length = tokens.length;
    }
    else
    {
      length = 0;
    }

    String[] result = new String[length];
    int i = 0;
    int itemStart = 0;
    while (i < length)
    {
      int commaIndex = protectedList.indexOf(',', itemStart);
      String protectedItem;
      String item;
      if (commaIndex == itemStart)
      {
        protectedItem = "";
        item = "";
      }
      else if (commaIndex == -1)
      {
        item = aList.substring(itemStart);
        protectedItem = protectedList.substring(itemStart);
      }
      else
      {
        item = aList.substring(itemStart, commaIndex);
        protectedItem = protectedList.substring(itemStart, commaIndex);
      }
      commaIndex++;

      if (item != null)
      {
        item = TextUtils.unescapeItem(item);
        if (aRemoveAmpersands && (isComboOrList() || isRadio()))
        {
          item = removeAmpersands(new StringBuilder(item));
        }
        protectedItem = TextUtils.unescapeItem(protectedItem);
        if (aRemoveAmpersands && (isComboOrList() || isRadio()))
        {
          protectedItem = removeAmpersands(new StringBuilder(protectedItem));
        }
      }

      if (protectedItem.indexOf('\\') >= 0)
      {
        StringBuilder builder = new StringBuilder();
        for (; charIndex < protectedItem.length(); charIndex++)
        {
          if (protectedItem.charAt(charIndex) != '\\')
          {
            builder.append(item.charAt(charIndex));
          }
          else if (charIndex == protectedItem.length() - 1)
          {
            builder.append(' ');
          }
        }
        item = builder.toString();
      }

      String cleaned = TextUtils.deleteChar(item, '\u0005');
      if (aTrim)
      {
        if (com.prirara.java.elemnts.TextUtils.trimTrailing(cleaned, trimChars).length() == 0)
        {
          result[i] = " ";
        }
        else
        {
          result[i] = com.prirara.java.elemnts.TextUtils.trimTrailing(cleaned, trimChars);
        }
      }
      else
      {
        result[i] = cleaned;
      }
      i++;
      itemStart = commaIndex;
      charIndex = 0;
    }
    return result;
  }

  public void setBoundField(TaskField aField)
  {
    this.boundField = aField;
    if (aField != null)
    {
      aField.addControl(this);
    }
  }

  public void setDataType(FieldType aType)
  {
    dataType = aType == FieldType.MEMO ? FieldType.ALPHA : aType;
  }

  public void setPictureString(String aPicture, int aFlag)
  {
    this.pictureString = aPicture;
    if (aFlag > 0)
    {
      recreateValidator = true;
    }
  }

  private int[] getIndexesFor(String aValue, int aRow, boolean aIsNull)
  {
    boolean multiple = isMultipleSelection();
    refreshItems(aRow);
    boolean isVector = getBoundField() != null && getBoundField().getType() == FieldType.BLOB_VECTOR;
    return getDcValues().matchIndexes(aValue, isVector, aIsNull, (String[])itemValues.get(aRow),
        (DecimalNumber[])numericValues.get(aRow), multiple);
  }

  public void refreshProperty(int aPropId, GuiCommand aCommand, boolean aValue, boolean aUpdateGui)
  {
    if (aValue && isLinkedToOther())
    {
      aValue = isEnabledInParents(aPropId);
    }
    if (aValue && isSubform() && aCommand == GuiCommand.PROP_SET_VISIBLE)
    {
      aUpdateGui = shouldUpdateVisibility();
      if (isHiddenSubform())
      {
        aValue = false;
      }
    }
    if (aUpdateGui)
    {
      if (aCommand == GuiCommand.PROP_SET_VISIBLE)
      {
        RuntimeFacade.notifyLayoutOptions(aCommand, this, getCurrentRow(false), aValue, !getNeedsInit());
      }
      else
      {
        RuntimeFacade.notifyLayoutOption(aCommand, this, getCurrentRow(false), aValue);
      }
    }
    refreshSubControls(aPropId, aCommand, aValue);
  }

  public void refreshSubControls(int aPropId, GuiCommand aCommand, boolean aValue)
  {
    if (isTable())
    {
      return;
    }
    for (int i = 0; i < subControls.size(); i++)
    {
      ControlBase subControl = subControls.get(i);
      if (!subControl.getNeedsInit())
      {
        boolean subValue = subControl.getPropFlag(aPropId, true) & aValue;
        if (subValue)
        {
          subValue = isOnSelectedLayer(subControl);
        }
        RuntimeFacade.notifyLayoutOption(aCommand, subControl, getCurrentRow(false), subValue);
        subControl.refreshSubControls(aPropId, aCommand, subValue);
      }
    }
    if (isSubform())
    {
      applySubformProperty(aPropId, aCommand, aValue);
    }
  }

  public boolean getPropValue(int aPropId, boolean aDefault)
  {
    Property prop = getProp(aPropId);
    return prop != null ? prop.getValueBoolean() : aDefault;
  }

  protected void refreshDisplayValue(String aValue)
  {
    int currentRow = getCurrentRow(true);
    if (currentRow < 0)
    {
      currentRow = 0;
    }
    if (isTree() && getTask().getDataView().isEmpty())
    {
      return;
    }

    String prevValue = (String)rowValues.get(currentRow);
    boolean prevNull = getRowFlag();
    boolean changed;
    if (FieldTypeChecks.isText(dataType))
    {
      changed = com.prirara.java.elemnts.TextUtils.trim(aValue) != com.prirara.java.elemnts.TextUtils.trim(prevValue)
          && (aValue == null || !com.prirara.java.elemnts.TextUtils.trim(aValue).equals(com.prirara.java.elemnts.TextUtils.trim(prevValue)));
      if (prevNull != nullValue)
      {
        changed = true;
      }
    }
    else
    {
      changed = aValue != prevValue && (aValue == null || !aValue.equals(prevValue));
      if (prevNull != nullValue)
      {
        changed = true;
      }
    }

    rowValues.set(currentRow, aValue);
    setRowFlag(nullValue);

    try
    {
      boolean refreshed;
      switch (getCtrlType())
      {
        case CTRL_TYPE_IMAGE:
        case CTRL_TYPE_SB_IMAGE:
          if (changed && value != null && value.length() >= 0)
          {
            updateImageData();
          }
          return;
        case CTRL_TYPE_BROWSER:
          if (changed && value != null && value.length() >= 0)
          {
            applyUrl();
          }
          return;
        case CTRL_TYPE_BUTTON:
        case CTRL_TYPE_RICH_TEXT:
        case CTRL_TYPE_TEXT:
        case CTRL_TYPE_RICH_EDIT:
          if (changed)
          {
            if (isImageButton())
            {
              setImageList(value);
            }
            else
            {
              refreshText();
            }
            if (isRichText())
            {
              setDisplayName(ClientManager.getControlValue(this));
            }
            refreshed = changed;
            break;
          }
          return;
        case CTRL_TYPE_TABLE:
        case CTRL_TYPE_COLUMN:
        case CTRL_TYPE_SUBFORM:
        case CTRL_TYPE_GROUP:
        case CTRL_TYPE_FRAME_SET:
        case CTRL_TYPE_FRAME_FORM:
        case CTRL_TYPE_CONTAINER:
        case CTRL_TYPE_LINE:
        case CTRL_TYPE_DOTNET:
        case CTRL_TYPE_LABEL:
        case CTRL_TYPE_STATUS_BAR:
        case CTRL_TYPE_SB_LABEL:
          return;
        case CTRL_TYPE_CHECKBOX:
          if (!changed && !((app.data.query.TableForm) getForm()).isInFormRefresh())
          {
            return;
          }
          setCheckboxChecked(currentRow, aValue);
          refreshed = changed;
          break;
        case CTRL_TYPE_TAB:
        case CTRL_TYPE_COMBO:
          refreshed = refreshItemsIfNeeded(currentRow, changed);
          if (refreshed)
          {
            int[] indexes = changed == refreshed && prevValue != null
                ? toLayerIndexes(getIndexesFor(prevValue, currentRow, prevNull)) : null;
            RuntimeFacade.notifyLayoutObjects(GuiCommand.PROP_SET_SELECTION, this, currentRow, value, indexes);
          }
          break;
        case CTRL_TYPE_TREE:
          if (changed && getForm().getCurrentRow() > 0)
          {
            refreshText();
          }
          refreshed = changed;
          break;
        case CTRL_TYPE_RADIO:
        {
          changed = refreshItemsIfNeeded(currentRow, changed);
          ControlBase focused = ClientManager.getFocusedControl();
          if (!changed && (!((app.data.query.TableForm) getForm()).isInFormRefresh() || focused != this))
          {
            return;
          }
          selectRadio(Integer.parseInt(value));
          refreshed = changed;
          break;
        }
        default:
          CallbackHub.logInfo(String.format("in MgControlBase.RefreshDisplayValue() unknown type: %s", getCtrlType()));
          refreshed = changed;
          break;
      }

      if (isSelectable() && refreshed)
      {
        refreshProperty(62, GuiCommand.PROP_SET_ENABLE, getPropValue(62, true), false);
        refreshProperty(61, GuiCommand.PROP_SET_VISIBLE, getPropValue(61, true), false);
      }
    }
    catch (Exception e)
    {
      CallbackHub.logInfo(String.format("in MgControlBase.RefreshDisplayValue() for control: %s", getName()));
    }
  }

  /*
   * Translates the radio item indexes to the indexes of the layer list
   */
  protected int[] toLayerIndexes(int[] aIndexes)
  {
    int[] layerIndexes = new int[aIndexes.length];
    for (int i = 0; i < aIndexes.length; i++)
    {
      int index = aIndexes[i];
      layerIndexes[i] = index;
      if (isRadio() && index >= 0)
      {
        int currentRow = getCurrentRow(false);
        if (currentRow < 0)
        {
          currentRow = 0;
        }
        String[] order = (String[])itemOrder.get(currentRow);
        if (order != null && order.length > 0)
        {
          layerIndexes[i] = -1;
          for (int j = 0; j < order.length; j++)
          {
            if (order[j].equals(Integer.toString(index + 1)))
            {
              layerIndexes[i] = j;
              break;
            }
          }
        }
      }
    }
    return layerIndexes;
  }

  /*
   * Removes single ampersands and keeps one of each doubled pair
   */
  private String removeAmpersands(StringBuilder aText)
  {
    if (aText != null)
    {
      int i = 0;
      while (i < aText.length())
      {
        if (aText.charAt(i) == '&')
        {
          if (i < aText.length() - 1)
          {
            int next = i + 1;
            if (aText.charAt(next) == '&')
            {
              i = next;
            }
          }
          aText = aText.delete(i, i + 1);
          continue;
        }
        i++;
      }
    }
    return aText != null ? aText.toString() : null;
  }

  /*
   * Keeps only the items of the visible layers list and records the layer
   * order of the row
   */
  private String[] filterVisibleLayers(String[] aItems, int aRow)
  {
    ArrayList<String> visibleItems = new ArrayList<>();
    ArrayList<String> visibleLayers = new ArrayList<>();
    Property layersProp = getProp(476);
    String layerList = "";
    String propValue;
    if (layersProp != null)
    {
      propValue = layersProp.getValue();
    }
    else
    {
      propValue = "";
    }
    if (propValue != null && com.prirara.java.elemnts.TextUtils.trim(propValue).length() != 0)
    {
      layerList = propValue;
    }

    if (layerList.length() > 0 && aItems.length > 0)
    {
      String[] layers = layerList.split(",");
      Integer layer = -1;
      for (int i = 0; i < layers.length; i++)
      {
        String token = layers[i].trim();
        if (visibleLayers.indexOf(token) == -1)
        {
          Holder<Integer> holder = new Holder<>(layer);
          boolean parsed = IntParser.tryParseInt(token, holder);
          layer = holder.value;
          if (parsed && layer.intValue() > 0 && layer.intValue() <= aItems.length)
          {
            visibleItems.add(aItems[layer.intValue() - 1].trim());
            visibleLayers.add(token);
          }
        }
      }
    }

    if (visibleItems.size() == 0)
    {
      itemOrder.set(aRow, new String[0]);
      itemOrder.set(aRow, new String[aItems.length]);
      for (int i = 0; i < aItems.length; i++)
      {
        ((String[])itemOrder.get(aRow))[i] = String.valueOf(i + 1);
      }
    }
    else
    {
      aItems = new String[visibleItems.size()];
      for (int i = 0; i < visibleItems.size(); i++)
      {
        aItems[i] = visibleItems.get(i);
      }
      itemOrder.set(aRow, new String[visibleLayers.size()]);
      for (int i = 0; i < visibleLayers.size(); i++)
      {
        ((String[])itemOrder.get(aRow))[i] = visibleLayers.get(i);
      }
    }

    if (getCtrlType() == ControlType.CTRL_TYPE_TAB)
    {
      RuntimeFacade.notifyLayoutStrings(GuiCommand.SET_TAB_LAYER_LIST, this, 0, (String[])itemOrder.get(0));
    }
    return aItems;
  }

  private static String[] concatArrays(String[] aFirst, String[] aSecond)
  {
    int firstLength;
    if (aFirst == null)
    {
      firstLength = 0;
    }
    else
    {
      firstLength = aFirst.length;
    }
    int secondLength;
    if (aSecond == null)
    {
      secondLength = 0;
    }
    else
    {
      secondLength = aSecond.length;
    }

    String[] result = new String[firstLength + secondLength];
    if (firstLength > 0)
    {
      copyArray(aFirst, 0, result, 0, firstLength);
    }
    if (secondLength > 0)
    {
      copyArray(aSecond, 0, result, firstLength, secondLength);
    }
    return result;
  }

  public static void copyArray(String[] aSource, int aSourceStart, String[] aTarget, int aTargetStart, int aLength)
  {
    for (int i = 0; i < aLength; i++)
    {
      aTarget[aTargetStart + i] = aSource[aSourceStart + i];
    }
  }

  public boolean getPropFlag(int aPropId, boolean aDefault)
  {
    Property prop = getPropIfExists(aPropId);
    return prop != null ? prop.getValueBoolean2() : aDefault;
  }

  public boolean getPropFlagAt(int aPropId, boolean aDefault, int aRow)
  {
    if (isItemProp(aPropId) && getForm().getCurrentRow() != aRow)
    {
      Property prop = getProp(aPropId);
      if (prop != null)
      {
        String rowValue = prop.getDisplayValue(aRow);
        if (rowValue != null)
        {
          aDefault = ValueFormatter.toBoolean(rowValue);
        }
      }
    }
    else
    {
      aDefault = getPropValue(aPropId, aDefault);
    }
    return aDefault;
  }

  /*
   * Displays the value of another control, keeping the state of this one
   */
  public void refreshFromControl(ControlBase aControl)
  {
    int currentRow = getCurrentRow(true);
    String savedValue = value;
    String savedRowValue = (String)rowValues.get(currentRow);
    boolean savedNull = nullValue;
    boolean savedFlag = getRowFlag();
    String newValue = aControl.formatValue(ClientManager.getControlValue(aControl));
    clearRowValue();
    setValueAndDisplay(newValue, Boolean.valueOf(isEmptyWhenSet(newValue)), true);
    restoreState(savedValue, savedRowValue, savedNull, savedFlag);
  }

  public void restoreState(String aValue, String aRowValue, boolean aNullValue, boolean aRowFlag)
  {
    setValue(aValue);
    rowValues.set(getCurrentRow(true), aRowValue);
    nullValue = aNullValue;
    setRowFlag(aRowFlag);
  }

  public void setValueAndDisplay(String aValue, Boolean isNull, boolean aIgnoreNullDisplay)
  {
    if (isDisposed())
    {
      return;
    }

    boolean shouldFormat = true;
    if (aValue == null)
    {
      setValue("");
      if (isNull)
      {
        aValue = Field.getNullValueForType(dataType);
      }
      else
      {
        aValue = Field.getDefaultValueForType(dataType);
      }
      if (aValue == null)
      {
        return;
      }
    }
    else if (isSelectable())
    {
      int currentRow = getCurrentRow(true);
      if (currentRow < 0)
      {
        currentRow = 0;
      }
      int[] indexes = toLayerIndexes(getIndexesFor(aValue, currentRow, isNull.booleanValue()));
      if (indexes[0] < 0 && isRadio() && childList == null)
      {
        // a radio alone on its field always has a selected item; of the radios on one field, the one
        // that holds the value shows it (selectRadio), and the others show none
        indexes[0] = 0;
        aValue = indexesToValues(Integer.toString(indexes[0]), currentRow);
        isNull = false;
        TaskField field = this.boundField;
        if (field != null && aValue != null)
        {
          ((BaseTask)field.getViewMode()).setFieldValue(this.boundField, aValue, isNull.booleanValue());
        }
      }
      setValue(CommonUtils.intArrayToString(indexes));
      shouldFormat = false;
    }

    if (shouldFormat)
    {
      if (!isCheckbox() && (this.boundField == null || !isNull || !this.boundField.hasDisplayValue() || aIgnoreNullDisplay))
      {
        try
        {
          if (isImage() && getDataType() == FieldType.BLOB || isImageButton())
          {
            setValue(aValue);
          }
          else if (this.boundField == null && isNull
              && (dataType == FieldType.NUMERIC || dataType == FieldType.DATE || dataType == FieldType.TIME
                  || dataType == FieldType.BOOLEAN))
          {
            setValue(aValue);
          }
          else
          {
            boolean inList = this.visibleInList;
            setValue(ValueFormatter.getInstance().formatDisplay(aValue, sourceName, picture, isComboOrList(),
                getTask().getIndex(), inList));
          }
          trimValue();
        }
        catch (Exception e)
        {
          setValue("");
          aValue = Field.getDefaultValueForType(dataType);
        }
      }
      else
      {
        if (isNull && !picture.isUnlimited() && aValue.length() > picture.getTotalLength())
        {
          aValue = aValue.substring(0, picture.getTotalLength());
        }
        setValue(aValue);
      }
    }

    nullValue = isNull;
    refreshDisplayValue(aValue);
  }

  public void setProp(int aPropId, String aValue)
  {
    if (propTable == null)
    {
      propTable = new PropTable(this);
    }
    propTable.setEntry(aPropId, aValue, this, 'C');
  }

  public boolean isValueDifferent(String aValue, boolean aIsNull, boolean aCheckNull)
  {
    try
    {
      String current = isRichText() ? getDisplayName()
          : getCtrlType() == ControlType.CTRL_TYPE_TEXT && FieldTypeChecks.isTemporalOrNumeric(dataType) ? getDisplayValue() : getValue();
      boolean currentNull = isNullValue();
      boolean valueChanged = !com.prirara.java.elemnts.TextUtils.trim(aValue).equals(com.prirara.java.elemnts.TextUtils.trim(current));
      if (valueChanged || !aCheckNull)
      {
        return valueChanged;
      }
      if (aIsNull != currentNull)
      {
        return true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  public void setChildList(ArrayList<ControlBase> aChildList)
  {
    childList = aChildList;
  }

  public boolean togglePopup(Boolean aClose)
  {
    Form topForm = getTopForm();
    if (aClose)
    {
      if (!topForm.hasEditorOnRoot())
      {
        return false;
      }
      topForm.discardEditor();
    }
    else if (topForm.hasEditorOnRoot())
    {
      topForm.discardEditor();
    }
    else
    {
      topForm.createInPlaceEditor(this);
    }
    return true;
  }

  /*
   * Initializes this control as a copy of the source control placed at the
   * given bounds
   */
  protected void initCopy(Form aForm, ControlBase aSource, Bounds aBounds)
  {
    setVirtual(true);
    setForm(aForm);
    setBoundField(aSource.getBoundField());
    refreshBoundField();
    aSource.detachFromField();
    picture = aSource.getPicture();
    dataType = aSource.dataType;

    DecimalNumber number = new DecimalNumber();
    number.setInt(aBounds.x);
    setProp(21, Integer.toString(number.intValue()));
    number.setInt(aBounds.y);
    setProp(22, Integer.toString(number.intValue()));
    number.setInt(aBounds.width);
    setProp(23, Integer.toString(number.intValue()));
    number.setInt(aBounds.height);
    setProp(24, Integer.toString(number.intValue()));

    setProp(71, "0");
    setProp(61, "1");
    setProp(53, aSource.isEditable() ? "1" : "0");
    setProp(452, "1");
    setProp(130, picture.isHourFlag() ? "1" : "0");

    number.setInt(HorizontalScrollBarMode.HORIZONTAL_SCROLL_BAR_WORD_WRAP.getValue());
    setProp(455, Integer.toString(number.intValue()));
    setProp(71, "1");

    number.setInt(aSource.getProp(51).getValueInt());
    setProp(51, Integer.toString(number.intValue()));
    number.setInt(aSource.getProp(50).getValueInt());
    setProp(50, Integer.toString(number.intValue()));
    number.setInt(aSource.getProp(132).getValueInt());
    setProp(132, Integer.toString(number.intValue()));
  }

  public boolean canEdit(boolean aCheckParents, boolean aCheckFocus)
  {
    boolean result = !isTable() && !isColumn() && !isFrameSet();

    BaseTask task = getTask();
    if (result)
    {
      result = !task.isRestricted();
    }

    if (result && task.getDataView().isEmpty())
    {
      Field field = this.boundField;
      if (field != null && ((app.field.FieldDefinition) field).isVirtual())
      {
        result = false;
      }
    }

    if (aCheckFocus)
    {
      result = result && getPropFlag(269, true);
    }

    if (result)
    {
      result = getPropFlag(62, true) && getPropFlag(315, true);
      if (result)
      {
        if (!isSubform())
        {
          TaskField field = this.boundField;
          result = field != null && field.getViewMode() == task || canParkWithoutField();
        }
        if (result && aCheckParents)
        {
          result = isEnabled() && isVisible();
        }
        if (result)
        {
          ControlBase table = parentControl;
          if (table != null && aCheckParents)
          {
            return table.getPropFlag(62, true) && parentControl.getPropFlag(61, true);
          }
        }
      }
    }
    return result;
  }

  public Form getSubformForm()
  {
    return null;
  }

  protected void applySubformProperty(int aPropId, GuiCommand aCommand, boolean aValue) {}

  public void afterCreate() {}

  /*
   * Called once the form's controls are loaded; a plain control has nothing to load
   */
  public void onInit() {}

  /*
   * Only subform controls can be locked; a plain control never is
   */
  public boolean isLocked()
  {
    return false;
  }

  /*
   * Binds this control back to its field, the counterpart of detachFromField
   */
  public void attachToField()
  {
    if (boundField != null)
    {
      boundField.addControl(this);
    }
  }

  protected boolean canFocusCustom(boolean aCheck)
  {
    return false;
  }

  public void onRefresh(boolean aRefresh) {}

  public boolean shouldRefreshValue()
  {
    return true;
  }

  public boolean isRepeatable()
  {
    return repeatable;
  }

  public void setRepeatable(boolean aRepeatable)
  {
    repeatable = aRepeatable;
    setIndexed(aRepeatable); // the form's table lists its indexed controls (Form.getChildren)
  }

  public void setVirtual(boolean aVirtual)
  {
    virtual = aVirtual;
  }

  public boolean isVirtual()
  {
    return virtual;
  }

  public int getLayer()
  {
    return layer;
  }

  /*
   * Items of tab, combo, list and radio controls come from the data control values
   */
  public boolean usesDcValues()
  {
    return isSelectable();
  }

  /*
   * Controls that show data but take no input
   */
  public boolean isStaticControl()
  {
    return isLabel() || isGroup() || isLine() || isImage();
  }

  public boolean isPlacedInGroup()
  {
    ControlBase parent = getParentControl(false);
    return parent != null && parent.isGroup();
  }

  public boolean isPrepared()
  {
    return !needsInit;
  }

  /*
   * The control is placed in a table and repeated on its rows
   */
  public boolean isTableChild()
  {
    return parentControl != null;
  }

  /*
   * A row of a table child is valid while the form holds it
   */
  public boolean isRowValid(int aRow)
  {
    return getForm().isRowValid(aRow);
  }

  /*
   * The control is linked to a layer of a parent control
   */
  public boolean isIndexSet()
  {
    return linkedParentIndex != -1;
  }

  public String getTypeName()
  {
    return getCtrlType().toString();
  }

  public boolean hasPicture()
  {
    return picture != null;
  }

  /*
   * Says whether the checkbox value stands for null (a three state check box's empty value); the
   * validation takes it as the null flag of the value
   */
  public Boolean isCheckChanged(String aValue)
  {
    return Boolean.valueOf(isEmptyWhenSet(aValue));
  }

  /*
   * Says whether the item at the index stands for null (its data control value's null flag, as
   * DcValues.matchIndexes finds a null value's item); the validation takes it as the null flag
   */
  public boolean isSelectionChanged(int aIndex)
  {
    String[] rowItemValues = (String[])itemValues.get(Math.max(getCurrentRow(true), 0));
    int length = rowItemValues != null ? rowItemValues.length : 0;
    DcValues dcValues = getDcValues();
    return dcValues != null && aIndex >= length && dcValues.getBooleanValue(aIndex - length);
  }

  @Override
  public Property getItem(int aPropId)
  {
    return getProp(aPropId);
  }

  @Override
  public Form getControl()
  {
    return getForm();
  }

  /*
   * A control is active once its properties were prepared
   */
  @Override
  public boolean isActive()
  {
    return isPrepared();
  }

  public boolean isDisposed()
  {
    return form == null;
  }

  /*
   * Buttons and browsers may be parked on without a data field
   */
  protected boolean canParkWithoutField()
  {
    return isButton() || isBrowser();
  }

  /*
   * Input controls may be parked on by default
   */
  public boolean isDefaultOn()
  {
    return !isStaticControl() && !isTable() && !isColumn() && !isFrameSet();
  }

  protected boolean hasCustomFocus()
  {
    return false;
  }

  public boolean isHiddenSubform()
  {
    return false;
  }

  public boolean shouldUpdateVisibility()
  {
    return true;
  }

  /*
   * Multi-line text: property 71 is the control's multi-line option
   */
  public boolean isMultiLine()
  {
    return getPropFlag(71, false);
  }

  /*
   * The native control exists once the control was prepared and while it is on a form
   */
  public boolean hasGuiControl()
  {
    return isPrepared() && !isDisposed();
  }

  public boolean hasPendingRefresh()
  {
    return refreshRequired;
  }

  /*
   * Other controls show the same field
   */
  public boolean hasSharedField()
  {
    return boundField != null && boundField.getControls().size() > 1;
  }

  /*
   * A new format makes the validator be built again for it
   */
  public void prepareFormat()
  {
    recreateValidator = true;
  }

  /*
   * The range of the control (property 126) is computed by an expression
   */
  public boolean hasRangeExpression()
  {
    Property range = getPropIfExists(126);
    return range != null && range.hasExpression();
  }

  /*
   * The range of the control (property 126): the computed value, or the value it was defined with
   */
  public String getRangeValue(boolean aEvaluate)
  {
    Property range = getPropIfExists(126);
    if (range == null)
    {
      return null;
    }
    return aEvaluate ? range.getValue() : range.getOriginalValue();
  }

  public boolean isInvalidated()
  {
    return invalidated;
  }

  public void setInvalidated(boolean aInvalidated)
  {
    invalidated = aInvalidated;
  }

  /*
   * The picture holds mask characters besides the input positions
   */
  public boolean isMasked()
  {
    return picture != null && picture.getLiteralLength() > 0;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
