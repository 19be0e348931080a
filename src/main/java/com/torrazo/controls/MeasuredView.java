package com.torrazo.controls;

import android.content.Context;
import android.view.View;

import com.prirara.java.elemnts.Point2;

/**
 * A view which passes its measured size to a {@link Point2}.
 * 
 */
public class MeasuredView extends View {
	Point2 sizeListener;

	public MeasuredView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The listener must be set before the first measure or the calls below throw.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured width and height are stored in the listener as x and y after each measure.
		sizeListener.setX(getMeasuredWidth());
		sizeListener.setY(getMeasuredHeight());
	}
}
