/*
 * Hosts a nested form inside a container view that can be wrapped in, and later unwrapped from,
 * scroll views. onAttach wraps the container in a horizontal scroller, or nests one inside an
 * existing vertical one. onDetach wraps it in a vertical scroller, and onDataChanged peels every
 * wrapper away until the subform itself is the container again. Each rewrap moves the outermost
 * view within the same parent, keeps its visibility and enabled state, and positions a new wrapper
 * from bounds. refreshBackground paints the background and border on the container and, when
 * wrapped, a borderless fill on the subform itself.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.BackgroundHolder;
import Controls.com.torrazo.support.BackgroundProvider;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.Paintable;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.common.DefaultColors;
import app.common.Logger;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ControlEventHandler;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewUtils;

public class Subform extends ControlView implements IBorder, ICornerRadius, BackgroundProvider, Paintable, Activatable {
	private boolean active;

	@Override
	public MgColor BorderColor() {
		// Created lazily as transparent, so callers never get null.
		if (borderColor == null) {
			borderColor = new MgColor(DefaultColors.TRANSPARENT);
		}
		return borderColor;
	}

	@Override
	public boolean BorderVisible() {
		return this.borderVisible;
	}

	@Override
	public int BorderWidth() {
		// A hidden border reports width 0 whatever width is stored.
		if (!BorderVisible())
			return 0;
		return this.borderWidth;
	}

	/**
	 * Starts empty; its width, height, left and top become the size and margins of any scroll
	 * wrapper added around the container.
	 */
	public Rect bounds;

	@Override
	public int CornerRadius() {
		return this.cornerRadius;
	}

	@Override
	public void setBackgroundColor(MgColor mgColor) {
		// Null colors and colors from the system color set are ignored, keeping the previous
		// background.
		if (mgColor == null || mgColor.getSystemColorSet())
			return;
		backgroundColor = mgColor;
		refreshBackground();

	}

	@Override
	public void setCornerRadius(int radius) {
		// Only stores the radius; nothing is redrawn until refreshBackground runs.
		cornerRadius = radius;

	}

	/**
	 * Used to show error dialog on StackOverflowError
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			// Deeply nested subforms can overflow the stack while drawing children; the error is
			// turned into a dialog instead of a crash.
			super.dispatchDraw(canvas);
		} catch (StackOverflowError e) {
			showErrorDialog("Stack overflow. Subform nesting level is too deep.");
		}
	}

	@Override
	public void onAttach() {
		if (getContainerView() instanceof HorizontalScrollView)
			return;
		// Nothing is done when a horizontal scroller already exists, either as the container or
		// directly inside a vertical one.
		if (getContainerView() instanceof ScrollView && ((ScrollView) getContainerView()).getChildAt(0) instanceof HorizontalScrollView)
			return;

		int vis = getContainerView().getVisibility();
		boolean en = getContainerView().isEnabled();

		Logger.getInstance().logDev("Subform::addHorizontalScroll  add horizontal scroll on: " + this);
		HorizontalScrollView sv = new MgHorizontalScroll(this.getContext());

		applyScrollStyle(sv);

		// Inside an existing vertical scroller the new horizontal one is put between it and the
		// subform, giving ScrollView, then horizontal scroller, then Subform, and the container
		// stays the ScrollView.
		if (getContainerView() instanceof ScrollView) {
			((ScrollView) getContainerView()).removeView(this);
			sv.addView(this);
			((ScrollView) getContainerView()).addView(sv);
		} else {
			// Otherwise the scroller wraps the whole container at the bounds position and becomes
			// the new container; the parent must accept RelativeLayout parameters.
			RelativeLayout.LayoutParams paramsSV = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
			paramsSV.leftMargin = bounds.left;
			paramsSV.topMargin = bounds.top;

			ViewGroup parent = (ViewGroup) getContainerView().getParent();
			parent.removeView(getContainerView());
			// go up to the external panel and add the subform and the scroll.
			sv.addView(getContainerView());
			setContainerView(sv);
			parent.addView(getContainerView(), paramsSV);
		}
		// restore enabled mode
		getContainerView().setVisibility(vis);
		getContainerView().setEnabled(en);
	}

	@Override
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		refreshBackground();
	}

	@Override
	public BackgroundHolder getBackground2() {
		// Created on first use and kept, so every call shares one holder.
		if (borderHelper == null)
			borderHelper = new BackgroundHolder(this);

		return borderHelper;
	}

	private Drawable backgroundDrawable;
	MgColor borderColor;
	BackgroundHolder borderHelper;
	int cornerRadius = 2;
	int borderWidth = 1;
	boolean borderVisible = false;
	MgColor backgroundColor;
	public boolean dirty;

	public Subform(Context context, View containerView) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		bounds = new Rect();
		backgroundDrawable = new ColorDrawable(Color.WHITE);
		GuiUtils.setBackgroundCompat(this, backgroundDrawable);
		dirty = false;
		// Registers as an observer of the window's form observable when hosted in an EmptyWindow.
		if (getContext() instanceof EmptyWindow) {
			((EmptyWindow) (getContext())).formObservable.addObserver(this);
		}
	}

	@Override
	protected void initialize() {
		refreshBackground();
	}

	/**
	 * Remove the horizontal and vertical scroll views around this subform.
	 */
	@Override
	public void onDataChanged() {
		// A Subform container, which includes the subform itself when nothing is wrapped, needs no
		// unwrapping.
		if (getContainerView() instanceof Subform)
			return;

		int vis = getContainerView().getVisibility();
		boolean en = getContainerView().isEnabled();

		Logger.getInstance().logDev("Subform::removeScrollViews CALLED on: " + this);

		// The outermost wrapper's layout parameters are reused so the subform takes its place in
		// the parent.
		RelativeLayout.LayoutParams paramsThisView = (RelativeLayout.LayoutParams) getContainerView().getLayoutParams();
		ViewGroup parent = (ViewGroup) getContainerView().getParent();

		if (parent != null) {
			parent.removeView(getContainerView());

			// Each pass makes the current wrapper's first child the container; a horizontal
			// scroller over a vertical one over the subform takes two passes.
			while (getContainerView() != this) {
				ViewGroup svCurrentParent = (ViewGroup) getContainerView().getChildAt(0);
				getContainerView().removeView(svCurrentParent);
				setContainerView(svCurrentParent);
			}
			// chain may be HS->VS->Subform or SubForm only.

			// put the Subform in place
			parent.addView(getContainerView(), paramsThisView);
		}

		// restore enabled mode
		getContainerView().setVisibility(vis);
		getContainerView().setEnabled(en);

	}

	public MgColor getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Applies the border and background colors to this subform and its
	 * container.
	 */
	@Override
	public void refreshBackground() {
		// Any positive border width is drawn as 1 px, so a width of 3 gives the same border as 1.
		int borderColor = ViewUtils.toArgb(BorderColor(), ViewUtils.alwaysTrue((Object) this));
		int borderWidth = (BorderWidth() > 0) ? 1 : 0;

		// An active BackgroundHolder takes precedence over the plain color and the border-only
		// case.
		if (getBackground2().isActive()) {
			getBackground2().setOwner(getContainerView());
			getBackground2().applyBackground(borderColor, 0, borderWidth);
		} else if (getBackgroundColor() != null) {
			int backColor = ViewUtils.toArgb(getBackgroundColor(), ViewUtils.alwaysTrue((Object) this));

			// The outer bound of the subform
			if (getContainerView() != this) {
				GuiUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(backColor, getBackgroundColor().getAlpha(), borderColor, 0, 0, null));
			}

			// The background color of the subform
			GuiUtils.setBackgroundCompat(getContainerView(), new CustomBackgroundDrawable(backColor, getBackgroundColor().getAlpha(), borderColor, 0,
					borderWidth, getContainerView()));

		} else if (BorderVisible()) {
			// With a visible border but no background color, white is used as the fill.
			if (getContainerView() != this) {
				GuiUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(Color.WHITE, 255, borderColor, 0, 0, null));
			}
			GuiUtils.setBackgroundCompat(getContainerView(), new CustomBackgroundDrawable(Color.WHITE, 255, borderColor, 0, borderWidth,
					getContainerView()));
		}
	}

	public void refreshPlacement() {
		// Unwraps the scroll views before dispatching the placement event.
		onDataChanged();

		ControlEventHandler.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, this, null);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Keep the container's parent from intercepting the touch events.
		if (getContainerView() != this)
			getContainerView().getParent().requestDisallowInterceptTouchEvent(true);

		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.getInstance().logDev(
				"Subform::onLayout  %d %d %d %d, this=%s", Integer.valueOf(l), Integer.valueOf(t), Integer.valueOf(r),
				Integer.valueOf(b), toString());
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Keeps the wrapper's visibility in step with the subform.
		if (getContainerView() != this)
			getContainerView().setVisibility(visibility);
	}

	@Override
	public Drawable getDefaultBackground() {
		return backgroundDrawable;
	}

	@Override
	public void setBorderColor(MgColor mgColor) {
		borderColor = mgColor;
	}

	/**
	 * Add a vertical scroll view around this subform.
	 */
	@Override
	public void onDetach() {
		// Returns when the container is already a vertical scroller, including the case where a
		// horizontal scroller sits inside it; a horizontal container is wrapped, giving
		// ScrollView, then horizontal scroller, then Subform.
		if (getContainerView() instanceof ScrollView)
			return;

		int vis = getContainerView().getVisibility();
		boolean en = getContainerView().isEnabled();

		Logger.getInstance().logDev("Subform::addVerticalScroll  add vertical scroll on: " + this);

		ScrollView sv = new MgVerticalScroll(getContext());
		applyScrollStyle(sv);

		RelativeLayout.LayoutParams paramsSV = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
		paramsSV.leftMargin = bounds.left;
		paramsSV.topMargin = bounds.top;

		ViewGroup parent = (ViewGroup) getContainerView().getParent();
		parent.removeView(getContainerView());
		// go up to the external panel and add the subform and the scroll.
		sv.addView(getContainerView());
		setContainerView(sv);
		parent.addView(getContainerView(), paramsSV);

		// restore enabled mode
		getContainerView().setVisibility(vis);
		getContainerView().setEnabled(en);
	}

	@Override
	public void setBorderVisible(boolean visible) {
		this.borderVisible = visible;
		// Hiding also stores width 0, so showing the border again draws no border until
		// setBorderWidth is called.
		if (!visible)
			setBorderWidth(0);
		refreshBackground();
		// refreshBackground keeps the old drawable when no branch applies, so a plain white one
		// without a border is set here.
		if (!visible && !getBackground2().isActive() && getBackgroundColor() == null)
			GuiUtils.setBackgroundCompat(getContainerView(), new CustomBackgroundDrawable(Color.WHITE, 255, Color.TRANSPARENT, 0, 0,
					getContainerView()));
	}

	private void showErrorDialog(String errorMessage) {
		// Shown on the application's current activity rather than this view's context.
		AlertDialog.Builder builder = new AlertDialog.Builder(CoreApplication.getInstance().currentActivity);
		builder.setMessage(errorMessage);
		builder.setPositiveButton("OK", null);
		builder.setCancelable(true);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

}
