/*
 * Holds a typeface, a text size and style flags, defaulting to the default typeface at size 18,
 * and copies them onto a TextView.
 */
package com.prirara.java.elemnts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public class Font
{
	private Typeface typeface;
	private int textSize;
	private int flags;// currently only used for strikeout font style
	
	public Font()
	{
		this.typeface = Typeface.DEFAULT;
		this.textSize = 18;
		this.flags = 0;
	}
	
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public int getFlags() {
		return flags;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * Sets the size in raw pixels (COMPLEX_UNIT_PX). It clears strike-through first and sets it
	 * again only when flags has the 4 bit, so a reused TextView drops a stale strike-through.
	 */
	public void applyTo(TextView to)
	{
		to.setTypeface(getTypeface());
		to.setTextSize(TypedValue.COMPLEX_UNIT_PX,getTextSize());
		
		// remove any previous flags.. 
		to.setPaintFlags(to.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);// <--- ~ : bitwise complement..
		
		// ..before applying them (4 = strikeout)
		if( (getFlags() & 4) > 0)
			to.setPaintFlags(to.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
}
