/*
 * Keeps a gradient style and start and end colors for one owner object and turns them into a
 * drawable background. setBackgroundMode and setColors store their values and, once isActive
 * reports a usable gradient, ask the owner to refresh if it is Paintable. applyBackground then
 * builds the drawable. Buttons get a state list whose pressed and focused states swap the two
 * colors, and other Views or GuiControls get a single drawable.
 */
package Controls.com.torrazo.support;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgButton;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GradientStyle;
import com.torrazo.unipaas.gui.low.ButtonControl;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.GuiUtils;

public class BackgroundHolder
{
	/**
	 * NONE by default, so isActive stays false until a mode is set.
	 */
	GradientStyle	backgroundMode	= GradientStyle.NONE;
	MgColor			startColor		= null, endColor = null;
	/**
	 * Receives the refresh request and the built background; it may be any object, and types not
	 * matched in applyBackground get nothing.
	 */
	Object			owner;
	
	public BackgroundHolder(Object ownerControl)
	{
		owner = ownerControl;
	}

	public void setOwner(Object owner)
	{
		this.owner = owner;
	}
	
	public MgColor getStartColor()
	{
		return startColor;
	}

	public GradientStyle getBackgroundMode()
	{
		return backgroundMode;
	}

	/**
	 * True only when a mode other than NONE is set, a start color exists and the mode maps to an
	 * orientation; the end color is not checked here.
	 */
	public boolean isActive()
	{
		return getBackgroundMode() != GradientStyle.NONE && 
				getStartColor() != null &&
				GradientStyle.toOrientation(getBackgroundMode()) != null;
	}

	private void refreshOwner(Object owner)
	{
		if (owner instanceof Paintable)
			((Paintable)owner).refreshBackground();
	}
	
	public void setBackgroundMode(GradientStyle backgroundMode)
	{
		this.backgroundMode = backgroundMode;
		if (isActive())
			refreshOwner(owner);
	}

	public MgColor getEndColor()
	{
		return endColor;
	}

	public void setColors(MgColor startcolor, MgColor endColor)
	{
		this.startColor = startcolor;
		this.endColor = endColor;

		if (isActive())
			refreshOwner(owner);
	}
	
	/**
	 * Expects isActive to hold and a non-null end color, since both colors are read for their RGB
	 * parts; Color.rgb makes both fully opaque.
	 */
	public void applyBackground(int radius, int borderWidth, int borderColor)
	{
		GradientDrawable.Orientation orientation = GradientStyle.toOrientation(getBackgroundMode());
		MgColor startMgColor = getStartColor(), endMgColor = getEndColor();
		int startColor = Color.rgb(startMgColor.getRed(), startMgColor.getGreen(), startMgColor.getBlue()),
				endColor = Color.rgb(endMgColor.getRed(), endMgColor.getGreen(), endMgColor.getBlue());
		
		// The button test comes before the View test, so a button owner gets the state list and
		// not a single drawable.
		if (owner instanceof MgButton || owner instanceof ButtonControl)
		{
			// pressed and focused states show the gradient reversed
			StateListDrawable shape = new StateListDrawable();
			shape.addState(new int[] { android.R.attr.state_pressed }, new CustomBackgroundDrawable(
					endColor, startColor, orientation, radius, borderWidth, borderColor, owner));
			shape.addState(new int[] { android.R.attr.state_focused }, new CustomBackgroundDrawable(
					endColor, startColor, orientation, radius, borderWidth, borderColor, owner));
			// The empty state set matches any state, so it must be added last or it would hide the
			// pressed and focused entries.
			shape.addState(new int[] {}, new CustomBackgroundDrawable(
					startColor, endColor, orientation, radius, borderWidth, borderColor, owner));
			if (owner instanceof MgButton)
				GuiUtils.setBackgroundCompat((MgButton)owner, shape);
			else
				((ButtonControl)owner).setBackground(shape);
		}
		else if (owner instanceof View)
			GuiUtils.setBackgroundCompat((View)owner,
					new CustomBackgroundDrawable(startColor, endColor, orientation, radius, borderWidth, borderColor, owner));
		else if (owner instanceof GuiControl)
			((GuiControl)owner).setBackground(
						new CustomBackgroundDrawable(startColor, endColor, orientation, radius, borderWidth, borderColor, owner));
	}
}
