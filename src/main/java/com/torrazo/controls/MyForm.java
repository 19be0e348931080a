/*
 * A form container that wraps its content in scroll views, holds background and startup-position
 * settings, and answers dialog and embedded questions from the Form model the registry links to
 * it. onAttach places a horizontal scroll view around the form or its container, onDetach places a
 * vertical scroll view around the container, and onDataChanged unwinds these wrappers through
 * first children until the container is the form again. The background comes from a lazily created
 * BackgroundHolder when that holder is active, otherwise from backColor. prepareSecondPass makes
 * the next onLayout post a PLACEMENT_LAYOUT event. When built with observeWindow inside an
 * EmptyWindow, each notification from that window's formObservable first detaches the container
 * from its parent.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import app.common.Logger;

import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.GuiEnums.WindowPosition;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.gui.low.ControlEventHandler;
import com.torrazo.unipaas.gui.low.ControlRef;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewUtils;

import java.util.Observable;

import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.BackgroundHolder;
import Controls.com.torrazo.support.BackgroundProvider;
import Controls.com.torrazo.support.Paintable;

public class MyForm extends ControlView implements Paintable, BackgroundProvider, Activatable
{
	private boolean	observeWindow;		// If true - need to detach from the parent
										// layout

	private boolean	fullScreen2;
	private Drawable	backgroundDrawable;
	/**
	 * Defaults to centered on the parent; this class only stores it for callers of the getter.
	 */
	private GuiEnums.WindowPosition	startupPosition = GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT;
	
	/**
	 * Created on first use by getBackground2 and reused after that.
	 */
	BackgroundHolder	backgroundHelper;
	public boolean	closeRequested;
	
	public MyForm(Context context, boolean observeWindow)
	{
		super(context);
		this.observeWindow = observeWindow;
		
		initialize2();
	}
	
	private void initialize2()
	{
		closeRequested = false;
		// Captures the inherited background before any custom drawable is set, so
		// getDefaultBackground can still return it later.
		backgroundDrawable = getBackground();
		
		// Registers only when both conditions hold; each notification then reaches update, which
		// detaches the container.
		if (getContext() instanceof EmptyWindow && observeWindow)
		{
			((EmptyWindow)getContext()).formObservable.addObserver(this);
		}
	}
	@Override
	public void initialize() {
		ViewUtils.initViewTag(this);
	}

	@Override
	public boolean isActive()
	{
		// Reports the flag set by setActive; nothing in this class reads it for layout.
		return fullScreen2;
	}
	

    MgColor backColor;

    @Override
    public void setActive(boolean fullScreen) {fullScreen2 = fullScreen;	}
    


    @Override
    public void setBackgroundColor(MgColor bgColor) {
    	if (bgColor!=null){
    		// A system-color request is replaced by the context's default background color. A null
    		// color is ignored and the previous backColor stays.
    		if (bgColor.getSystemColorSet()){
    			backColor = GuiUtils.getBackgroundMgColor(getContext());
        		refreshBackground();
    		}
    		else
    		{
    			backColor = bgColor;
    			refreshBackground();
    		}
    	}
    }
     

    
    @Override
	public void onAttach()
    {
		// Already wrapped when the container is a horizontal scroll, or a ScrollView whose first
		// child is one, so repeated calls add nothing.
		if (getContainerView() instanceof HorizontalScrollView)
		{
			return;
		}
		if (getContainerView() instanceof ScrollView 
				&& getContainerView().getChildAt(0) instanceof HorizontalScrollView)
		{
			return;
        }
		
		Logger.getInstance().logDev("MyForm::addHorizontalScroll  add horizontal scroll on: " + this);
		HorizontalScrollView scrollView = new MgHorizontalScroll(getContext());
		applyScrollStyle(scrollView);
		
		// If the parent view is a ScrollView we will remove this form and put a
		// HorizontalScrollView in its place
		if (getContainerView() instanceof ScrollView)
		{
			// Inside an existing ScrollView the form is swapped for the new horizontal scroll that
			// holds it, giving ScrollView > horizontal scroll > form. The container reference
			// stays the same.
			getContainerView().removeView(this);
			scrollView.addView(this);
			getContainerView().addView(scrollView);
		}
		// Move the current container into the HorizontalScrollView
		else
		{
			// Otherwise the whole current container moves under the new horizontal scroll, and
			// that scroll becomes the container.
			scrollView.addView(getContainerView());
			// Change the container to the new view
			setContainerView(scrollView);
		}
    }
	
	@Override
	public void onDetach()
	{
		// Once the container is a ScrollView no further vertical wrapper is added.
		if (getContainerView() instanceof ScrollView)
		{
			return;
		}
		Logger.getInstance().logDev("MyForm::addVerticalScroll  add vertical scroll on: " + this);
		ScrollView verticalScrollView = new MgVerticalScroll(getContext());
		applyScrollStyle(verticalScrollView);
		// Move the current container into the ScrollView
		verticalScrollView.addView(getContainerView());
		// Change the container to the new view
		setContainerView(verticalScrollView);
		
	}
	
	@Override
	public BackgroundHolder getBackground2()
	{
		if (backgroundHelper == null)
		{
			backgroundHelper = new BackgroundHolder(this);
		}
		
		return backgroundHelper;
	}
	
	/**
	 * The form this view shows, as the registry tagged it; null before the form is registered.
	 */
	private Form getFormModel()
	{
		// Looked up on every call. The result is null when the view is not registered or the
		// registry's form is not a Form.
		ControlRef ref = ControlRegistry.getInstance().getControlFor(this);
		return (ref != null && ref.getForm() instanceof Form) ? (Form) ref.getForm() : null;
	}

	public boolean isEmbedded()
	{
		Form form = getFormModel();
		return form != null && form.isEmbedded();
	}

	public boolean isDialog()
	{
		Form form = getFormModel();
		return form != null && form.isDialogLike();
	}

	/**
	 * A startup position places a window over its parent, so only dialogs take one.
	 */
	public boolean canApplyStartupPosition()
	{
		// Only dialog-like forms take a startup position.
		return isDialog();
	}

	public WindowPosition getStartupPosistion()
	{
		return startupPosition;
	}
	
	@Override
	public void onDataChanged() {
		
		Logger.getInstance().logDev("MyForm::removeScrollViews CALLED on: " + this);
		// run through all views and remove horizontal/vertical scroll
		while (getContainerView() != this)
		{
			// Each pass removes one wrapper: its first child is taken out and becomes the
			// container. ScrollView > horizontal scroll > form unwinds in two passes and stops
			// when the container is this form.
			ViewGroup theChild = (ViewGroup)getContainerView().getChildAt(0);
			getContainerView().removeView(theChild);
			setContainerView(theChild);
		}
		
	}
	
	public MgColor getBackColor() {
		return backColor;
	}
	
	/**
	 * Applies the background holder when it is active, otherwise paints the back color.
	 */
	@Override
	public void refreshBackground()
	{
	    // An active background holder takes precedence over backColor. With neither, the current
	    // background is left untouched.
	    if (getBackground2().isActive()){
            getBackground2().applyBackground(0, 0, 0);
        }
	    else if (getBackColor()!=null){
	        int color = ViewUtils.toArgb(getBackColor(), ViewUtils.alwaysTrue((Object) this));
            GuiUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(color, getBackColor().getAlpha(), 0, 0, 0, this));
	    }
	}

	/**
	 * Set the startup position of the Form window
	 * @param windowPosition
	 */
	public void setStartupPosistion(WindowPosition windowPosition) {
		this.startupPosition = windowPosition;
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
	}
	

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        if (gainFocus)
        {
            GuiUtils.hideKeyboard(this);
        }

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		
		// When GuiUtils reports a filter reset, the form takes the event so its children never
		// receive it.
		if (GuiUtils.consumeFilterReset())
		{
			return true;
		}
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		Logger.getInstance().logDev("MyForm::onLayout  %d %d %d %d, this=%s",l, t, r, b, this.toString());
		super.onLayout(changed, l, t, r, b);
		if (fixedSize)
		{
			// Cleared before posting, so only the first layout after prepareSecondPass posts a
			// placement pass.
			fixedSize = false;
			
			postPlacementLayout();
			
		}
	}
	
	// The next layout of the form posts a second placement layout pass.
	public void prepareSecondPass()
	{
		fixedSize = true;
	}

	public void postPlacementLayout()
	{
	    final MyForm form = this;
        // The handler is bound to the calling thread's looper, so the event runs after the current
        // layout pass returns rather than inside it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ControlEventHandler.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, form, null);
            }
        });
	}
	

	@Override
	public Drawable getDefaultBackground() {
		return backgroundDrawable;
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		// The container leaves its parent before the superclass handles the notification.
		detachFromContainer();
		super.update(observable, data);
	}

	/**
	 * Removes the container from whatever holds it, with a navigation drawer taken apart first.
	 */
	public void detachFromContainer()
	{
		// Get rid of the Navigation drawer
		if (getContainerView().getParent() instanceof MgNavigationDrawer)
		{
			// The drawer is removed from the content frame, then the container is removed from the
			// drawer. That leaves the container without a parent, so the generic removal below is
			// skipped.
			MgNavigationDrawer drawer = (MgNavigationDrawer)getContainerView().getParent();
			GuiUtils.getContentFrame(this).removeView(drawer);
			drawer.removeView(getContainerView());
		}
		
		// get rid of HorizontalScroll view and such
		if (getContainerView().getParent() != null)
		{
			((ViewGroup)getContainerView().getParent()).removeView(getContainerView());
		}
		
	}

	
}
