/*
 * Wires touch, long-press and click listeners onto label views and routes their events through one
 * shared lazily created instance. Releasing a touch clears an MgLabel's focus flag, requests focus
 * and dispatches MOUSE_DOWN; clicking an MgLinkLabel dispatches LINK_CLICKED. dispatch finds the
 * view's ControlRef in ControlRegistry and drops the event when none is registered. It then
 * handles LINK_CLICKED itself, and for MOUSE_DOWN sets the form's focused control before
 * forwarding to EventDispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

import app.bridge.CallbackHub;
import app.data.query.Control;
import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;

/**
 * Class for handling link labels: singleton based
 * 
 */
public class LinkLabelHandler extends EventHandler {
  private static LinkLabelHandler instance;

  private LinkLabelHandler() {
  }

  public static LinkLabelHandler getInstance() {
    if (instance == null) {
      instance = new LinkLabelHandler();
    }
    return instance;
  }

  public void attachListeners(View view) {
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (view instanceof MgLabel) {
            ((MgLabel) view).resetFocusFlag();
          }

          view.requestFocus();
          dispatch(EventType.MOUSE_DOWN, view, event);
        }

        // Returning false leaves the touch unconsumed, so the view's own touch handling still runs
        // and can fire the long-click and click listeners below.
        return false; // pass event to other listeners
      }
    });

    /* Hookup a context menu with the control*/
    view.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View view) {
        return handleViewPress(view);
      }
    });

    // Only link labels get a click listener, so plain labels never produce LINK_CLICKED.
    if (view instanceof MgLinkLabel) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dispatch(EventType.LINK_CLICKED, view, null);
        }
      });
    }
  }

  @Override
  public void dispatch(EventType evtType, Object target, Object args) {
    ControlRegistry registry = ControlRegistry.getInstance();

    View view = (View) target;
    ControlRef controlRef = registry.getControlFor(view);
    if (controlRef == null)
      return;

    Control ctrl = controlRef.getScreen();
    MgLinkLabel linkLabel = null;
    if (view instanceof MgLinkLabel) {
      linkLabel = (MgLinkLabel) view;
    }
    if (linkLabel != null) {
      switch (evtType) {
        case LINK_CLICKED:
          openLink(linkLabel, registry, controlRef, ctrl, true);
          // Returns here, so a link click is never forwarded to EventDispatcher.
          return;

        case MOUSE_DOWN:
          if(!linkLabel.isFocused()) {
            ViewUtils.setFocusedControl(ViewUtils.findForm(linkLabel), controlRef);
          }
          break;

        default:
          break;
      }
    } else {
      switch (evtType) {
      }
    }

    // If we arrived here it means that event handling is passed to EventDispatcher, because the
    // event has not been handled by the switch statements above.
    EventDispatcher.getInstance().dispatch(evtType, target, args);
  }

  private static void openLink(MgLinkLabel targetView, ControlRegistry registry,
                               ControlRef controlRef, Control screen, boolean notify) {
    // The label's displayed text becomes the field value; the click path passes notify as true.
    String uri = ViewUtils.getControlText(targetView);

    CallbackHub.setFieldValue(uri, screen, controlRef.getPosition(), notify);
  }

}
