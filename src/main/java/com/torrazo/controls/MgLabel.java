/*
 * A TextView label that draws its own background, border and corner radius from MgColor values,
 * and links Android focus changes to the owning form's focus rules. Each border, radius and color
 * setter stores its value and then calls refreshBackground. That method either passes border
 * color, radius and effective width to the shaped-background helper, or installs a
 * CustomBackgroundDrawable once a background color exists. Focus uses two flags: focusLocked makes
 * onFocusChanged ignore events until resetFocusFlag is called, and suppressFocusEvent lets a focus
 * request made by code skip the GOT_FOCUS dispatch.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.BackgroundHolder;
import Controls.com.torrazo.support.BackgroundProvider;
import Controls.com.torrazo.support.ColorTarget;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.Paintable;
import Controls.com.torrazo.support.TextColorHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ControlRef;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewUtils;

import app.common.DefaultColors;
import app.data.query.FormControl;

/** Magic created labels. */
public class MgLabel extends TextView
    implements IBorder, BackgroundProvider, ICornerRadius, Paintable, ColorTarget, Activatable, ColorConsumer {
  boolean focusLocked; // when true, focus change events are ignored
  TextColorHolder colorHelper;

  /**
   * Null until BorderColor() is first read, which fills in transparent; setBorderColor(null)
   * returns it to that lazy default.
   */
  MgColor borderColor;
  MgColor backgroundColor;

  BackgroundHolder shapeHelper;
  boolean suppressFocusEvent = false;
  boolean borderVisible = false;
  /**
   * Defaults that refreshBackground uses until setCornerRadius or setBorderWidth change them; the
   * width only counts while borderVisible is true.
   */
  int cornerRadius = 2;
  int borderWidth = 1;
  private boolean customFlag;
  private Drawable originalBackground;

  /** Constructor receiving context */
  public MgLabel(Context context) {
    super(context);
    init();
  }

  private void init() {
    // Captured before any setter replaces the background, so getDefaultBackground can hand back
    // the view's initial background when a transparent color is set.
    originalBackground = getBackground();
    colorHelper = new TextColorHolder(this, null);
    // Gives the color helper the TextView's current color states as its defaults.
    applyColorStates(getTextColors());
  }

  @Override
  public MgColor BorderColor() {
    if (borderColor == null) {
      borderColor = new MgColor(DefaultColors.TRANSPARENT);
    }
    return borderColor;
  }

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }

  @Override
  public int BorderWidth() {
    // E.g. a stored width of 3 with the border hidden reports 0, so refreshBackground draws no
    // border but the 3 is kept.
    if (!BorderVisible()) {
      return 0;
    } else {
      return borderWidth;
    }
  }

  @Override
  public int CornerRadius() {
    return cornerRadius;
  }

  @Override
  public void setColor(MgColor color) {
    colorHelper.setTextColor(color);
  }

  @Override
  public void setBorderVisible(boolean value) {
    borderVisible = value;
    // A hidden border reports width 0 while the stored width is kept for when it is shown.
    refreshBackground();
  }

  /**
   * Sets or resets the focus gained state. Setting to true raises the got-focus event (unless it
   * is suppressed) and locks further focus change handling; setting to false requests the focus
   * without raising the event.
   */
  public void setFocusState(boolean active) {
    if (active) {
      if (!suppressFocusEvent)
        TextBoxHandler.getInstance().dispatch(EventHandler.EventType.GOT_FOCUS, getSelf(), null);
      suppressFocusEvent = false;
      focusLocked = true;
    } else {
      // If requestFocus leads to onFocusChanged with focused true, the setFocusState(true) call
      // made there skips GOT_FOCUS, clears this flag and sets the lock.
      suppressFocusEvent = true;
      this.requestFocus();
    }
  }

  public void resetFocusFlag() {
    // The only place in this class that clears focusLocked; until then onFocusChanged returns
    // early for every focus change.
    focusLocked = false;
  }

  @Override
  public MgColor getColor() {
    return colorHelper.getTextColor();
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
    // A missing description gives null rather than the text "null".
    return description == null ? null : description.toString();
  }

  @Override
  public void refreshBackground() {
    int borderColor = ViewUtils.toArgb(this.BorderColor(), ViewUtils.alwaysTrue(this));
    // With a shaped background the helper draws everything. Otherwise a drawable is installed only
    // when a background color is set, and with neither nothing changes.
    if (getBackground2().isActive()) // shaped background
      getBackground2().applyBackground(borderColor, this.CornerRadius(), this.BorderWidth());
    else {
      if (this.getBackgroundColor() != null) {
        int backgroundColor = ViewUtils.toArgb(this.getBackgroundColor(), ViewUtils.alwaysTrue(this));
        GuiUtils.setBackgroundCompat(this,
            new CustomBackgroundDrawable(backgroundColor, this.getBackgroundColor().getAlpha(),
                                         borderColor, this.CornerRadius(), this.BorderWidth(), this));
      }

    }
  }

  /**
   * Passed as the event source when GOT_FOCUS is dispatched.
   */
  public MgLabel getSelf() {
    return this;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

    // we got a focus event while trying to move to another field - leave the focus where it is.
    if (focusLocked)
      return;

    // Controls with no registered ControlRef get the standard TextView focus handling and no
    // got-focus event.
    ControlRef controlRef = ControlRegistry.getInstance().getControlFor(this);
    if (controlRef == null) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
      return;
    }

    FormControl form = (FormControl)controlRef.getScreen();
    try {
      // When the form refuses focus, the standard handling is skipped and focus is requested on
      // the g_Forms entry picked by g_openForms; a gained focus still reaches setFocusState(true).
      if (form.canGetFocus(false))
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
      else
        CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_openForms).requestFocus();

      if (focused)
        setFocusState(true);
    } catch (Exception e) {
      // Exceptions from the form check or the focus request are printed and swallowed, so this
      // callback itself does not throw.
      e.printStackTrace();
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

  public void applyColorStates(ColorStateList states) {
    colorHelper.setDefaultColors(states);
  }

  @Override
  public boolean isActive() {
    // customFlag is only stored and reported; nothing else in this class reads it.
    return customFlag;
  }

  @Override
  public void setActive(boolean customFlag) {
    this.customFlag = customFlag;
  }

  @Override
  public void setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;
    this.refreshBackground();
  }
  
  public MgColor getBackgroundColor() {
    return backgroundColor;
  }
  
  @Override
  public void setBackgroundColor(MgColor color) {
    if (color != null) {
      // Transparent restores the original background and also stores the color, so later
      // background refreshes do not repaint an earlier opaque value.
      if (color.isTransparent()) {
        backgroundColor = color;
        GuiUtils.setBackgroundCompat(this, getDefaultBackground());
      } else {
        backgroundColor = color;
        refreshBackground();
      }
    }   
  }
  
  @Override
  public void setCornerRadius(int radius) {
    cornerRadius = radius;
    this.refreshBackground();
    
  }

  @Override
  public void setBorderColor(MgColor color) {
    borderColor = color;
    this.refreshBackground();
    
  }
}
