/*
 * Remembers a text color for one TextView and applies it according to whether the view is enabled.
 */
package Controls.com.torrazo.support;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.TextView;

import com.torrazo.unipaas.env.MgColor;

public class TextColorHolder
{
	ColorStateList defaultColors;
	TextView		textView;
	MgColor			textColor;
	
	public TextColorHolder(TextView textView, MgColor initialColor)
	{
		this.textView = textView;
		this.textColor = initialColor;
	}

	public MgColor getTextColor()
	{
		return textColor;
	}
	
	public ColorStateList getDefaultColors()
	{
		return defaultColors;
	}
	
	/**
	 * A disabled view always shows gray. Otherwise a null color or one flagged as a system color
	 * shows the colors set through setDefaultColors, and any other color is applied with its
	 * alpha. A null argument keeps the previously stored color.
	 */
	public void setTextColor(MgColor newColor)
	{
		if (newColor != null)
			textColor = newColor;
		
		if (!textView.isEnabled())
			textView.setTextColor(Color.GRAY);
		else if (newColor == null)
			textView.setTextColor(getDefaultColors());
		else if (newColor.getSystemColorSet())
			textView.setTextColor(getDefaultColors());
		else
			textView.setTextColor(Color.argb(newColor.getAlpha(), newColor.getRed(), newColor.getGreen(), newColor.getBlue()));
	}
	
	public void setDefaultColors(ColorStateList defaultColors)
	{
		this.defaultColors = defaultColors;
	}
}
