/*
 * Holds the state a control's view needs beyond Android's own: style flags, sizes, texts, link
 * colours, references to related rows and controls, and a list of child views. Most fields are
 * package-private, so classes in com.torrazo.unipaas.gui.low read and write them directly while
 * others go through the accessors. Some accessors share a field: setVisible and setHidden both
 * write hidden, and isEnabled reads the scrollable flag. Nothing here validates or copies what it
 * is given, and reset is the only method that clears more than one field.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import app.layout.Placement;
import app.view.ViewWrapperBase;
import com.torrazo.unipaas.gui.ButtonType;
import com.torrazo.unipaas.gui.GradientStyle;
import com.torrazo.unipaas.gui.ImageStyle;
import com.torrazo.unipaas.gui.MenuHolder;

import java.util.ArrayList;

/**
 * Cross-view state for data and decoration.
 */
public class ViewTag {

  private String         hint;
  /**
   * Read and written both through isActive and setActive and directly by package code.
   */
  boolean        active;
  private String         subtitle;

  /**
   * Null until setBounds is called; callers of getBounds must handle a missing rectangle.
   */
  private Rect           bounds       = null;
  private BitmapDrawable background;
  private ImageStyle     container;

  private int            gravity;

  String         imageName;

  //boolean style flags
  boolean scrollable;
  boolean clipped;
  boolean parentWindow;
  boolean pendingRedraw;
  /**
   * checked, selected and zOrder are public with no accessors; zOrder is 0 until assigned.
   */
  public boolean checked;
  boolean focusable;
  public boolean selected;
  public int zOrder;
  private ControlWrapper format;
  private String name;
  private boolean    autoSize;
  boolean borderless;
  boolean     readOnly;
  Placement   placement;

  /**
   * Boxed so that null can mean "not set", separate from an explicit zero.
   */
  Integer     borderWidth;
  Integer     padding;
  Integer     margin;
  Integer     minHeight;
  /**
   * maxWidth and minWidth have no setters in this class, so only code in this package assigns
   * them; until then they are null.
   */
  Integer     maxWidth;
  Integer     minWidth;
  boolean     multiLine;
  /**
   * Written by setTag; there is no getter, so it is read directly within the package.
   */
  String      tag;
  String      caption;
  String      errorText;
  ButtonType  buttonType;
  boolean     wrap;
  /** The tab page the user picked (a tab control's title or page), Integer.MIN_VALUE when none is pending. */
  int         rowIndex = Integer.MIN_VALUE;
  private TableColumnHeader alignment;
  private ControlLayout textStyle;
  /**
   * Defaults to NONE so a view without an explicit scale mode still has a non-null value.
   */
  GradientStyle scaleMode = GradientStyle.NONE;

  private MenuHolder eventSource;
  private boolean isEditable;
  private ControlRef dataRow;
  private View view;
  private ControlRef footerRow;
  private ControlRef headerRow;
  private ControlRef lastFocused;

  /**
   * Set on the views that hold a subform's content.
   */
  boolean subform;

  // link label state: visited and hovered, with the colours of those states (null when not set)
  boolean visited;
  boolean hovered;
  /**
   * setLinkForeColor and setLinkBackColor write these two; the hover colours have no setter and
   * stay null until package code assigns them.
   */
  Integer visitedForeColor;
  Integer visitedBackColor;
  Integer hoverForeColor;
  Integer hoverBackColor;

  /**
   * Created once per state and never replaced, so getChildren always returns the same live list
   * that callers may modify.
   */
  private ArrayList children = new ArrayList();
  private boolean dirty;
  // the control's own visibility, as last set through setVisible or setHidden
  private boolean hidden;

  /**
   * The data view bound to this one; getDataView and setDataView use it, and reset clears it.
   */
  ViewWrapperBase dataView;

  /**
   * Shares the hidden field with setVisible, so whichever is called last wins: setHidden(true)
   * then setVisible(true) leaves the control visible.
   */
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setVisible(boolean visible) {
    this.hidden = !visible;
  }

  public boolean isVisible() {
    return !hidden;
  }

  /**
   * Forgets the child views and the bound data view, once a container's children were removed.
   */
  public void reset() {
    // Bounds, flags, texts and the view itself are kept; only the child list and dataView are
    // dropped, and the list is cleared in place so holders of getChildren see it empty.
    children.clear();
    dataView = null;
  }

  public final void setScrollable(boolean scrollable) {
    this.scrollable = scrollable;
  }

  // The enabled state setControlEnabled stores through setScrollable.
  public final boolean isEnabled() {
    return scrollable;
  }

  public final void setTag(String tag) {
    this.tag = tag;
  }

  public Rect getBounds() {
    return bounds;
  }

  /**
   * Keeps the caller's Rect itself, so later changes the caller makes to it show through
   * getBounds.
   */
  public void setBounds(Rect bounds) {
    this.bounds = bounds;
  }

  public BitmapDrawable getBackground() {
    return background;
  }

  /**
   * null is accepted and is what getBackground then returns.
   */
  public void setBackground(BitmapDrawable bitmap) {
    this.background = bitmap;
  }

