/*
 * A toggle button drawn entirely from images: the constructor clears both state texts and the
 * background, and setImageList builds a state-list background that picks an image from the enabled
 * and checked states. Text color goes through a TextColorHolder that is first given the widget's
 * own default text colors. The active flag is a separate field and does not touch the toggle's
 * checked state. Each resize recomputes the background from the size, so the view's tag must be a
 * ViewTag before the first non-zero layout.
 */
package com.torrazo.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ToggleButton;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.CheckState;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewTag;

import Controls.com.torrazo.support.ColorTarget;
import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.TextColorHolder;

public class MgTwoStateButton  extends ToggleButton implements ColorTarget,  Activatable, ColorConsumer
{
	/**
	 * Replaced on every setImageList call, so entries from an earlier image list never remain.
	 */
	StateListDrawable stateDrawable = new StateListDrawable();
	private ImageList imageList;
	private boolean checked = false;
	TextColorHolder colorDelegate = new TextColorHolder(this, null);

	
	public MgTwoStateButton(Context context) {
		super(context);
		// Gives the delegate the default text colors the ToggleButton was inflated with, before
		// any MgColor is applied through setColor.
		this.setColorStateList(getTextColors());
		// All three texts are emptied so only the background images show; the background stays
		// null until setImageList supplies one.
		this.setText("");
		this.setTextOff("");
		this.setTextOn("");
		this.setBackgroundDrawable(null);		
	}
	
	
	
	/**
	 * Return the appropriate image, based on the current state
	 * @param state The state to return the image for
	 * @return The title image that corresponds to this state 
	 */
	Drawable getImageForState(CheckState state){
		// With no image list every state yields null. Otherwise NORMAL reads index 3, CHECKED
		// index 1 and DISABLED index 2; any other state falls through to null.
		if(imageList != null){
			switch (state) {
			case NORMAL:
				return imageList.get(3);
			case CHECKED:
				return imageList.get(1);
			case DISABLED:
				return imageList.get(2);
			default:
				break;
			}
		}
		return null; 
	}
	
	@Override
	public MgColor getColor(){ return colorDelegate.getTextColor();}

	/**
	 * @return the accessibilityText
	 */
	public String getAccessibilityText() {
		CharSequence description = getContentDescription();
		return description == null ? null : description.toString();
	}

	public ImageList getImageList() {
		return imageList;
	}

	@Override
	protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){
	    super.onSizeChanged(width,height,oldWidth,oldHeight);
		// Zero-sized passes are skipped. The width is scaled by the tag's gravity, so width 100
		// with gravity 2 passes 200.
		if (width > 0 && height > 0)
			GuiUtils.updateBackground(this, true, width*((ViewTag)this.getTag()).getGravity(), height);
	}	
	
	/**
	 * @param accessibilityText the accessibilityText to set
	 */
	@Override
	public void setAccessibilityText(String accessibilityText) {
		this.setContentDescription(accessibilityText);
	}
	
	/**
	 * this method receives imagelist and sets drawlable for background according to check state.
	 * @param imageList
	 */
	public void setImageList(ImageList imageList) {
		this.imageList = imageList;
		stateDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match, so the disabled image wins
		// even when the button is also checked. Each image is cast to BitmapDrawable, so the list
		// may hold only bitmaps or null at these indexes.
		stateDrawable.addState(new int[] { -android.R.attr.state_enabled},  (BitmapDrawable) getImageForState(CheckState.DISABLED));		
		stateDrawable.addState(new int[] {android.R.attr.state_checked},  (BitmapDrawable) getImageForState(CheckState.CHECKED));
		stateDrawable.addState(new int[] {-android.R.attr.state_checked},  (BitmapDrawable) getImageForState(CheckState.NORMAL));
		this.setBackgroundDrawable(stateDrawable);		
	}

	@Override
	public void setColor(MgColor c) {
		colorDelegate.setTextColor(c);
	}

	public void setColorStateList(ColorStateList csl) {
		colorDelegate.setDefaultColors(csl);
	}
	
	@Override
	public boolean isActive() {
		// Reports the stored flag only, not the ToggleButton's own checked state.
		return checked;
	}

	@Override
	public void setActive(boolean checked) {
		// Stores the flag only; it does not call setChecked, so the background image does not
		// change.
		this.checked = checked;
	}
	
	
	
	
}
