/*
 * Singleton fallback handler. It looks up the registry entry for the event target and drops events
 * whose target is not registered. It forwards every other event unchanged to LayoutDispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

class FallbackEventHandler extends EventHandler {

  /**
   * Created lazily by getInstance, without synchronization.
   */
  private static FallbackEventHandler instance;

  private FallbackEventHandler() {
  }

  static FallbackEventHandler getInstance() {
    if (instance == null)
      instance = new FallbackEventHandler();

    return instance;
  }

  @Override
  public void dispatch(EventType eventType, Object target, Object extra) {
    ControlRef controlRef = ControlRegistry.getInstance().getControlFor(target);
    if (controlRef == null)
      return;

    if (controlRef.getScreen() == null)
      controlRef.getForm();

    switch (eventType) {
    default:
      LayoutDispatcher.getInstance().dispatch(eventType, target, extra);
    }
  }

  void onViewAttachedToParent(View view) {
  }

}
