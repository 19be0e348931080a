/*
 * Abstract table built on TableContainer. It keeps a list of TableRowInfo items with their row
 * indexes, a TableColumnList of header columns, and the border, background, divider and header
 * styling applied to its list view and header layout. Subclasses supply setItemData and
 * scrollRowsTo. The row height and the visible row count derive from each other through the list's
 * layout height, depending on whether setRowHeight has locked the height. The SwipeTableManager is
 * looked up once through ViewUtils and then gives column widths, the disabled state and page
 * refresh. initialize creates rows and items2, so it must run before the item and column methods.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.Paintable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.CommonUtils;
import app.common.DefaultColors;
import app.common.Logger;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Holder;
import com.torrazo.core.R;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.ScrollDirection;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.SwipeTableManager;
import com.torrazo.unipaas.gui.low.TableEventHandler;
import com.torrazo.unipaas.gui.low.TableManager;
import com.torrazo.unipaas.gui.low.ViewUtils;

import java.util.ArrayList;

/**
 * table like control
 */
public abstract class TableControl extends TableContainer implements
		IBorder, ICornerRadius, Paintable {

  /**
   * Interface used for table item data refresh.
   */
  public interface ItemChangeListener {
    void onItemChanged(Object object, TableRowWrapper itemWrapper);
  }


  /**
   * Cached table manager; it stays null until getAdapter3 first looks it up.
   */
  SwipeTableManager adapter2 = null;
  private TableColumnList rows;
  
 

  /**
   * Returns the {@link SwipeTableManager} of this control, fetching it on
   * first use.
   * 
   * @return the table manager
   */
private SwipeTableManager getAdapter3() {
	// The cast assumes that the wrapper registered for this view is a SwipeTableManager; once
	// found, it is reused.
	if (adapter2 == null) {
		this.adapter2 = (SwipeTableManager)ViewUtils.getControlWrapper(this);
	}
    return adapter2;
  }  

  /**
   * One TableRowInfo per row; addItem and removeItem keep each item's rowIndex equal to its list
   * position.
   */
  protected ArrayList<TableRowInfo> items2;
  public ItemChangeListener itemListener; // refreshes the items when an item changes
  /**
   * First row that onLayout scrolls the list to.
   */
  protected int startIndex;

  /**
   * Pixel distance of the start row from the list top, used together with startIndex in onLayout.
   */
  protected int topIndex = 0;
  protected int rowHeight = 0;

  private boolean rightToLeft = false;

  /**
   * Rows that fit in the list height; while it is 0, the row height is not computed.
   */
  public int visibleCount;

  /**
   * True after setRowHeight. The row height then stays fixed and visibleCount is derived from it
   * instead.
   */
  public boolean heightLocked;
  public boolean forceRefresh;
  public int anchorIndex;

  // used to compute offsets from the end of the control
  private int totalCount;

  protected int loadedCount = 0;

  MgColor backgroundColor;

  private boolean fillParent;

  private MgColor headerColor;
  private MgColor textColor;

  // header offset from the top and the horizontal scroll offset of the rows
  public int topOffset;
  public int scrollOffset;
  // whether rows follow the table's placement, and the row height the table was designed with
  public boolean rowPlacement;
  public int orgRowHeight;

  public TableControl(Context context) {
    super(context);

    this.setShowLineDividers(false);

  }

  public TableControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    setPadding(2, 2, 2, 2); 
    defaultBackground = new ColorDrawable(Color.WHITE);
    GuiUtils.setViewAlpha(this, false);
  }

  private void onInitTable() {
  }

  /** The table is hidden while it loads (from its creation) and shown when its loading ends. */
  public void onLoadingChanged(boolean loading) {
    GuiUtils.setViewAlpha(this, !loading);
  }

  

  MgColor borderColor;
  int cornerRadius = 2;
  int borderWidth = 1;
  boolean borderVisible = true;
  private boolean showDividers;

  @Override
  public MgColor BorderColor() {
    // Created on first read as transparent, so the border and divider code always gets a colour.
    if (borderColor == null) {
      borderColor = new MgColor(DefaultColors.TRANSPARENT);
    }

    return borderColor;
  }

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }

  @Override
  public int BorderWidth() {
    return borderWidth;
  }

  @Override
  public int CornerRadius() {
    return cornerRadius;
  }

  public void disposeItem(TableRowInfo item) {
    try {
      // Any failure in the dispatch is printed and reported through assertWithMessage with a false
      // condition, not thrown to the caller.
      TableEventHandler.getInstance().dispatch(
          EventHandler.EventType.DISPOSE_ITEM, this, item);
    } catch (Exception e) {
      e.printStackTrace();
      CommonUtils.assertWithMessage("Unexpected exception occurred.", false);
    }
  }

  public TableRowInfo getItem(int index) {
    // index must be in 0..size-1; the assert checks this before get is called.
    CommonUtils.assertTrue(index >= 0 && index < items2.size());
    return items2.get(index);
  }

  // return index from end of table
  private int fromEnd(int offset) {
    // Example: with totalCount 500 and offset 380, the result is 120.
    return totalCount - offset;
  }

  @Override
  public void setBackgroundColor(MgColor stateColor) {
    if (stateColor != null) {
      this.backgroundColor = stateColor;
      refreshBackground();
      // notifyDataSetChanged redraws the row views in the new colour; a null colour changes
      // nothing.
      getTableAdapter().notifyDataSetChanged();
    }
  }

  @Override
  public void setBorderVisible(boolean visible) {
    this.borderVisible = visible;
    // Hiding the border also sets its width to 0, which itself refreshes the background. Showing
    // the border again does not restore the old width.
    if (!visible) {
      setBorderWidth(0);
    }
    refreshBackground();
  }

  @Override
  public void setCornerRadius(int radius) {
    this.cornerRadius = radius;
    refreshBackground();
  }

  @Override
  public void setBorderColor(MgColor color) {
    this.borderColor = color;
    // Dividers are rebuilt in the new colour only while they are shown; setShowLineDividers builds
    // them from BorderColor when they are turned on.
    if (showDividers) {
      dividerDrawable = new ColorDrawable(ViewUtils.toArgb(this.BorderColor(),ViewUtils.alwaysTrue(this)));
      getListView().setDivider(dividerDrawable);
      getListView().setDividerHeight(1);
    }
    refreshBackground();
  }

  public boolean ShowLineDividers() {
    return this.showDividers;
  }

  public int TitleHeight() {
    return getTableHeaderLayout().getLayoutParams().height;
  }

  public abstract void setItemData(int index, ScrollDirection down);

  /*
   * updates the number of loaded rows to the given value
   */
  public abstract void scrollRowsTo(int value);

  public void setCurrentRow(int i) {
    scrollRowsTo(i);
  }

  public void scrollToRow(int index, boolean offsetIsSet) {
    scrollToRowWithTop(index, offsetIsSet);
  }

  public boolean scrollToRowWithTop(int index, boolean offsetIsSet) {
    // The base version moves nothing and returns false.
    return false;
  }

  public void setShowLineDividers(boolean showLineDividers) {
    this.showDividers = showLineDividers;
    if (!showDividers) {
      // Before the divider is cleared, the current one is kept in dividerDrawable.
      if (getListView().getDivider() != null)
        dividerDrawable = getListView().getDivider();
      getListView().setDivider(null);
    } else {
      dividerDrawable = new ColorDrawable(ViewUtils.toArgb(this.BorderColor(),ViewUtils.alwaysTrue(this)));
      getListView().setDivider(dividerDrawable);
      getListView().setDividerHeight(1);
    }
    invalidate();
  }

  Drawable dividerDrawable;

  /**
   * Sets the text color for the headers.
   * 
   * @param mgColor
   */
  public void setTextColor2(MgColor mgColor) {
    // The same instance is ignored, and a system colour is not stored and leaves header text as it
    // is. Otherwise every header in rows gets the colour as ARGB.
    if (textColor != mgColor) {
      if (!mgColor.getSystemColorSet()) {
        textColor = mgColor;
        for (int i=0; i<this.getRowCount(); i++){
          this.rows.get(i).getHeaderItem().setTextColor(Color.argb(textColor.getAlpha(),textColor.getRed(), textColor.getGreen(), textColor.getBlue()));
        }
      }
    }
  }

  /**
   * Returns the background colour; refreshBackground reads it through this method.
   */
  public MgColor init() {
    return backgroundColor;
  }

  /**
   * 
   * @return the number of items
   */
  public int getItemsCount() {
    return items2.size();
  }

  public int getLoadedCount() {
    return loadedCount;
  }

  public boolean isRightToLeft() {
    return rightToLeft;
  }

  public int getRowHeight() {
    // Unless the height is locked, it is recomputed from the list height on every read.
    if (!heightLocked)
      computeRowHeight();
    return rowHeight;
  }

  public boolean isFirstRowHidden() {
    return fillParent;
  }

  public int getStartIndex() {
    return startIndex;
  }

  @Override
  public void refreshBackground() {
    // Nothing happens until a background colour has been set.
    if (init() != null) {
      int color = -1;
      if (!init().getSystemColorSet()) {
        int borderArgb = ViewUtils.toArgb(BorderColor(), ViewUtils.alwaysTrue(this));
        // The fill colour depends on whether the table manager reports the control as disabled.
        color = ViewUtils.toArgb(init(), !getAdapter3().isDisabled());
        GuiUtils.setBackgroundCompat(this,
            new CustomBackgroundDrawable(color, init().getAlpha(), borderArgb, 0, BorderWidth(), this));
        GuiUtils.setBackgroundCompat(getTableHeaderLayout(),
            new CustomBackgroundDrawable(getResources().getColor(R.color.table_header), 255, borderArgb, 0, 0,
                getTableHeaderLayout()));
      } else {
        GuiUtils.setBackgroundCompat(this,
            new CustomBackgroundDrawable(Color.WHITE, init().getAlpha(), Color.BLACK, 0, 1, this));
        GuiUtils.setBackgroundCompat(getTableHeaderLayout(),
            new CustomBackgroundDrawable(getResources().getColor(R.color.table_header), 255, Color.BLACK, 0, 0,
                getTableHeaderLayout()));
      }
      getListView().setCacheColorHint(color);
      // A hint of 0, a fully transparent ARGB value, also turns off the list's scrolling cache.
      if (color == 0) {
        getListView().setScrollingCacheEnabled(false);
      }
    }
  }

  protected void computeRowHeight() {
    if (visibleCount != 0) {
      // Example: a list height of 400 with visibleCount 8 gives rowHeight 50; integer division
      // drops any remainder.
      rowHeight = getListView().getLayoutParams().height / visibleCount;
    }
  }

  public void refreshRowHeight(boolean firstTime) {
    if (visibleCount != 0) {
      // firstTime forces the computation even when the height is locked.
      if (!heightLocked || firstTime) {
        rowHeight = getListView().getLayoutParams().height / visibleCount;
      }
    }
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction,
      Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    Logger.getInstance().logDev(
        "TableControl::onLayout %s %d %d %d %d parent=%s", this, l, t, r, b,
        getParent());

    // While touching, the list is not moved back to startIndex and topIndex by layout passes.
    if (!isTouching()) {
      getListView().setSelectionFromTop(getStartIndex(),
          getTopIndexDistanceFromTop());
    }

    super.onLayout(changed, l, t, r, b);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    try {
      // The RESIZE event runs before the header widths are refreshed; any exception is only
      // printed.
      TableEventHandler.getInstance().dispatch(
          EventHandler.EventType.RESIZE, this, null);
      refreshHeaderVisibility();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fixes the row height; the visible row count then follows the list height.
   */
  public void setRowHeight(int height) {
    rowHeight = height;
    // Locking stops getRowHeight and refreshRowHeight(false) from overwriting this value.
    heightLocked = true;
    computeVisibleCount();
  }

  /**
   * The width that offsets from the end of the control are measured from.
   */
  public void setSize(int size) {
    totalCount = size;
  }

  /**
   * Redraws the table background and the rows, after the row colors changed.
   */
  public void refreshColors() {
    refreshBackground();
    if (getTableAdapter() != null)
      getTableAdapter().notifyDataSetChanged();
  }

  /**
   * Called after new bounds were given to the list and the header: the row height follows the
   * list height and the header cells follow the column widths.
   */
  public void updateLayout() {
    refreshRowHeight(false);
    refreshHeaderVisibility();
    requestLayout();
  }

  public void computeVisibleCount() {
    if (rowHeight != 0 && heightLocked) {
      // Example: a list height of 400 and a row height of 50 give 8 visible rows.
      visibleCount = getListView().getLayoutParams().height / rowHeight;
    }
  }

  // the original view background
  private Drawable defaultBackground;

  @Override
  public Drawable getDefaultBackground() {
    return defaultBackground;
  }

  public void refreshHeaderVisibility() {
    int headersCount = getRowCount();

    TableManager adp = getAdapter3();

    for (int i = 0; i < headersCount; i++) {
      // Header child i matches column i of the table manager. A hidden column gets width 0 and
      // INVISIBLE, so the headers after it move left.
      LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) getTableHeaderLayout().getChildAt(i).getLayoutParams();

      int width = adp.getColumn(i).isVisible() ? adp.getColumn(i).getWidth()
          : 0;

      headerParams.width = width;

      getTableHeaderLayout().getChildAt(i).setLayoutParams(headerParams);
      getTableHeaderLayout().setGravity(Gravity.LEFT);
      getTableHeaderLayout().getChildAt(i).setVisibility(adp.getColumn(i).isVisible() ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public void setBackgroundColor(int color) {
    super.setBackgroundColor(color);
  }

  /**
   * Initializes a table.
   */
  public void initialize() {
    this.onInitTable();

    this.onLoadingChanged(true);

    // initialize new values
    this.rows = new TableColumnList(this);

    this.items2 = new ArrayList<TableRowInfo>();
    // Whichever item changed, every item is refreshed and then the manager's page, if there is a
    // manager.
    itemListener = new ItemChangeListener() {
      @Override
      public void onItemChanged(Object caller, TableRowWrapper itemWrapper) {
        // the row data must be refreshed
        for (TableRowInfo item : items2) {
          item.refresh();
        }

        TableManager adp = getAdapter3();
        if (adp != null)
          adp.refreshPage();
      }
    };
  }

  /**
   * Sets the distance of the top item from the top of the list.
   * 
   * @param value
   */
  public void setTopIndexDistanceFromTop(int value) {
    topIndex = value;
  }

  public int getTopIndexDistanceFromTop() {
    return topIndex;
  }

  /**
   * Sets header color.
   * 
   * @param mgColor
   */
  public void setHeaderColor(MgColor mgColor) {
    // As in setTextColor2, the same instance or a system colour leaves the header unchanged.
    if (headerColor != mgColor) {
      if (!mgColor.getSystemColorSet()) {
        headerColor = mgColor;
        GuiUtils.setBackgroundCompat(getTableHeaderLayout(), new ColorDrawable(Color.argb(headerColor.getAlpha(),
            headerColor.getRed(), headerColor.getGreen(), headerColor.getBlue())));
      }
    }
  }

  public int getXCorner() {
    return getScrollX();
  }

  public int getYCorner() {
    return getScrollY();
  }

  /**
   * Columns are reset, not removed, so getRowCount is unchanged.
   */
  public void removeRowsFrom(int index) {
    // reset the columns starting at the given index
    for (int i = index; i < this.rows.size(); i++) {
      rows.get(i).reset();
    }
  }

  @Override
  public void setBorderWidth(int width) {
    this.borderWidth = width;
    refreshBackground();
  }

  public void setHeaderHeight(int height) {
    LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) this.getTableHeaderLayout().getLayoutParams();
    headerParams.height = height;
    this.getTableHeaderLayout().setLayoutParams(headerParams);
    // The list's parent is the SwipeRefreshLayout. Its params lose the header height and are then
    // set on the list view; for example, 600 with a 40 header leaves 560.
    SwipeRefreshLayout listParams = (SwipeRefreshLayout) getListView().getParent();
    LinearLayout.LayoutParams listParams2 = (LinearLayout.LayoutParams) listParams .getLayoutParams();
     listParams2.height -= height;
    getListView().setLayoutParams(listParams2);
  }

  public MgSwipeRefreshLayout getSwipeRefreshLayout() {
    return (MgSwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
  }

  public int getRowCount() {
    return this.rows.size();
  }

  public View getContainerView() {
    View control = TableControl.this;
    
    // The table must sit inside a ControlView or an MgGroupBox, since the walk goes up through the
    // parents until it finds one.
    while(!(control instanceof ControlView) && !(control instanceof MgGroupBox)) {
      control = (View)control.getParent();
    }
    
    return control;
  }

  public TableColumnList getRows() {
    return rows;
  }
  
  public void setSelectedItems(Integer[] fieldColumnIndexes){
	  rows.reorderColumns(fieldColumnIndexes);
  }
  public Bounds measureRange(int idx, int format) {
	    Bounds result = new Bounds();
	    // if last is requested measure all the columns
	    int count = idx == Integer.MAX_VALUE ? rows.size() : idx;
	    for(int i = 0; i < count; i++ ){
	    	// x is the sum of the widths of the columns before idx; widths 100, 80 and 60 with idx
	    	// 2 give x 180 and width 60.
	    	result.setX(result.getX() + rows.get(i).getWidth());
	    }
	    // if last is requested use the remaining width
	    if(idx == Integer.MAX_VALUE){
	      // Past the last column, the width is what remains of the control; a control 500 wide
	      // with x 240 gives 260.
	      result.setWidth(this.getWidth() - result.getX());
	    }
	    else {
	        result.setWidth(rows.get(idx).getWidth());
	    }   

	    result.setY(0); 
	    // The height is visibleCount, a row count, and loses 1 while dividers are shown.
	    result.setHeight(visibleCount);  
	    if(isFirstRowHidden() && idx != Integer.MAX_VALUE){
	    	result.setWidth(result.getWidth() - 1);    
	    }
	    if(ShowLineDividers()){
	    	result.setHeight(result.getHeight() - 1);  
	    }
	    if(rightToLeft){
	    	// While right-to-left, x is measured from the end of the control.
	    	applyOffset(new Holder<Bounds>(result));
	    }
	    return result;
	  }

  
  // measures the bounds from the end of the control
  private void applyOffset(Holder<Bounds> bounds) {
    Bounds val = bounds.value;
    // x becomes totalCount minus the right edge; x 100, width 80 and totalCount 500 give 320.
    val.setX(fromEnd(val.getX() + val.getWidth()));
    bounds.value = val;
  }

  public void addItem(int i) {
    TableRowInfo item = new TableRowInfo(i, this);
    // Inserting shifts the later items, so every index from i on is renumbered; i may range from 0
    // to size.
    items2.add(i, item);
    
    int itemsSize = items2.size();
    for(int j = i; j < itemsSize; j++){
      items2.get(j).rowIndex = j;
    }

  }

  public void removeItem(int i) {
    // The later items move up one position and are renumbered the same way.
    items2.remove(i);
    
    int itemsSize = items2.size();
    
    for(int j = i; j < itemsSize; j++){
      items2.get(j).rowIndex = j;
    }
  }
}
