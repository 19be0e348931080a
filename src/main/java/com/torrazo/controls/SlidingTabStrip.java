/*
 * Lays out the tab views in a row and draws their decoration in onDraw: a colored bar under the
 * selected tab, a thin border along the bottom, and vertical dividers between tabs.
 * setIndicatorPosition stores the current page and its fractional offset and triggers a redraw.
 * The bar slides and blends toward the next tab as the offset grows. Colors come from a
 * caller-supplied TabColorizer or, when none is set, from a built-in one that cycles through color
 * arrays.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.torrazo.controls.SlidingTabLayout.TabColorizer;

/**
 * This class used internally by {@link SlidingTabLayout} to display the tab
 * items.
 */
class SlidingTabStrip extends LinearLayout {

	private final int bottomBorderThickness;
	private final Paint bottomBorderPaint;

	private final int selectedIndicatorThickness;
	private final Paint indicatorPaint;
	/**
	 * Divider height as a fraction of the strip height, clamped to 0..1 in onDraw; 0.5 gives
	 * dividers half as tall as the strip, centered vertically.
	 */
	private final float indicatorHeightRatio;

	private final Paint dividerPaint;

	private final SimpleTabColorizer defaultColorizer;
	private final int bottomBorderColor;
	/**
	 * Index of the page the indicator starts from; with selectionOffset from 0 to 1 it describes
	 * how far the indicator has moved toward the next tab.
	 */
	private int selectedPosition;
	private float selectionOffset;

	private TabColorizer tabColorizer;

	SlidingTabStrip(Context context) {
		this(context, null);
	}

	void setCustomColorizer(TabColorizer customColorizer) {
		tabColorizer = customColorizer;
		invalidate();
	}

	/**
	 * Passing plain colors replaces any custom colorizer, so the built-in one is used afterward.
	 */
	void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		tabColorizer = null;
		defaultColorizer.setIndicatorColors(colors);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();

		float indicatorHeight = Math.min(Math.max(0f, indicatorHeightRatio), 1f);

		int stripHeight = (int) (indicatorHeight * (height));
		final TabColorizer tabColorizer = this.tabColorizer == null
				? defaultColorizer
				: this.tabColorizer;

		// Thick colored underline below the current selection
		if (childCount > 0) {
			// selectedPosition must be a valid child index here; SlidingTabLayout range-checks it
			// before calling setIndicatorPosition.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// Interpolates between this tab and the next one: with the current left at 0, the next
			// left at 200 and offset 0.25, left becomes 50.
			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					// The color is blended only when the two differ; at offset 0.25 it is 25% next
					// color and 75% current color.
					color = blendColors(nextColor, color, selectionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
			}

			indicatorPaint.setColor(color);

			canvas.drawRect(left, height - selectedIndicatorThickness, right, height, indicatorPaint);
		}

		// Thin underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

		// Vertical separators between the titles
		int separatorTop = (height - stripHeight) / 2;
		// Dividers go at the right edge of every tab except the last, so three tabs get two.
		for (int i = 0; i < childCount - 1; i++) {
			View child = getChildAt(i);
			dividerPaint.setColor(tabColorizer.getDividerColor(i));
			canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + stripHeight, dividerPaint);
		}
	}

	SlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so it must be turned on for the decoration to
		// appear.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		// The theme's foreground color is the base of the default border and divider colors, each
		// given a fixed low alpha.
		final int themeForegroundColor = outValue.data;

		bottomBorderColor = setColorAlpha(themeForegroundColor, (byte) 0x26);

		defaultColorizer = new SimpleTabColorizer();
		defaultColorizer.setIndicatorColors(Color.BLACK);
		defaultColorizer.setDividerColors2(setColorAlpha(themeForegroundColor, (byte) 0x20));

		// Bottom border is 2 dp and the indicator bar 4 dp, converted to whole pixels by
		// truncation.
		bottomBorderThickness = (int) (2 * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(bottomBorderColor);

		selectedIndicatorThickness = (int) (4 * density);
		indicatorPaint = new Paint();
		indicatorHeightRatio = 0.5f;

		dividerPaint = new Paint();
		dividerPaint.setStrokeWidth((int) (1 * density));
	}

	void setDividerColors(int... colors) {
		tabColorizer = null;
		defaultColorizer.setDividerColors2(colors);
		invalidate();
	}

	void setIndicatorPosition(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	/**
	 * Set the alpha of the {@code color} to be the given {@code alpha} value.
	 */
	private static int setColorAlpha(int color, byte alpha) {

		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/** Blend {@code color1} and {@code color2} using the given ratio. */
	private static int blendColors(int color1, int color2, float ratio) {
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	/**
	 * Cycles through its arrays by position modulo length: with two colors, position 3 uses index
	 * 1; an empty array makes the modulo throw ArithmeticException.
	 */
	private static class SimpleTabColorizer implements TabColorizer {
		private int[] indicatorColors;
		private int[] dividerColors;

		@Override
		public final int getIndicatorColor(int position) {
			return indicatorColors[position % indicatorColors.length];
		}

		@Override
		public final int getDividerColor(int position) {
			return dividerColors[position % dividerColors.length];
		}

		void setDividerColors2(int... colors) {
			dividerColors = colors;
		}

		void setIndicatorColors(int... colors) {
			indicatorColors = colors;
		}
	}
}
