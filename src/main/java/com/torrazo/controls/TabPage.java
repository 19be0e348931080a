/*
 * A tab page view that belongs to an MgTabControl and can wrap its container view in a vertical
 * scroll. The constructor makes it focusable, fills its FrameLayout parent, registers it with the
 * hosting EmptyWindow's formObservable and attaches a ControlViewHolder. onDetach puts an
 * MgVerticalScroll holding the container in the container's place in its parent. onDataChanged
 * undoes that by putting the scroll's first child back where the scroll was.
 */
package com.torrazo.controls;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.common.Logger;

import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.gui.low.ControlViewHolder;
import com.torrazo.unipaas.gui.low.ViewUtils;

public class TabPage extends ControlView {

  private MgTabControl tabControl;
  
  public TabPage(Context ctx, MgTabControl tabControl) {
    super(ctx);
    
    // make the control focusable
    setFocusable(true);  
    setFocusableInTouchMode(true);
    
    this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    
    ViewUtils.initViewTag(this);
    
    // The next line's cast requires the tab control's context to be an EmptyWindow.
    this.tabControl = tabControl;
    ((EmptyWindow)tabControl.getContext()).formObservable.addObserver(this);
    //initialize the view holder
    new ControlViewHolder(this);
    // Clears the skip-drawing flag so that drawing callbacks run for this view group.
    this.setWillNotDraw(false);
  }

  @Override
  protected void initialize() {
  }

  @Override
  public void onAttach() {
  }

  @Override
  public void onDetach() {
    ViewGroup oldParent = (ViewGroup) getContainerView().getParent();

    // A container that is already a ScrollView is left as it is, so repeated calls do not nest
    // scrolls.
    if (getContainerView() instanceof ScrollView)
      return;

    Logger.getInstance().logDev(
        "TabPage::addVerticalScroll  add vertical scroll on: " + this);
    MgVerticalScroll verticalScroll = new MgVerticalScroll(getContext()) ;

    applyScrollStyle(verticalScroll);

    // The container leaves its old parent first, because a view can be added to only one parent.
    if (oldParent != null)
      oldParent.removeView(getContainerView());
    
    verticalScroll.addView(getContainerView());

    setContainerView(verticalScroll);
 
    if (oldParent != null)
      oldParent.addView(getContainerView());
    
  }

  public MgTabControl getTabControl() {
    return tabControl;
  }

  @Override
  public void onDataChanged() {
    Logger.getInstance().logDev(
        "TabPage::removeScrollViews CALLED on: " + this);

    // A container equal to this page means that no scroll wraps it.
    if (getContainerView() != this) { // scroll views were added
      ViewGroup oldParent = (ViewGroup) getContainerView().getParent();
      // The wrapped view is the scroll's first child, the one added in onDetach.
      ViewGroup child = (ViewGroup) getContainerView().getChildAt(0);

      getContainerView().removeView(child);
      if (oldParent != null)
        oldParent.removeView(getContainerView());
      setContainerView(child);
      
      // The scroll leaves the old parent; the unwrapped child is added there in its place.
      if (oldParent != null)
        oldParent.addView(getContainerView());
    }
  }

}
