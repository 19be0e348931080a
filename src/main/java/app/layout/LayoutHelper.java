/*
 * Subclasses supply the row area through computeRect. layout then narrows that rectangle to one
 * column by summing the widths of the cells in lower columns. distributeWidth says how much of a
 * width divides evenly among the non-null cells. Null entries in the cell list are skipped by
 * both.
 */
package app.layout;

import java.util.ArrayList;

import android.graphics.Rect;

import com.torrazo.controls.TableCellView;
import com.torrazo.controls.TableControl;

/**
 * Lays the cells of a table row out over its columns, and shares extra width out over them.
 */
public abstract class LayoutHelper
{
  protected int parentWidth;

  public LayoutHelper(int parentWidth)
  {
    this.parentWidth = parentWidth;
  }

  /**
   * The rectangle of the table's row area.
   */
  protected abstract void computeRect(TableControl view, Rect rect);

  /**
   * Shares width out in equal whole parts over the columns; returns the width actually given out
   * (what is left of the division is not given).
   */
  public int distributeWidth(int width, ArrayList<TableCellView> items)
  {
    int count = 0;
    for (TableCellView item : items)
      if (item != null)
        count++;
    // No cells or no positive width gives out nothing, which also keeps the division from dividing
    // by zero.
    if (count == 0 || width <= 0)
      return 0;
    // Example: width 10 over 3 cells gives 3 each, so 9 is returned and 1 is left over.
    return (width / count) * count;
  }

  /**
   * The rectangle of the cell at colIndex: the row area from computeRect, from the left edge of the
   * column to its width. Only cells up to maxLayer are laid out.
   */
  public void layout(TableControl table, ArrayList<TableCellView> items, int rowIndex, int colIndex, Rect rect,
      boolean applyNow, int maxLayer)
  {
    if (colIndex > maxLayer)
      return;
    computeRect(table, rect);
    int left = rect.left;
    for (TableCellView item : items)
    {
      // Every cell in a lower column adds its width wherever it sits in the list, so the left edge
      // does not depend on list order.
      if (item != null && item.getColumn() < colIndex)
        left += item.getWidth();
    }
    for (TableCellView item : items)
    {
      // Only the first cell in the column sets the edges; if none is found, rect keeps the full
      // row area from computeRect.
      if (item != null && item.getColumn() == colIndex)
      {
        rect.left = left;
        rect.right = left + item.getWidth();
        break;
      }
    }
  }
}
