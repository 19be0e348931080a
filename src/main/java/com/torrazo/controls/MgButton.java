/*
 * An AppCompat button that draws its own background from a background color, border color, border
 * width and corner radius. Each of these setters rebuilds the background through
 * refreshBackground, which makes CustomBackgroundDrawable instances for the pressed, focused and
 * normal states. When the lazily made BackgroundHolder reports active, it does the drawing
 * instead. The original background is saved at construction so a system color can restore it, and
 * text color is kept in a TextColorHolder.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.BackgroundHolder;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.TextColorHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.common.DefaultColors;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;

public class MgButton extends AppCompatButton implements Controls.com.torrazo.support.BackgroundProvider, IBorder, ICornerRadius, Controls.com.torrazo.support.Paintable, Controls.com.torrazo.support.ColorTarget, Controls.com.torrazo.support.Activatable, ColorConsumer {

	public ImageList images;
	/**
	 * Defaults in layout units; CustomBackgroundDrawable converts them to device units.
	 */
	int cornerRadius = 2;
	int borderWidth = 1;
	MgColor borderColor;
	MgColor backgroundColor;

	private Drawable defaultBackground;

	boolean borderVisible = true;

	public MgButton(Context context, boolean animator) {
		super(context);
		if (!animator && Build.VERSION.SDK_INT >= 21)
		{
			// disable the default press elevation animation
			setStateListAnimator(null);
		}
		init();
	}

	BackgroundHolder colorHelper;

	private void init() {
		// Saved before any refreshBackground call replaces it, so a system color can bring it
		// back.
		defaultBackground = getBackground();
		// The helper has to exist before setTextColors, which writes into it.
		helper = new TextColorHolder(this, null);
		setTextColors(getTextColors());
	}

	public MgColor getBackColor() {
		return backgroundColor;
	}

	@Override
	public void setColor(MgColor color) {
		helper.setTextColor(color);
	}

	@Override
	public MgColor getColor() {
		return helper.getTextColor();
	}

	private boolean checked;
	// true when an image button shows its image without the text
	private boolean imageOnly;

	public boolean isImageOnly() {
		return imageOnly;
	}

	public void setImageOnly(boolean imageOnly) {
		this.imageOnly = imageOnly;
	}

	@Override
	public boolean isActive() {
		return this.checked;
	}

	@Override
	public void setActive(boolean value) {
		this.checked = value;
	}

	public String getAccessibilityText() {
		CharSequence description = this.getContentDescription();
		return description == null ? null : description.toString();
	}

	@Override
	public void setAccessibilityText(String alternativeText) {
		this.setContentDescription(alternativeText);
	}


	TextColorHolder helper;

	public void setTextColors(ColorStateList colors) {
		helper.setDefaultColors(colors);
	}

	@Override
	public void setBackgroundColor(MgColor c) {
		if (c != null) {
			// The default background is restored without storing the color, so a later
			// refreshBackground still uses the previous backgroundColor.
			if (c.getSystemColorSet() && !getBackground2().isActive())
			{
				GuiUtils.setBackgroundCompat(this, getDefaultBackground());

			}
			else
			{
				backgroundColor = c;
				refreshBackground();
			}
		}
	}

	@Override
	public BackgroundHolder getBackground2()
	{
		if(colorHelper == null)
			colorHelper = new BackgroundHolder(this);

		return colorHelper;
	}

	@Override
	public MgColor BorderColor()
	{
		// Made lazily as transparent, so refreshBackground never converts a null border color.
		if (borderColor == null)
			borderColor = new MgColor(DefaultColors.TRANSPARENT);
		return borderColor;
	}

	@Override
	public int BorderWidth()
	{
		return this.borderWidth;
	}

	@Override
	public void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
		refreshBackground();
	}


	@Override
	public void setBorderColor(MgColor borderColor)
	{
		this.borderColor = borderColor;
		refreshBackground();
	}

	@Override
	public int CornerRadius()
	{
		return this.cornerRadius;
	}

	@Override
	public void setCornerRadius(int radius)
	{
		this.cornerRadius = radius;
		refreshBackground();
	}

	@Override
	public boolean BorderVisible()
	{
		return borderVisible;
	}


	@Override
	public void setBorderVisible(boolean value)
	{
		// Hiding the border zeroes width and radius; showing it again does not bring the old
		// values back.
		if (!value)
		{
			borderWidth = 0;
			cornerRadius = 0;

		}

		borderVisible = value;
		refreshBackground();
	}

	@Override
	public void refreshBackground()
	{
		StateListDrawable states = new StateListDrawable();
		int border = ViewUtils.toArgb(BorderColor(),ViewUtils.alwaysTrue((Object) this));

		// An active holder draws the border itself, even when no background color was set.
		if(getBackground2().isActive()) {
			getBackground2().applyBackground(border,CornerRadius(),BorderWidth());
			return;
		}

		if (getBackColor() == null)
		{
			return;
		}
		int c1 = ViewUtils.toArgb(getBackColor(),ViewUtils.alwaysTrue((Object) this));
		int r = Color.red(c1);
		int g = Color.green(c1);
		int b = Color.blue(c1);

		// Example: 0xFF804020 gives r=128, g=64, b=32, so pressed is rgb(64,32,16) and focused is
		// rgb(32,16,8); Color.rgb makes both opaque, and only a c1 of 0 yields 0 for both.
		int c2 = (c1 == 0) ? 0 : Color.rgb(r / 2, g / 2, b / 2);
		int c3 = (c2 == 0) ? 0 : Color.rgb(r / 4, g / 4, b / 4);

		if (images != null && images.size() > 0) {
			// buttons showing images are only refreshed
			ViewUtils.refreshView(this);
		}
		else {
			// A StateListDrawable uses the first state that matches, so pressed wins over focused,
			// and the empty set last acts as the fallback.
			states.addState(new int[]{android.R.attr.state_pressed}, new CustomBackgroundDrawable(c2, getBackColor().getAlpha(), border, CornerRadius(), BorderWidth(),this));
			states.addState(new int[]{android.R.attr.state_focused}, new CustomBackgroundDrawable(c3, getBackColor().getAlpha(), border, CornerRadius(), BorderWidth(),this));
			states.addState(new int[]{}, new CustomBackgroundDrawable(c1, getBackColor().getAlpha(), border, CornerRadius(), BorderWidth(),this));
			states.setAlpha(getBackColor().getAlpha());
			GuiUtils.setBackgroundCompat(this, states);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes are skipped; the width is scaled by the gravity read from the tag, which must
		// be a ViewTag.
		if(w>0 && h>0)
			GuiUtils.updateBackground(this, true, w * ((ViewTag) getTag()).getGravity(), h);
	}

	@Override
	public Drawable getDefaultBackground() {
		return defaultBackground;
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
	}
}
