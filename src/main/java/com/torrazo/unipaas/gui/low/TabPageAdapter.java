/*
 * Places the view group of a GuiControl's ControlViewHolder and exposes the holder's cached view
 * while the frame form reports isText. getActiveView returns that view only when its registered
 * ControlRef points at the same frame form, so views that belong elsewhere give null.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import app.layout.PlacedItem;
import app.layout.Placeable2;
import app.view.CachedView;
import app.view.ViewWrapper;

public class TabPageAdapter extends PlacedItem implements CachedView, 
                                                          Placeable2 {

  private ControlViewHolder holder;

  public TabPageAdapter(GuiControl control) {
    super(control, ((ControlViewHolder)control.isSelectable()).getViewGroup());
    
    holder = (ControlViewHolder)control.isSelectable();
  }
  
  private boolean isActive() {
    
    if (((GuiControl)owner).isFrameForm().isText()) {
      return true;
    }
    else {
      return false;
    }
  }
  
  public ViewWrapper getTargetBox() {
    if (isActive()) {
      return holder.cache;
    }
    else {
      return null;
    }
  }

  
  /**
   * Only a change that needs measuring refreshes the owner; other changes are ignored.
   */
  @Override
  public void onLayoutChanged(boolean needsMeasure) {
    if (needsMeasure) {
      ((GuiControl)this.owner).refresh(false);
    }
  }

  
  public View getActiveView() {
    
    if (this.isActive()) {
      
      View active = this.getTargetBox().getView();
      if (active != null) {
        ControlRef handle = ControlRegistry.getInstance().getControlFor(active);
        
        if (handle != null && ((GuiControl)owner).isFrameForm() == handle.getScreen()) 
        {
          // return only valid control views
          return active;
        }
      }
    }

    return null;
  }
}
