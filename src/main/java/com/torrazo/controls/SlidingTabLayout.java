/*
 * Shows a horizontally scrolling row of tabs above a ViewPager and keeps the row in step with the
 * pager. The tab views sit in a SlidingTabStrip, which draws the selection indicator.
 * setMgTabControl and setViewPager must come first, then populateTabs builds one tab per adapter
 * page, since both fields are dereferenced without null checks. Pager scroll events move the
 * strip's indicator and scroll the row so the current tab stays in view. Both a tab tap and a page
 * selection write the index into the MgTabControl's ViewTag and dispatch MOUSE_DOWN through
 * TabEventHandler.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrazo.unipaas.gui.low.EventHandler.EventType;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TabEventHandler;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;

public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Allows complete control over the colors drawn in the tab layout. Set
	 * with {@link #setCustomTabColorizer(TabColorizer)}.
	 */
	public interface TabColorizer {

		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	/**
	 * Gap in dips kept to the left of the target tab when scrolling, converted to pixels in the
	 * constructor; at density 2 it becomes 48 px.
	 */
	private static final int TITLE_OFFSET_DIPS = 24;
	/**
	 * Used as the all-round padding in dips of default tab views; at density 1.5 this gives 24 px
	 * on each side.
	 */
	private static final int FIXED_TAB_CONTENT_DESCRIPTION = 16;

	private final SlidingTabStrip tabStrip;

	private int tabScrollOffset;
	private int tabForegroundColor = Color.BLACK;
	/**
	 * Stays 0 until the first size change with a positive width, then keeps that first height; the
	 * image padding in populateTabs is computed from it.
	 */
	private int tabHeight = 0;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private MgTabControl mgTabControl;
	private int tabLayoutResId;
	private int tabTitleResId;

	private void setAllCaps(TextView view) {
		view.setAllCaps(true);
	}

	public int getTabCount() {
		return tabStrip.getChildCount();
	}

	/**
	 * Re-scrolls once attached so the pager's current tab is in view, because scrolling before
	 * attachment has no laid-out children to measure.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * mgTabControl must be set before the first size change, since its tag is read here
	 * unconditionally; the background is only redrawn for named tabs without an image list and
	 * with a non-zero size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && tabHeight == 0)
			tabHeight = h;
		ViewTag vt = (ViewTag) mgTabControl.getTag();
		if (vt.getName() != null && mgTabControl.getImageList() == null && w > 0 && h > 0) {
			GuiUtils.updateBackground(mgTabControl, true, getHeight() * vt.getGravity(), getHeight());
		}
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.setCustomColorizer(tabColorizer);
	}

	public void setDividerColors(int... colors) {
		tabStrip.setDividerColors(colors);
	}

	public void setMgTabControl(MgTabControl mgTabControl) {
		this.mgTabControl = mgTabControl;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * Recolors existing TextView tabs at full color and stores the color, so tabs created later
	 * and the page-change recoloring use it too.
	 */
	public void setTabsForegroundColor(int tabsForegroundColor) {
		if (tabStrip != null && tabStrip.getChildCount() > 0) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				final View tv = tabStrip.getChildAt(i);
				if (tv instanceof TextView) {
					((TextView) tv).setTextColor(tabsForegroundColor);
				}
			}
		}
		tabForegroundColor = tabsForegroundColor;
	}

	/**
	 * Clears the current tabs but does not rebuild them, so populateTabs must follow; each call
	 * adds one more listener to the given pager.
	 */
	public void setViewPager(ViewPager viewPager) {
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(new PageChangeListener());
		}
	}

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		// Converts the dip offset to pixels once, using the density at construction time.
		tabScrollOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The selected tab gets the foreground color as is; every other tab gets it with alpha 150 of
	 * 255, so it looks dimmed.
	 */
	protected TextView createTabView(Context context, boolean isSelected) {
		final TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tv.setTypeface(Typeface.DEFAULT_BOLD);

		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			// If we're running on Honeycomb or newer, then we can use the
			// Theme's
			// selectableItemBackground to ensure that the View has a pressed
			// state
			setSelectableBackground(tv);
		}

		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			setAllCaps(tv);
		}

		final int padding = (int) (FIXED_TAB_CONTENT_DESCRIPTION * getResources().getDisplayMetrics().density);
		tv.setPadding(padding, padding, padding, padding);

		if (isSelected) {
			tv.setTextColor(tabForegroundColor);
		} else {
			tv.setTextColor(Color.argb(150, Color.red(tabForegroundColor), Color.green(tabForegroundColor), Color
					.blue(tabForegroundColor)));
		}
		return tv;
	}

	private void setSelectableBackground(TextView view) {
		TypedValue value = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
		view.setBackgroundResource(value.resourceId);
	}

	/**
	 * Rebuilds the tab views from the pager adapter, using the given titles.
	 */
	public void populateTabs(String[] tabnames) {
		// A non-empty name is needed for any title to show; when all names are empty, every tab
		// gets an empty string, but images can still be set below.
		tabStrip.removeAllViews();
		final boolean displayTitle = !mgTabControl.allTabNamesEmpty();

		final PagerAdapter adapter = viewPager.getAdapter();
		final TabClickListener tabClickListener = new TabClickListener();
		// One tab per adapter page, so tabnames needs at least adapter.getCount() entries or
		// indexing fails.
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;
			// With a custom layout the title is looked up by tabTitleResId inside the inflated
			// view; otherwise a default TextView is built.
			if (tabLayoutResId != 0) {
				// If there is a custom tab view layout id set, try and inflate
				// it
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
			}

			if (tabView == null) {
				tabView = createTabView(getContext(), i == viewPager.getCurrentItem());
			}

			// The default tab view is itself the title, so it is reused when no title view was
			// found.
			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			tabTitleView.setText(displayTitle ? tabnames[i] : "");

			tabView.setOnClickListener(tabClickListener);

			// With an image list, each tab name is parsed as a 1-based image number; "3" selects
			// index 2, and a non-numeric name throws NumberFormatException.
			if (mgTabControl.getImageList() != null) {
				String s = mgTabControl.getTabPageAdapter().getTabNames().get(i);

				int imageListIndex = Integer.valueOf(s) - 1;
				if (imageListIndex < mgTabControl.getImageList().size()) {
					final int position = i;
					final TextView textView = tabTitleView;
					// Images are applied in a Runnable posted to a Handler, so tabHeight and the
					// image lists are read when it runs, not while the tabs are being built.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// When per-tab indexes exist they take precedence and are also
							// 1-based; tabs past the end of that array get no image.
							if (mgTabControl.getImageListIndexes() != null) {
								if (mgTabControl.getImageListIndexes().length > position) {
									textView.setCompoundDrawablesWithIntrinsicBounds(
											mgTabControl.getImageList().get(mgTabControl.getImageListIndexes()[position] - 1), null, null, null);
									// Centers the bitmap vertically: with tabHeight 96 and a 48 px
									// bitmap, top and bottom padding become 24; the image must be
									// a BitmapDrawable for the cast to succeed.
									int NewPaddings = (tabHeight - ((BitmapDrawable) mgTabControl.getImageList().get(
											mgTabControl.getImageListIndexes()[position] - 1)).getBitmap().getHeight()) / 2;
									textView.setPadding(textView.getPaddingLeft(), NewPaddings, textView.getPaddingRight(), NewPaddings);
									textView.setCompoundDrawablePadding(!displayTitle ? 0 : 5);
								}
							} else {
								textView.setCompoundDrawablesWithIntrinsicBounds(mgTabControl.getImageList().get(imageListIndex), null, null, null);
								int NewPaddings = (tabHeight - ((BitmapDrawable) mgTabControl.getImageList().get(imageListIndex)).getBitmap()
										.getHeight()) / 2;
								textView.setPadding(textView.getPaddingLeft(), NewPaddings, textView.getPaddingRight(), NewPaddings);
								textView.setCompoundDrawablePadding(!displayTitle ? 0 : 5);
							}
						}
					};
					new Handler().post(r);

				}
			}
			tabStrip.addView(tabView);
		}
	}

	/**
	 * Out-of-range indexes are ignored; for tab 2 with left 300, offset 0 and a 48 px
	 * tabScrollOffset, it scrolls to x 252, while tab 0 at offset 0 scrolls to its own left edge.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child and are mid-scroll, make
				// sure we obey the offset
				targetScrollX -= tabScrollOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	/**
	 * Finds the tapped tab by identity among the strip's children; the tap selects nothing unless
	 * mgTabControl is enabled.
	 */
	private class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			int childCount = tabStrip.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (v == tabStrip.getChildAt(i)) {
					if (mgTabControl.enabled) {
						((ViewTag) mgTabControl.getTag()).setRowIndex(i);
						ViewUtils.setTagText(mgTabControl, i + "");
						TabEventHandler.getInstance().dispatch(EventType.MOUSE_DOWN, mgTabControl, null);
					}
					break;
				}
			}
		}
	}

	/**
	 * Does its own indicator and color work first, then forwards every callback to the external
	 * pageChangeListener if one is set.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Last reported scroll state, read by onPageSelected to decide whether to snap the
		 * indicator.
		 */
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
				return;
			}

			tabStrip.setIndicatorPosition(position, positionOffset);
			View selectedTitle = tabStrip.getChildAt(position);
			// Turns the fractional page offset into pixels of the current tab; offset 0.5 on a 200
			// px tab gives 100.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;

			scrollToTab(position, extraOffset);

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Dims every tab, then restores full color on the selected one; both steps cast
			// children to TextView, so custom tab layouts must be TextViews too.
			updateTabColors();
			((TextView) tabStrip.getChildAt(position)).setTextColor(tabForegroundColor);
			// During a drag or settle onPageScrolled already positions the indicator, so it is
			// only snapped here when the pager is idle.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setIndicatorPosition(position, 0f);
				scrollToTab(position, 0);
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
			// Repeats the tap's selection dispatch, so swiping to a page reports it like a tap;
			// any exception is printed and swallowed.
			try {
				if (mgTabControl.enabled) {
					((ViewTag) mgTabControl.getTag()).setRowIndex(position);
					ViewUtils.setTagText(mgTabControl, position + "");
					TabEventHandler.getInstance().dispatch(EventType.MOUSE_DOWN, mgTabControl, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void updateTabColors() {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {

				((TextView) tabStrip.getChildAt(i)).setTextColor(Color.argb(150, Color.red(tabForegroundColor), Color.green(tabForegroundColor), Color
						.blue(tabForegroundColor)));
			}
		}
	}

}
