package com.torrazo.controls;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;

import com.torrazo.unipaas.gui.ScrollDirection;
import com.torrazo.unipaas.gui.low.ItemList;
import com.torrazo.unipaas.gui.low.SwipeTableManager;
import com.torrazo.unipaas.gui.low.ViewUtils;

/**
 * Table control with an unlimited number of items.
 */
public class TableControlUnlimitedItems extends TableControl {

  public TableControlUnlimitedItems(Context context) {
    super(context);
  }

  public TableControlUnlimitedItems(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  
  protected void onItemsUpdated(boolean all) {
  }
  

  @Override
  public void setItemData(int index, ScrollDirection value) {
	  SwipeTableManager tableAdapter = (SwipeTableManager)ViewUtils.getControlWrapper(this);
    if (tableAdapter != null) {
      Message message  = new Message();
      // Message code 255 with arg1 as the start row and obj as the scroll direction, handled by
      // the manager's handler.
      message.what = 255;
      //start index
      message.arg1 = index; 
      //direction
      message.obj = value;
      scrollable =false;
      tableAdapter.getScrollHandler().sendMessage(message);
    }
  }

  @Override
  public void scrollRowsTo(int refSize) {
    // Equal counts mean no work and no adapter notification.
    if (loadedCount != refSize) {
  	  //if there are more rows in the table than needed
      while (loadedCount > refSize && refSize >= 0) {
        // remove the rows beyond the requested count
        items2.get(loadedCount - 1).refresh();
        items2.remove(--loadedCount);
      }
      // the list keeps no row past the count, also none that was added for it and not loaded yet
      items.removeIf(row -> row.index >= refSize);

      // A count of zero also clears the items list and refreshes what is left in items2.
      if (refSize == 0) {
        items.clear();
        for (TableRowInfo item : items2) {
          item.refresh();
        }
      }

      while (loadedCount < refSize) {
        items2.add(new TableRowInfo(loadedCount, this));
        ItemList itemList = new ItemList();
        itemList.index = loadedCount;
        itemList.selected = false;

        // add only if the adapter has no item at this index
        if(getTableAdapter().getCount() < itemList.index + 1){
          getTableAdapter().add(itemList);
        }
        
        loadedCount++;
      } 
      
      // For a negative refSize this still sets loadedCount to that value.
      loadedCount = refSize;
      
      adapter.notifyDataSetChanged();

      this.onItemsUpdated(true);       
    }
  }
  
  @Override
  public boolean scrollToRowWithTop(int index, boolean offsetIsSet) {    
    // adjust the position if the index is after the maximum number of rows we
    // currently have
    int newIndex = index;
    // The highest start index is items2.size() - visibleCount; with 50 items and 10 visible rows
    // that is 40.
    if (newIndex > items2.size() - visibleCount) {
      newIndex = items2.size() - visibleCount;
    }

    // Clamped to 0 when there are fewer items than the bound allows.
    if (newIndex < 0) {
      newIndex = 0;
    }

    startIndex = newIndex;

    if (offsetIsSet) {
      // apply the selection through the view's message queue
      post(new Runnable() {
        @Override
        public void run() {          
          setTopIndexDistanceFromTop(0);
          getListView().setSelectionFromTop(getStartIndex(), 0);
        }
      });
    }

    return true;
  }
}
