package com.torrazo.controls;

import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.BackgroundHolder;
import Controls.com.torrazo.support.BackgroundProvider;
import Controls.com.torrazo.support.ColorTarget;
import Controls.com.torrazo.support.FocusStateHolder;
import Controls.com.torrazo.support.Paintable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ButtonEventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewUtils;

import app.bridge.ClientManager;

/** Magic specific implementation of link controls */

public class MgLinkLabel extends TextView implements ColorTarget, Paintable, BackgroundProvider, Activatable, FocusStateHolder, ColorConsumer {

  ColorStateList textColorStates;
  boolean focusLocked = false;
  MgColor linkColor;
  MgColor backgroundColor;
  BackgroundHolder shapeHelper;
  private boolean customFlag;
  private Drawable originalBackground;

  public MgLinkLabel(Context context) {
    super(context);
    // set the text color states - the following code is looking complicated, but it is only setting
    // the color to custom ones...
    // set the color to the link color
    int[][] states = new int[][] { new int[] {android.R.attr.state_enabled}, // enabled
        new int[] {-android.R.attr.state_enabled}, // disabled
        new int[] {-android.R.attr.state_checked}, // unchecked
        new int[] {android.R.attr.state_pressed} // pressed
    };
    // Order matches the states rows: blue when enabled, unchecked or pressed, gray when disabled.
    int[] colors = new int[] { Color.BLUE, Color.GRAY, Color.BLUE, Color.BLUE };
    ColorStateList colorStates = new ColorStateList(states, colors);
    setTextColorStates(colorStates);
    // Kept as the default list that setForeColor falls back to on a null or transparent color.
    this.setTextColor(getTextColorStates());

    // add the link line
    this.setPaintFlags(this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    // Transparent, so restoring the original background clears any custom fill.
    originalBackground = new ColorDrawable(Color.TRANSPARENT);
  }

  // set the link color - we're using the color state list of being checked in order to distinguish
  // between states.
  @Override
  public void setColor(MgColor color) {
    // A null color keeps the previous linkColor, but the text still reverts to the default blue
    // states below.
    if (color != null)
      this.linkColor = color;

    // create the state color list
    int[][] states = new int[][] { new int[] {android.R.attr.state_enabled}, // enabled
        new int[] {-android.R.attr.state_enabled}, // disabled
        new int[] {-android.R.attr.state_checked}, // unchecked
        new int[] {android.R.attr.state_pressed} // pressed
    };
    // if the linkColor is valid create and set it, otherwise use the original colors
    if ((color == null) || color.isTransparent() == true) {
      this.setTextColor(getTextColorStates());
    } else {
      // present normally according to the selected linkColor
      final int checkedLinkColor = ViewUtils.toArgb(this.linkColor, true);
      // Only the disabled state stays gray; every other state uses the chosen link color.
      int[] colors = new int[] { checkedLinkColor, Color.GRAY, checkedLinkColor, checkedLinkColor };
      ColorStateList colorStates = new ColorStateList(states, colors);
      this.setTextColor(colorStates);
    }
  }

  public MgColor getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public void setFocusState(boolean state) {

    // Here the lock means "suppress the next focus-gained event": set when focus is requested
    // internally, cleared on activation.
    if (state != false) {
      if (!focusLocked)
        ButtonEventHandler.getInstance().gotFocus(this, null);
      focusLocked = false;
    } else {
      focusLocked = true;
      requestFocus();
      ClientManager.requestFocus();
    }
  }

  @Override
  public MgColor getColor() {
    return linkColor;
  }

  @Override
  public BackgroundHolder getBackground2() {
    if (shapeHelper == null)
      shapeHelper = new BackgroundHolder(this); // avoids consuming memory when not necessary, i.e.
                                                // when no shaping is needed.
    return shapeHelper;
  }

  public String getAccessibilityText() {
    CharSequence description = ((TextView) this).getContentDescription();
    return description == null ? null : description.toString();
  }

  @Override
  public void refreshBackground() {
    // Links have no border, so the border color comes from a null color and radius and width are
    // always 0.
    int borderColor = ViewUtils.toArgb((MgColor) null, ViewUtils.alwaysTrue(this));
    if (getBackground2().isActive()) // shaped background
      getBackground2().applyBackground(borderColor, 0, 0);
    else {
      if (this.getBackgroundColor() != null) {
        int backgroundColor = ViewUtils.toArgb(this.getBackgroundColor(), ViewUtils.alwaysTrue(this));

        GuiUtils.setBackgroundCompat(this,
            new CustomBackgroundDrawable(backgroundColor, this.getBackgroundColor().getAlpha(),
                                         borderColor, 0, 0, this));

      }

    }
  }

  @Override
  public Drawable getDefaultBackground() {
    return originalBackground;
  }

  @Override
  public void setAccessibilityText(String accessibilityText) {
    ((TextView) this).setContentDescription(accessibilityText);

  }

  @Override
  public void setBackgroundColor(MgColor color) {
    if (color != null) {
      if (color.isTransparent() == false) {
        backgroundColor = color;
        refreshBackground();
      } else {
        GuiUtils.setBackgroundCompat(this, getDefaultBackground());
      }
    }   
  }

  public ColorStateList getTextColorStates() {
    return textColorStates;
  }

  public void setTextColorStates(ColorStateList textColorStates) {
    this.textColorStates = textColorStates;
  }

  @Override
  public boolean isActive() {
    return customFlag;
  }

  @Override
  public void setActive(boolean customFlag) {
    this.customFlag = customFlag;
  }

}
