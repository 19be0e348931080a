/*
 * A check box that passes background color, support color, the active flag, focus changes and
 * background refresh to a single ButtonStyler.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.torrazo.unipaas.env.MgColor;

public class MgCheckBox extends AppCompatCheckBox
		implements
		Controls.com.torrazo.support.Paintable,
		Controls.com.torrazo.support.ColorTarget,
		Controls.com.torrazo.support.Activatable,
		Controls.com.torrazo.support.FocusAware,
      ColorConsumer
{

	ButtonStyler helper;


	public MgCheckBox(Context context) {
		super(context);
		helper = new ButtonStyler(this);
		// Defaults are saved in the constructor, before any setter can change the look, so
		// getDefaultBackground can return the original.
		helper.saveDefaults();
	}

	@Override
	public void setAccessibilityText(String alternativeText) {
		this.setContentDescription(alternativeText);
	}

	public String getAccessibilityText() {
		return this.getContentDescription() == null ? null : this.getContentDescription().toString();
	}

	@Override
	public void setBackgroundColor(MgColor color) {
		// The background color goes to setColor on the styler, while setColor below goes to
		// setSupportColor.
		helper.setColor(color);
	}

	@Override
	public MgColor getColor() {
		return helper.getSupportColor();
	}
	@Override
	public void setColor(MgColor color) {
		helper.setSupportColor(color);
	}

	@Override
	public boolean isActive() {
		return helper.hasOverride();
	}

	@Override
	public void setActive(boolean value) {
		helper.setOverride(value);
	}

	@Override
	public void handleFocus(boolean focus) {
		helper.onFocusChanged(focus);
	}

	@Override
	public void refreshBackground() {
		helper.applyColor();
	}

	@Override
	public Drawable getDefaultBackground() {
		return helper.getOriginalBackground();
	}
}
