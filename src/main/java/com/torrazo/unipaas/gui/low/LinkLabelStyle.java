/*
 * Holds the link colors and the visited state of a link-label control; each of their setters asks
 * the delegate for a new layout. prepareView measures the view and sets its text. When the frame
 * form is enabled, it also pushes both color pairs and the visited flag to the MgLinkLabel before
 * applying them.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import app.bridge.ClientManager;
import app.data.query.Control;

import com.torrazo.controls.MgLinkLabel;

public class LinkLabelStyle extends GuiControl
{
  private Integer startX, endX, startY, endY;
  private int     xOffset, yOffset;
  private boolean dashed;

  public LinkLabelStyle(Control control, View view) {
    super(control, view);
  }

  public void setStartX(Integer value) {
    startX = value;
    delegate.onLayoutChanged(true);
  }

  public int getYOffset() {
    return yOffset;
  }

  public void setEndX(Integer value) {
    endX = value;
    delegate.onLayoutChanged(true);
  }

  public void setStartY(Integer value) {
    startY = value;
    delegate.onLayoutChanged(true);
  }

  public void setEndY(Integer value) {
    endY = value;
    delegate.onLayoutChanged(true);
  }
  
  public void setVisited(boolean value) {
    dashed = value;
    delegate.onLayoutChanged(true);
  }

  public void setXOffset(int value) {
    this.xOffset = value;
  }

  
  public void setYOffset(int value) {
    this.yOffset = value;
  }


  
  public void refresh2(boolean b) {
    delegate.onLayoutChanged(true);
  }

  @Override
  public void applyColorScheme(boolean forceApply) {
    // A non-zero offset resolves both colors of its pair before the base scheme applies, and each
    // set call requests another layout. A zero offset keeps the current values.
    if (xOffset != 0)
    {
      setStartX(resolveColorIndex(xOffset, true));
      setEndX(resolveColorIndex(xOffset, false));
    }

    if (getYOffset() != 0)
    {
      setStartY(resolveColorIndex(getYOffset(), true));
      setEndY(resolveColorIndex(getYOffset(), false));
    }

    super.applyColorScheme(forceApply);
  }

  @Override
  public void prepareView(View view) {
    // The location is measured with the control's style font before text and link settings are
    // applied.
    ViewUtils.getLocation(view, ClientManager.getEnvironment().getFont(isLabel()));

    if (isSubform() != null) {
      try {
        ViewUtils.setControlText(view, isSubform());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The cast assumes the view is an MgLinkLabel. startX and endX go out as the link colors and
    // startY and endY as the alternate ones; any of them may still be null.
    if (isFrameForm().isEnabled()) {
      MgLinkLabel linkView = (MgLinkLabel)view;
      
      ViewUtils.setLinkColors(linkView, startX, endX);
      ViewUtils.setAlternateLinkColors(linkView, startY, endY);
      ViewUtils.setLinkVisited(linkView, dashed);

      ViewUtils.applyLinkColors(linkView);
    }

    GuiUtils.setViewDescription(getAccessibilityText(), view);
  }
}
