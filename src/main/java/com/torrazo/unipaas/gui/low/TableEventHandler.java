/*
 * Singleton that handles table control events through the table's TableManager, and a table
 * without one ignores every event. Row disposal, erase, paint, layout and control disposal end
 * here. Resize, reorder and unlisted events also reach LayoutDispatcher after their own step.
 */
package com.torrazo.unipaas.gui.low;

import android.view.ViewGroup;

import app.bridge.CallbackHub;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableRowInfo;
import com.torrazo.controls.TableRowWrapper;
import com.torrazo.core.EmptyWindow;

// This class handles table events.
public class TableEventHandler extends EventHandler {

  private static TableEventHandler instance;

  private TableEventHandler() {
  }

  public static TableEventHandler getInstance() {
    if (instance == null)
      instance = new TableEventHandler();

    return instance;
  }

  @Override
  public void dispatch(EventType eventType, Object target, Object extra) {
    TableControl tableControl = (TableControl) target;

    // no table manager, don't do nothing
    TableManager tableManager = ViewUtils.getTableManager(tableControl);
    if (tableManager == null)
      return;

    switch (eventType) {
    case DISPOSE_ITEM:
      TableRowInfo tableRowInfo = (TableRowInfo) extra;
      tableManager.disposeRow(tableRowInfo);
      return;
    case ERASE_ITEM:
      // Erase and paint need no work and are not forwarded.
      return;
    case PAINT_ITEM:
      return;
    case RESIZE:
      tableManager.updateTopRow();
      break;
    case BEFORE_REORDER:
      ControlRegistry controlRegistry = ControlRegistry.getInstance();
      ControlRef controlRef = controlRegistry.getControlFor(target);
      // Passes 0 in the slot where other callers pass the control's position.
      int mode = 0;
      CallbackHub.runCodeBlock(null, controlRef.getScreen(), null, true, mode);
      break;
    case REORDER_ENDED:
      tableManager.onReorderEnded();
      break;
    case PLACEMENT_LAYOUT:
      ViewUtils.findForm(tableControl);
      return;

    case DISPOSED:
      tableControl.getListView().setOnScrollListener(null);
      int numItems = tableControl.getItemsCount();

      // A non-empty table first reports its first row as changed to its item listener.
      if (0 < numItems)
        tableControl.itemListener.onItemChanged(tableControl, new TableRowWrapper(tableControl.getItem(0)));

      // The table is then announced as disposed and removed from the children list in its form's
      // tag.
      EventDispatcher.getInstance().dispatchEvent(EventType.DISPOSED, tableControl, null, null);
      ((ViewTag) ViewUtils.findForm(tableControl).getTag()).getChildren().remove(tableControl);

      // Each child of the list view is cast to ViewGroup, and its children are disposed.
      for (int i = 0; i < tableControl.getListView().getChildCount(); i++)
        EmptyWindow.disposeChildren((ViewGroup) tableControl.getListView().getChildAt(i));

      return;

    default:
      break;
    }

    LayoutDispatcher.getInstance().dispatch(eventType, target, extra);
  }
  
  public void onTableAttached(TableControl table) {
    
  }
}
