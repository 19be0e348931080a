/*
 * Placement cell for a table element whose bounds come from the TableManager held in tableInfo.
 * createRect asks the manager for the bounds of this cell's item and row. The coordinate helpers
 * add or subtract that cell's origin, or the table's scroll offset. Line elements skip this and
 * use the rectangle their model draws in.
 */
package com.torrazo.unipaas.gui.low;

import app.layout.PlacementCell;
import app.layout.Placeable2;
import app.view.CachedView;
import com.torrazo.controls.LineHelper;
import com.prirara.java.elemnts.Bounds;

public  class ScrollableTableLayout extends PlacementCell implements CachedView, Placeable2 {
  public ScrollableTableLayout(TableManager tableInfo, GuiControl element, int index) {
    super(tableInfo, element, index);
  }

  @Override
  public Bounds layoutRect(Bounds container) {
    Bounds rect = new Bounds(0, 0, 0, 0);

    if (layoutItem instanceof LineStyle) {
      LineStyle lineStyle = (LineStyle)layoutItem;
      LineHelper m = lineStyle.getModel();
      return new Bounds(m.getDrawRect());
    }

    rect = super.layoutRect(container);

    return rect;    
  }

  @Override
  public int computeBottom(Bounds container) {
    return super.computeBottom(container);
  }

  @Override
  protected Bounds createRect(int item, int index) {
    TableManager tableManager = (TableManager)tableInfo;
    return tableManager.getCellBounds(item, index);
  }

  public TableColumnHeader updateContentOffset() {
     return ((TableManager)tableInfo).getColumn(getItemIndex());
  }
  
  public int getScrolledX(int colX) {
    // Adds the cell's x and is the inverse of convertX; for example, column x 5 with a cell at x
    // 40 gives 45.
    return colX + createRect(getItemIndex(), getRowIndex()).getX();
  }
  
  /**
   * Converts a table x to column-relative coordinates, the inverse of getScrolledX. For example, x
   * 45 with a cell at x 40 gives 5.
   */
  public int convertX(int x) {
    return x - createRect(getItemIndex(), getRowIndex()).getX();
  }

  /**
   * Removes the table scroll offset. For example, y 120 with offset 30 gives 90.
   */
  public int getUnscrolledY(int y) {
    return y - ((TableManager)tableInfo).getTable().scrollOffset;
  }
  
  public int getScrolledY(int y) {
    // Adds the cell's y, not the scroll offset that getUnscrolledY removes.
    return y + createRect(getItemIndex(), getRowIndex()).getY();
  }
}
