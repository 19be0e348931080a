/*
 * An ImageView that can paint a solid background from an MgColor and puts back its initial
 * background when given a transparent color. setBackgroundColor stores an opaque color and calls
 * refreshBackground, which wraps it in a CustomBackgroundDrawable with no border or radius. Size
 * changes also ask GuiUtils.updateBackground to redraw for the new dimensions.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.Paintable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewUtils;

/** Magic created picture boxes are implemented using ImageView. */
public class MgPictureBox extends ImageView implements Paintable, Activatable, ColorConsumer {
  MgColor backgroundColor;
  private boolean customFlag;
  private Drawable originalBackground;
  /** Constructor receiving context */
  public MgPictureBox(Context context) {
    super(context);
    // Captured in the constructor, before any setter swaps the background, so the transparent case
    // can restore it.
    originalBackground = getBackground();
  }

  @Override
  public boolean isActive() {
    return customFlag;
  }

  public MgColor getBackgroundColor() {
    return backgroundColor;
  }

  public String getAccessibilityText() {
    CharSequence description = ((ImageView) this).getContentDescription();
    return description == null ? null : description.toString();
  }

  @Override
  public void refreshBackground() {
    if (this.getBackgroundColor() != null) {
      int backgroundColor = ViewUtils.toArgb(this.getBackgroundColor(), ViewUtils.alwaysTrue (this));
      
      // Border color, radius and width are all 0. Without a stored color the method does nothing.
      GuiUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(backgroundColor, this.getBackgroundColor().getAlpha(), 0, 0,0, this));
    }
    
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // calling regular to change size, then update background
    super.onSizeChanged(w, h, oldw, oldh);
    // Zero sizes, e.g. w = 0 before the first layout, skip the update.
    if (w > 0 && h > 0)
      GuiUtils.updateBackground(this, false, w, h);
  }

  @Override
  public Drawable getDefaultBackground() {
    return originalBackground;
  }

  @Override
  public void setAccessibilityText(String accessibilityText) {
    ((ImageView) this).setContentDescription(accessibilityText);
    
  }

  @Override
  public void setActive(boolean customFlag) {
    this.customFlag = customFlag;
    
  }

  @Override
  public void setBackgroundColor(MgColor color) {
    if (color != null) {
      // background color is transparent
      if (color.isTransparent()) {
        // This branch leaves backgroundColor unchanged, so a later refreshBackground paints
        // whatever opaque color was stored before.
        GuiUtils.setBackgroundCompat(this, getDefaultBackground());
      } else {
        // background color is not transparent
        backgroundColor = color;
        refreshBackground();
      }
    }
  }
}