  public ImageStyle getContainer() {
    return container;
  }

  public void setContainer(ImageStyle container) {
    this.container = container;
  }

  public final void setGravity(int grav) {
    this.gravity = grav;
  }

  /**
   * 0 until setGravity is called.
   */
  public final int getGravity() {
    return gravity;
  }

  /**
   * No getter: imageName is read directly by package code.
   */
  public void setImageName(String imageName) {
    this.imageName = imageName;
  }

  public ControlWrapper getFormat() {
    return format;
  }

  public void setFormat(ControlWrapper format) {
    this.format = format;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isAutoSize() {
    return autoSize;
  }

  public void setAutoSize(boolean autoSize) {
    this.autoSize = autoSize;
  }

  public ControlRef getDataRow() {
    return dataRow;
  }

  public void setDataRow(ControlRef dataRow) {
    this.dataRow = dataRow;
  }

  public MenuHolder getEventSource() {
    return eventSource;
  }

  public void setEventSource(MenuHolder eventSource) {
    this.eventSource = eventSource;
  }

  /**
   * Accepts null, which leaves padding unset rather than zero.
   */
  public final void setPadding(Integer param) {
    this.padding = param;
  }

  public final void setMargin(Integer param) {
    this.margin = param;
  }

  public final void setBorderWidth(Integer param) {
    this.borderWidth = param;
  }

  public final void setMinHeight(Integer param) {
    this.minHeight = param;
  }

  /**
   * Get control's alignment
   * @return
   */
  public TableColumnHeader getAlignment() {
    return alignment;
  }

  /**
   * Set control's alignment
   * @param alignment - state to set
   */
  public void setAlignment(TableColumnHeader alignment) {
    this.alignment = alignment;
  }

  public View getView() {
    return view;
  }

  public void setView(View view) {
    this.view = view;
  }

  /**
   * Independent of readOnly: setEditable does not change that field, so the two can disagree.
   */
  public boolean isEditable() {
    return isEditable;
  }

  public void setEditable(boolean isEditable) {
    this.isEditable = isEditable;
  }

  public ControlRef getHeaderRow() {
    return headerRow;
  }

  public void setHeaderRow(ControlRef headerRow) {
    this.headerRow = headerRow;
  }

  /**
   * The control (and row) of a form's view that had the focus last.
   */
  public ControlRef getLastFocused() {
    return lastFocused;
  }

  public void setLastFocused(ControlRef lastFocused) {
    this.lastFocused = lastFocused;
  }

  /**
   * Only sets the flag; which colour then applies is up to whoever reads visited and the visited
   * colours.
   */
  public void setVisited(boolean visited) {
    this.visited = visited;
  }

  /**
   * The link colours of the visited state.
   */
  public void setLinkForeColor(Integer color) {
    visitedForeColor = color;
  }

  public void setLinkBackColor(Integer color) {
    visitedBackColor = color;
  }

  // Intentionally does nothing.
  public final void setSkipLayout(boolean skipLayout) {
  }

  public ControlLayout getTextStyle() {
    return textStyle;
  }

  public void setTextStyle(ControlLayout textStyle) {
    this.textStyle = textStyle;
  }

  public ControlRef getFooterRow() {
    return footerRow;
  }

  public void setFooterRow(ControlRef footerRow) {
    this.footerRow = footerRow;
  }

  /**
   * @return the dirty
   */
  public final boolean isDirty() {
    return dirty;
  }

  /**
   * @param dirty the dirty to set
   */
  public final void setDirty(boolean dirty) {
    // Only stores the flag; nothing in this class clears it automatically.
    this.dirty = dirty;
  }

  /**
   * multiLine has no setter here; it is false until package code sets it.
   */
  public final boolean isMultiLine() {
    return multiLine;
  }

  /**
   * @return the hint
   */
  public final String getHint() {
    return hint;
  }

  /**
   * @param hint the hint to set
   */
  public final void setHint(String hint) {
    this.hint = hint;
  }

  /**
   * @return the caption
   */
  public final String getCaption() {
    // caption has no setter here and is assigned directly within the package.
    return caption;
  }

  public final boolean isBorderless() {
    return borderless;
  }

  /**
   * @param subtitle the subtitle to set
   */
  public final void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  /**
   * @return the subtitle
   */
  public final String getSubtitle() {
    return subtitle;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * pendingRedraw is false until package code sets it, and nothing in this class clears it.
   */
  public final boolean isPendingRedraw() {
    return pendingRedraw;
  }

  /**
   * @return the linkedView
   */
  public final ViewWrapperBase getDataView() {
    return dataView;
  }

  /**
   * @param linkedView the linkedView to set
   */
  public final void setDataView(ViewWrapperBase linkedView) {
    this.dataView = linkedView;
  }

  /**
   * @return the rowIndex
   */
  public final int getRowIndex() {
    // Compare with Integer.MIN_VALUE to test for none; 0 is a real index, not the empty marker.
    return rowIndex;
  }

  /**
   * @param rowIndex the rowIndex to set
   */
  public final void setRowIndex(int rowIndex) {
    this.rowIndex = rowIndex;
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public ArrayList getChildren() {
    return children;
  }
}
