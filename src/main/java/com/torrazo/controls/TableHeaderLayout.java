/*
 * A header row LinearLayout that logs its layout bounds and itself at development level before the
 * standard LinearLayout layout runs.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.common.Logger;

public class TableHeaderLayout extends LinearLayout {

	public TableHeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.getInstance().logDev("TableHeaderLayout::onLayout  %d %d %d %d, this=%s", 
				l, t, r, b, this.toString());
		super.onLayout(changed, l, t, r, b);
	}

}
