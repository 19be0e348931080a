/*
 * A SwitchCompat switch that hands its colouring, focus feedback and override state to a
 * ButtonStyler, which captures the switch's default look at construction so it can be restored
 * later.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.SwitchCompat;

import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.ColorTarget;
import Controls.com.torrazo.support.Paintable;
import Controls.com.torrazo.support.StyledControl;

import com.torrazo.unipaas.env.MgColor;

public class SwitchControl extends SwitchCompat implements Paintable, ColorTarget, Activatable, StyledControl, ColorConsumer {
    ButtonStyler helper;

    public SwitchControl(android.content.Context context) {
        super(context);
        helper = new ButtonStyler(this);
        // Captured right after the helper is built and before any colour is applied, so
        // getDefaultBackground returns the untouched background.
        helper.saveDefaults();
    }

    @Override
    public void setColor(MgColor mgColor) {
        // The foreground colour maps to the helper's support colour, while setBackgroundColor maps
        // to its main colour.
        helper.setSupportColor(mgColor);
    }

    @Override
    public void setBackgroundColor(MgColor mgColor) {
        helper.setColor(mgColor);
    }

    @Override
    public void applyFocus(boolean selected) {
        helper.onFocusChanged(selected);
    }

    @Override
    public MgColor getColor() {
        return helper.getSupportColor();
    }

    public String getAccessibilityText() {
        // getContentDescription may return null, in which case null is returned.
        CharSequence description = getContentDescription();
        return description == null ? null : description.toString();
    }

    @Override
    public void refreshBackground() {
        helper.applyColor();
    }

    @Override
    public Drawable getDefaultBackground() {
        return helper.getOriginalBackground();
    }

    @Override
    public void setAccessibilityText(String text) {
        setContentDescription(text);
    }

    @Override
    public boolean isActive() {
        // Active here means the helper's override flag is set; setActive toggles that flag.
        return helper.hasOverride();
    }

    @Override
    public void setActive(boolean overridden) {
        helper.setOverride(overridden);
    }
}
