/*
 * A HorizontalScrollView with only the Context constructor, so it is built in code; Android's XML
 * inflation needs an AttributeSet constructor.
 */
package com.torrazo.controls;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroll view that wraps a form or subform wider than its window.
 */
public class MgHorizontalScroll extends HorizontalScrollView
{
	public MgHorizontalScroll(Context context)
	{
		super(context);
	}
}
