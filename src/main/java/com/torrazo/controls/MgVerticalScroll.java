/*
 * A ScrollView with only the Context constructor, so it is built in code; Android's XML inflation
 * needs the constructor that takes an AttributeSet.
 */
package com.torrazo.controls;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The vertical scroll view that wraps a form or subform larger than its window; a table inside it
 * keeps its own vertical drags by asking it not to intercept them.
 */
public class MgVerticalScroll extends ScrollView
{
	public MgVerticalScroll(Context context)
	{
		super(context);
	}
}
