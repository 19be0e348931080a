/*
 * Abstract base for data-aware control views: it observes a model and forwards every update to
 * onDataChanged, can lazily create a Wallpaper that follows its own layout size, and draws the
 * line items held by its ViewTag's ControlViewHolder after its normal drawing. clearChildren tears
 * those items down by unlinking them from their owners, models and handlers and dropping their
 * registry keys. Subclass setup in initialize runs only when setContainerView is called, so the
 * container must be assigned before the view is used. Measurement always takes the exact width and
 * height from the layout params.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.prirara.java.elemnts.BorderStyle;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.ControlViewHolder;
import com.torrazo.unipaas.gui.low.ControlWrapper;
import com.torrazo.unipaas.gui.low.LineStyle;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;

import app.layout.DelegatingItem;
import app.layout.PlacedItem;
import app.layout.Placeable;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/*
 * Base class for control views
 * It makes sure that all control views have the following attributes:
 * 1. Data-aware (implements Observer)
 * 2. Have a wallpaper & supply a method for lazy (on-demand) creation of a wallpaper
 */
public abstract class ControlView extends RelativeLayout implements Observer
{
	/**
	 * Only tested for null by hasTable; no other member here reads it.
	 */
	private TableControl table = null;
	protected Wallpaper wallpaper = null;
	private boolean fullScreen;
	protected BorderStyle alignment = BorderStyle.None;
	public boolean fixedSize;
	
	/**
	 * Defaults to the view itself until setContainerView replaces it.
	 */
	private ViewGroup containerView = this;
	
	protected abstract void initialize();

	public ControlView(Context context) 
	{
		super(context);
	}
	
	public  void setTable(TableControl table) 
	{
		this.table = table;
	}
	
	public void createWallpaper() 
	{
		wallpaper = new Wallpaper(getContext(), this);
	}
	
	public void setFullScreen(boolean fullScreen)
	{
		this.fullScreen = fullScreen;
		
		// Orientation is applied only when switching to full screen inside an EmptyWindow on any
		// API level but 26; clearing the flag does nothing more than store it.
		if(this.fullScreen && this.getContext() instanceof EmptyWindow && Build.VERSION.SDK_INT != 26)
		    ViewUtils.applyOrientation((EmptyWindow)this.getContext());
	}
		
	public boolean isFullScreen()
	{
		return fullScreen;
	}
	
	public ViewGroup getContainerView()
	{
		return containerView;
	}
	
	public ImageView getWallpaper() 
	{
		return wallpaper;
	}
	
	public void clearChildren() 
	{
		ControlWrapper control = ViewUtils.getControlWrapper(this);
		// With no wrapper registered for this view, the children are left untouched.
		if (control != null) 
		{
			control.view = null;
			ArrayList<DelegatingItem> children = getChildren();
			if (children != null) 
			{
				for (DelegatingItem item : children) 
				{
					((PlacedItem)item.getDelegate()).owner = null;

					((LineStyle)item).getModel().element = null;
					
					 // drop the line model's link back to its control
					((LineStyle)item).getModel().listener = null;

					item.setEventHandler((Placeable)null);
					ControlRegistry.getInstance().removeKey(((LineStyle)item).isFrameForm());
				}
				// Clearing runs after the loop so the list is not modified while it is being
				// iterated.
				getChildren().clear();
			}
		}
	}
	
	public boolean hasTable() 
	{
		return table != null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Children are drawn after the base drawing, so they appear on top; every child must be a
		// GuiControl or the cast fails.
		super.onDraw(canvas);
		ArrayList<DelegatingItem> children = getChildren();
		if (children != null && children.size() > 0) 
		{
			for (DelegatingItem item : children) 
			{
				((GuiControl)item).draw2(canvas);

			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) 
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		// Gaining focus hides the soft keyboard for this window; losing focus leaves it as it is.
		if(gainFocus)
		{
			InputMethodManager imm = (InputMethodManager)CoreApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
		}			
	}
	
	public abstract void onAttach();
	public abstract void onDetach();
	public abstract void onDataChanged();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Parent constraints are ignored: a layout width of 200 yields a measured width of exactly
		// 200. Layout params must be set before the first measure.
		int width = getLayoutParams().width;
		int height = getLayoutParams().height;
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) );
	}
	
	public void setContainerView(ViewGroup containerView)
	{
		this.containerView = containerView;
			
		// Subclass setup runs here, once the container is known.
		initialize();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) 
	{
		super.setLayoutParams(params);
		
		// Keeps the wallpaper the same size as this view; before createWallpaper runs there is
		// nothing to resize.
		if(getWallpaper() != null)
		    getWallpaper().setLayoutParams(new LayoutParams(params.width, params.height));
	}
	
	@Override
	public void setMinimumHeight(int minHeight) 
	{
		super.setMinimumHeight(minHeight);
	}
	
	@Override
	public void setMinimumWidth(int minWidth) 
	{
		super.setMinimumWidth(minWidth);
	}
	
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) 
	{
		// Reporting success without asking any child keeps focus requests from moving into
		// descendants.
		return true;
	}

	@Override
	public void update(Observable observable, Object data) 
	{
		// The observable and payload are ignored; subclasses re-read their data in onDataChanged.
		onDataChanged();
	}
	
	/**
	 * Configure scrollable views scrolling style:
	 * removes fading edges and makes ScrollView and HorizontalScrollView fill their viewport.
	 * @param view control
	 */
	protected void applyScrollStyle(Object view) 
	{
		// Views of any other type are left unchanged.
		if (view instanceof ScrollView)
		{
			ScrollView scrollView = (ScrollView)view;
			scrollView.setFadingEdgeLength(0);
			scrollView.setFillViewport(true);
		}
		else if (view instanceof HorizontalScrollView)
		{
			HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view;
			horizontalScrollView.setFadingEdgeLength(0);
			horizontalScrollView.setFillViewport(true);
		}
	}
	
	ArrayList <DelegatingItem> getChildren() 
	{
		// A non-null tag that is not a ViewTag makes the check below throw ClassCastException.
		ControlViewHolder model = null;
		// Children exist only when the tag is a ViewTag whose format is a ControlViewHolder;
		// otherwise null.
		if (getTag() != null && ((ViewTag)getTag()).getFormat() instanceof ControlViewHolder) 
			model = (ControlViewHolder)((ViewTag)getTag()).getFormat();
		
		// Null covers both a missing tag and a format that is not a ControlViewHolder;
		// clearChildren and onDraw both check for it.
		if (model != null)
			return model.getChildren();
		return null;
	}

}
