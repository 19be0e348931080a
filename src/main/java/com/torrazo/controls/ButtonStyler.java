/*
 * Keeps the colour state of one CompoundButton and reports when it gains focus. saveDefaults
 * records the button's original background and, through a TextColorHolder, its text colours. It
 * must run before setTextColors or the support-colour accessors, and before setColor can restore a
 * system colour. setColor either puts the saved background back or stores the colour and has
 * applyColor paint it as a CustomBackgroundDrawable. When focus is lost, onFocusChanged asks for
 * it back and skips the gotFocus report for that regain.
 */
package com.torrazo.controls;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

import Controls.com.torrazo.support.TextColorHolder;

import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ButtonEventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewUtils;

public class ButtonStyler {
	CompoundButton button;
	MgColor color;
	private boolean hasOverride;
	private Drawable originalBackground;
	TextColorHolder support;
	/**
	 * Set when focus is lost, so that the focus the button then asks back is not reported as a new
	 * gain; it is cleared on the next gain.
	 */
	boolean skipFocusChange = false;

	ButtonStyler(CompoundButton button) {
		this.button = button;

	}

	public MgColor getColor() {
		return color;
	}

	public void onFocusChanged(boolean focussed) {
		if (focussed) {
			if (!skipFocusChange) {
				ButtonEventHandler.getInstance().gotFocus(this, null);
			}
			skipFocusChange = false;
		}

		else {
			skipFocusChange = true;
			button.requestFocus();
		}
	}

	public boolean hasOverride() {
		return hasOverride;
	}

	public Drawable getOriginalBackground() {
		return originalBackground;
	}

	public void applyColor() {
		MgColor color = getColor();
		if (color != null) {
			int backgroundColor = ViewUtils.toArgb(color, ViewUtils.alwaysTrue(button));

			CustomBackgroundDrawable background = new CustomBackgroundDrawable(
					backgroundColor, color.getAlpha(), 0, 0 , 0, button);
			GuiUtils.setBackgroundCompat(button, background);

		}
	}

	public void saveDefaults() {
		originalBackground = button.getBackground();
		support = new TextColorHolder(button, null);
		setTextColors(button.getTextColors());
	}

	public void setColor(MgColor color) {
		if (color != null) {
			// A colour flagged as system set is not stored. The background saved by saveDefaults
			// is put back instead, which is null if saveDefaults never ran.
			if (color.getSystemColorSet()) {
				// restore default color
				GuiUtils.setBackgroundCompat(button, getOriginalBackground());
			} else {
				this.color = color;
				applyColor();
			}
		}

	}

	/**
	 * Set state colors.
	 * 
	 * @param textColor
	 */
	public void setTextColors(ColorStateList textColor) {
		// support is created in saveDefaults, so this needs saveDefaults to have run first.
		support.setDefaultColors(textColor);
	}

	public void setOverride(boolean hasOverride) {
		this.hasOverride = hasOverride;
	}

	/**
	 * @return the text color held by the support
	 */
	public MgColor getSupportColor() {
		return support.getTextColor();
	}

	/**
	 * @param fontColor
	 *            the text color to set on the support
	 */
	public void setSupportColor(MgColor fontColor) {
		support.setTextColor(fontColor);
	}

}
