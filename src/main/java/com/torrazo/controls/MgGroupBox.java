/*
 * A RelativeLayout used as a titled group box: a TextView title, and a background made by
 * CustomBackgroundDrawable or by an active BackgroundHolder. It also draws the child items listed
 * in its tag's ControlViewHolder onto its own canvas. The int overload of setBackgroundColor
 * always passes 0, so only the MgColor path gives it a visible background. Border, radius and
 * color setters each call refreshBackground.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.BackgroundHolder;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.TextColorHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.DefaultColors;

import app.layout.DelegatingItem;

import com.prirara.java.elemnts.Font;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ControlViewHolder;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;

import java.util.ArrayList;

public class MgGroupBox extends RelativeLayout implements Controls.com.torrazo.support.BackgroundProvider, IBorder, ICornerRadius, Controls.com.torrazo.support.Paintable, Controls.com.torrazo.support.ColorTarget {
	TextView titleView = null;
	private String title;
	/**
	 * Defaults: radius 10 and a transparent border one unit wide.
	 */
	int cornerRadius = 10;
	MgColor borderColor = DefaultColors.TRANSPARENT;
	int borderWidth = 1;

	public MgGroupBox(Context context) {
		super(context);
		init();
	}

	TextColorHolder helper;
	MgColor backgroundColor;
	private Drawable background;

	private void init() {

		// The base method is called directly, so the box starts transparent.
		super.setBackgroundColor(Color.TRANSPARENT);

		// The title is created here but only shown once addTitleView adds it.
		titleView = new TextView(getContext());

		helper = new TextColorHolder(titleView, null);
		setTextColors(titleView.getTextColors());
	}


	@Override
	public MgColor BorderColor()
	{
		return borderColor;
	}

	@Override
	public int BorderWidth()
	{
		return borderWidth;
	}

	@Override
	public int CornerRadius()
	{
		return cornerRadius;
	}

	public void setTitle(String title) {
		this.title = title;
		if (titleView != null)
			titleView.setText(this.title);
	}

	public MgColor getBackColor()
	{
		return backgroundColor;
	}

	/**
	 * Returns null unless the tag is a ViewTag whose format is a ControlViewHolder.
	 */
	ArrayList<DelegatingItem> getItems() {
		ControlViewHolder format = null;
		if (getTag() != null && ((ViewTag) getTag()).getFormat() instanceof ControlViewHolder)
			format = (ControlViewHolder) ((ViewTag) getTag()).getFormat();

		if (format != null)
			return format.getChildren();
		return null;
	}

	public String getTitle() {
		return titleView != null ? titleView.getText().toString() : title;
	}

	@Override
	public MgColor getColor() {
		return helper.getTextColor();
	}

	BackgroundHolder borderHelper;
	@Override
	public BackgroundHolder getBackground2()
	{
		if(borderHelper == null)
			borderHelper = new BackgroundHolder(this);

		return borderHelper;
	}

	@Override
	public void refreshBackground()
	{
		int border = ViewUtils.toArgb(BorderColor(),ViewUtils.alwaysTrue((Object) this));
		// An active holder draws the border and the method returns before the background color is
		// checked.
		if(getBackground2().isActive()) {
			getBackground2().applyBackground(border,CornerRadius(),BorderWidth());
			return;
		}

		if (getBackColor() == null)
		{
			return;
		}
		int c1 = ViewUtils.toArgb(getBackColor(),ViewUtils.alwaysTrue((Object) this));
		CustomBackgroundDrawable internal = new CustomBackgroundDrawable(c1, getBackColor().getAlpha(),border,CornerRadius(),BorderWidth(), this);

		GuiUtils.setBackgroundCompat(this, internal);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// a system color falls back to the default background
		MgColor c1 = getBackColor();
		if (c1 != null)
			if (c1.getSystemColorSet() && !getBackground2().isActive())
			{
				GuiUtils.setBackgroundCompat(this, getDefaultBackground());
			}

		// Child items are drawn after super.onDraw, on top of the background; each one must be a
		// GuiControl.
		ArrayList<DelegatingItem> children = getItems();
		if (children != null && children.size() > 0) {
			for (DelegatingItem i1 : children) {
				((GuiControl) i1).draw2(canvas);
			}
		}


	}

	@Override
	public Drawable getDefaultBackground() {
		if(background == null)
			background = new CustomBackgroundDrawable(Color.WHITE,255,ViewUtils.toArgb(DefaultColors.TRANSPARENT,false),10,1 , this);
		return background;
	}

	@Override
	public void setBackgroundColor(int color) {
		// Any int color is replaced by 0, fully transparent.
		super.setBackgroundColor(0);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Visibility is copied to every direct child, the title view included once added.
		for (int i = 0, count = getChildCount(); i < count; ++i) {
			getChildAt(i).setVisibility(visibility);
		}
	}

	@Override
	public void setBackgroundColor(MgColor color) {
		if (color != null) {
			backgroundColor = color;
			// A system color is marked resolved and still refreshed; onDraw then swaps in the
			// default background unless the holder is active.
			if(color.getSystemColorSet())
				backgroundColor.setResolved(true);
			refreshBackground();
		}
	}

	@Override
	public void setColor(MgColor color) {
		helper.setTextColor(color);
	}

	public void setTextColors(ColorStateList colors) {
		helper.setDefaultColors(colors);
	}

	@Override
	public boolean BorderVisible()
	{
		return true;
	}

	@Override
	public void setBorderVisible(boolean value)
	{

	}

	public void addTitleView() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The title is pinned to the top edge and centered horizontally.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		titleView.setLayoutParams(layoutParams);
		addView(titleView);
	}

	@Override
	public void setCornerRadius(int radius)
	{
		cornerRadius = radius;
		refreshBackground();
	}

	@Override
	public void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
		refreshBackground();
	}

	@Override
	public void setBorderColor(MgColor
										 borderColor)
	{
		this.borderColor = borderColor;
		refreshBackground();
	}

	public void setFont(Font font) {
		if (titleView != null) {
			// font must not be null; the size is applied in pixels.
			titleView.setTypeface(font.getTypeface());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getTextSize());
		}
	}
}
