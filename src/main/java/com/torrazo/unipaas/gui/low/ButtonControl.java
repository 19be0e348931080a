/*
 * GuiControl for button and checkbox controls that holds border, corner, checked and image state
 * and turns it into view content and a background. The setters for border width, color, visibility
 * and corner radius each store the value and then call refreshBackground. That method either hands
 * the values to the BackgroundHolder or builds a StateListDrawable with pressed, focused and
 * default states. prepareView then copies text, alignment, checked state, image and accessibility
 * text onto the Android view.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.BackgroundHolder;
import Controls.com.torrazo.support.BackgroundProvider;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CompoundButton;

import app.common.CommonUtils;
import app.common.DefaultColors;
import app.data.query.Control;
import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.ImageList;
import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.ControlType;

public class ButtonControl extends GuiControl implements BackgroundProvider, IBorder, ICornerRadius {
	/**
	 * The defaults give a visible border of width 1 with radius 2 until a setter or the
	 * constructor changes them.
	 */
	int cornerRadius = 2;
	int borderWidth = 1;
	boolean borderVisible = true;
	MgColor borderColor2;
	BackgroundHolder borderHelper;
	public int imageId;
	private ImageList imageList;
	boolean checked;
	public ButtonControl(Control frameForm, View handler) {
		super(frameForm, handler);

		// Push buttons are centered, while image buttons drop their border. Dropping it also
		// zeroes the width and radius and builds the background during construction.
		if (frameForm.isPushButton())
			setAlignment(ContentAlignmentEnum.ContentAlignment.MiddleCenter);
		else if (frameForm.isImageButton())
			setBorderVisible(false);

	}

	@Override
	public MgColor BorderColor() {
		// Falls back to transparent so that refreshBackground always has a color to convert.
		if (borderColor2 == null) {
			borderColor2 = new MgColor(DefaultColors.TRANSPARENT);
		}
		return borderColor2;
	}

	@Override
	public boolean BorderVisible() {
		return borderVisible;
	}

	@Override
	public int BorderWidth() {
		return borderWidth;
	}

	@Override
	public int CornerRadius() {
		return cornerRadius;
	}

	@Override
	public String isTextOrTree() {
		// Buttons report isSubform() and checkboxes report their checked flag as text through
		// booleanToText; any other control type fails the assertion and yields null.
		switch (isFrameForm().getCtrlType()) {
		case CTRL_TYPE_BUTTON:
			return isSubform();
		case CTRL_TYPE_CHECKBOX:
			return ViewUtils.booleanToText(checked);

		default:
			CommonUtils.assertTrue(false);
			break;
		}
		return null;
	}
	public void updateImage()
	{
		// Only image buttons reload the list from imageId; prepareView applies whatever list is
		// stored.
		if (isFrameForm().isButton() && isFrameForm().isImageButton())
		{
			
			imageList = ViewUtils.loadImageList(isFrameSet(), imageId);
		}
	}
	@Override
	public void prepareView(View view) {
		ControlType ctrlType = isFrameForm().getCtrlType();
		ViewUtils.applyAlignment(view, isColumn());

		if (isSubform() != null) {
			try {
				ViewUtils.setControlText(view, isSubform());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Checkboxes mirror the stored flag. Buttons get gravity from imageId and, for image
		// buttons, a bitmap sized to the view's current width and height, which are 0 before
		// layout.
		if (ctrlType == ControlType.CTRL_TYPE_CHECKBOX) {
			ViewUtils.setCheckedWithoutListener((CompoundButton) view, checked);
		}
		else if (ctrlType == ControlType.CTRL_TYPE_BUTTON) {
			ViewUtils.applyGravity(imageId, view);
			if (isFrameForm().isImageButton())
			{
				
				ViewUtils.setImageOn(view, ViewUtils.loadBitmapDrawable(isFrameSet(), view.getWidth(), view.getHeight(), isGroup(), false), isFrameSet(), isGroup());
				ViewUtils.applyImageList(view, imageList);
			}
		}
		GuiUtils.setViewDescription(getAccessibilityText(), view);
	}

	@Override
	public void setCornerRadius(int value) {
		this.cornerRadius = value;
		refreshBackground();
	}

	@Override
	public void setBorderWidth(int value) {
		this.borderWidth = value;
		refreshBackground();
	}

	@Override
	public BackgroundHolder getBackground2() {
		if (borderHelper == null) {
			borderHelper = new BackgroundHolder(this);
		}
		return borderHelper;
	}

	@Override
	public void refreshBackground() {
		
		StateListDrawable listDrawable = new StateListDrawable();
		int border = ViewUtils.toArgb(BorderColor(), ViewUtils.alwaysTrue(this));
		Drawable drawable;

		// An active BackgroundHolder takes over. Otherwise a background is built only when
		// isBrowser() is non-null, and when neither holds, nothing changes.
		if (getBackground2().isActive())
			getBackground2().applyBackground(border, CornerRadius(), BorderWidth());
		else if (null != isBrowser()) {
			int backgroundColor = ViewUtils.toArgb(isBrowser(), ViewUtils.alwaysTrue(this));
			int r = Color.red(backgroundColor);
			int g = Color.green(backgroundColor);
			int b = Color.blue(backgroundColor);
			// Pressed uses half of each channel and focused uses a quarter, so 0x804020 gives
			// rgb(64, 32, 16) and rgb(32, 16, 8); a zero color keeps 0 for both.
			int md = (backgroundColor != 0) ? Color.rgb(r / 2, g / 2, b / 2) : 0;
			int ld = (backgroundColor != 0) ? Color.rgb(r / 4, g / 4, b / 4) : 0;
			drawable = new CustomBackgroundDrawable(md, isBrowser().getAlpha(), border, CornerRadius(), BorderWidth(), this);
			listDrawable.addState(new int[] { android.R.attr.state_pressed }, drawable);
			drawable = new CustomBackgroundDrawable(ld, isBrowser().getAlpha(), border, CornerRadius(), BorderWidth(), this);
			listDrawable.addState(new int[] { android.R.attr.state_focused }, drawable);
			drawable = new CustomBackgroundDrawable(backgroundColor, isBrowser().getAlpha(), border, CornerRadius(), BorderWidth(), this);
			// The empty state set matches any state, so it is added last to let the pressed and
			// focused states take priority.
			listDrawable.addState(new int[] {}, drawable);
			listDrawable.setAlpha(isBrowser().getAlpha());
			background = listDrawable;

			onLayoutChanged(true);
		}
	}

	public void setChecked(boolean val) {
		checked = val;
		onLayoutChanged(true);
	}

	@Override
	public void setBorderColor(MgColor borderColor) {
		this.borderColor2 = borderColor;
		refreshBackground();

	}

	@Override
	public void setBorderVisible(boolean visible) {
		// Hiding the border zeroes its width and radius, and showing it again does not restore
		// them.
		if (!visible) {
			borderWidth = 0;
			cornerRadius = 0;
		}
		borderVisible = visible;
		refreshBackground();

	}
}
