/*
 * Fixed-size list of table cell slots, filled with nulls at construction and later set by index.
 * Lookups by column index scan the slots and cast each non-null one to TableColumnHeader, while
 * getItemAt reads a slot by its position.
 */
package app.layout;

import java.util.ArrayList;

import app.common.CommonUtils;
import com.torrazo.controls.TableCellView;
import com.torrazo.controls.TableColumn;
import com.torrazo.unipaas.gui.low.TableColumnHeader;

public class ItemList
{

  private ArrayList<TableCellView> items = new ArrayList<TableCellView>();

  public ItemList(int size)
  {
    for (int i = 0; i < size; i++)
    {
      items.add(null);
    }
  }

  public ArrayList<TableCellView> getItems()
  {
    return items;
  }

  public int size2()
  {
    return getItems().size();
  }

  public int getItemHeight(int index)
  {
    CommonUtils.assertTrue(index < items.size());
    return findItem(index).getColumn();
  }

  /**
   * Returns the first slot whose column index matches, or null; getItemHeight and getItemRect need
   * a match to exist.
   */
  public TableCellView findItem(int index)
  {
    for (int i = 0; i < size2(); i++)
    {
      if ((items.get(i)!=null) && ((TableColumnHeader)items.get(i)).getColumnIndex() == index)
      {
           return (TableColumnHeader)items.get(i);
      }
    }
    
    return null;
  }

  
  public TableCellView getItemAt(int itemIndex)
  {
    CommonUtils.assertTrue(itemIndex < items.size());

     return (TableColumnHeader)items.get(itemIndex);
  }

  public TableColumn getItemRect(int index)
  {
    return findItem(index).getCellData();
  }

  /**
   * itemIndex must be within the size given to the constructor; the list never grows.
   */
  public void setItem(TableCellView item, int itemIndex, boolean bc)
  {
      items.set(itemIndex, item);
  }
}
