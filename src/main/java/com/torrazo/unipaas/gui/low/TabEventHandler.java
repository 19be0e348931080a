/*
 * Singleton that lays out the pages of a tab control on PLACEMENT_LAYOUT and passes every other
 * event to EventDispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.view.View;

import app.common.CommonUtils;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.TabPage;

// this class handles tab control events
public class TabEventHandler extends EventHandler {

  private static TabEventHandler instance;

  public static TabEventHandler getInstance() {
    if (instance == null)
      instance = new TabEventHandler();

    return instance;
  }

  @Override
  public void dispatch(EventType eventType, final Object target, Object extra) {

    switch (eventType) {
    case PLACEMENT_LAYOUT:
      CommonUtils.assertWithMessage("TabHandler was used for a non-tab control!", target instanceof MgTabControl);
      final MgTabControl tabControl = (MgTabControl) target;

      // A text style on the control's own tag means the pages can be laid out; each page uses the
      // ControlLayout from its own tag, with the given extra.
      if (((ViewTag) ((View) target).getTag()).getTextStyle() != null) {
        for (TabPage tabPage : tabControl.getTabPages()) {
          ViewTag viewState = (ViewTag) tabPage.getTag();
          ControlLayout textStyle = viewState.getTextStyle();
          textStyle.layout(tabPage, extra);
        }
      } else {
        // Otherwise the layout event is posted again after 100 ms with a null extra, repeating
        // until the style exists. The Handler uses the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            TabEventHandler.getInstance().dispatch(EventType.PLACEMENT_LAYOUT, tabControl, null);
          }
        }, 100);
      }
      break;
    default:
      EventDispatcher.getInstance().dispatch(eventType, target, extra);
    }
  }

}
