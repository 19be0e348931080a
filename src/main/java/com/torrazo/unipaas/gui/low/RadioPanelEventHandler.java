/*
 * Singleton that turns a mouse-down on a segmented radio panel into a field update. It writes the
 * selected segment index as text into the view tag and the field, then runs the control's code
 * block. Other event types go to EventDispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.common.CommonUtils;
import app.data.query.Control;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;

import java.util.Dictionary;

public class RadioPanelEventHandler {

  private static RadioPanelEventHandler instance;

  public static RadioPanelEventHandler getInstance() {
      if (instance == null)
      	instance = new RadioPanelEventHandler();

      return instance;
  }

  public void handleRadioPanelEvent(EventHandler.EventType eventType, View sender, Dictionary extra) {

      ControlRegistry registry = ControlRegistry.getInstance();
      
      MgRadioPanel target;
      if (sender instanceof MgRadioPanel)
          target = (MgRadioPanel) sender;
      else
      {
          // A sender that is not a panel fails the assertion and target is left null.
          CommonUtils.assertWithMessage("Not a radio button event", false);
          target = null;
      }

      ControlRef controlRef = registry.getControlFor(target);
      if (controlRef == null)
      	return;
      Control screenControl = controlRef.getScreen();
      switch (eventType) {
      case MOUSE_DOWN:
      	// For example, selected segment index 2 becomes the text "2".
      	String mgText= String.format("%d", Integer.valueOf(target.getSelectedSegmentIndex()));
      	
        ViewUtils.setTagText(target, mgText);
        // Records the control's value before the new text is set, or an empty string when there is
        // no screen control.
        ClientManager.setPendingText(screenControl == null ? "" : screenControl.getValue());
        
        CallbackHub.setFieldValue(mgText, screenControl, controlRef.getPosition(), true);
        
        CallbackHub.runCodeBlock(null, screenControl, null, true, controlRef.getPosition());

        break;
      default:
        EventDispatcher.getInstance().dispatch(eventType, sender, extra);
      }
  }
}
