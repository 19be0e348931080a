/*
 * Wraps one View with a ViewLayout that holds its children and a ViewWrapper that caches the view
 * built for it. createView reuses the cached view or asks for a new one and links the cache into
 * the state view's ViewTag. bindView then registers the view, applies the control's state, and
 * attaches the cached view and read-only state.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Point;
import android.view.View;

import app.layout.DelegatingItem;
import app.layout.ViewLayout;
import app.view.CachedView;
import app.view.ViewWrapper;
import app.view.ViewWrapperBase;

import java.util.ArrayList;

public class ControlViewHolder extends ControlWrapper
{

    public ViewWrapper cache;
    ViewLayout viewGroup;

    @Override
    public void detachFromParent()  {
        if (getChildren() != null) {
        	// Each child is cast to GuiControl, so a child of any other type throws
        	// ClassCastException.
        	for (DelegatingItem item : getChildren())
        		((com.torrazo.unipaas.gui.low.GuiControl) item).isTabContainer();
        }
    }

    public ControlViewHolder(View view)
    {
        super(view);
        viewGroup = new ViewLayout(view);
        cache = new ViewWrapper(this.view);
    }
    @Override
	public ViewWrapperBase getHandler() {
        return cache;
    }

	public ArrayList<DelegatingItem> getChildren()
    {
        return viewGroup.getChildren();
    }

	public Point getInitialOffset()
    {
        // Always returns a fresh (0, 0) point.
        return new Point();
    }

    public ViewLayout getViewGroup()
    {
        return viewGroup;
    }

	public View createView(GuiControl parent)
    {

        // The state view's tag must be a ViewTag, or the cast fails.
        ViewTag state = (ViewTag) ViewUtils.identity(view).getTag();
        
        boolean mustCreate = false;
        // A new view is built only when the cache holds none.
        if (cache.getView() == null)
            mustCreate = true;
        
        
        state.dataView = cache;
        
        bindView(parent, this.cache, mustCreate);
        return cache.getView();
    }

	public void bindView(GuiControl parent, ViewWrapper cache2, boolean mustCreate)
    {

        View newView;
        if (mustCreate)
            newView = createView(parent.isFrameForm(), parent.isFrameForm().getCreateCommand()); else
                newView = cache2.getView();

        GuiControl control = parent;
        
        // Registration and applyToView happen before the cached view and the state check are
        // attached, and read-only is applied last.
        ControlRegistry.getInstance().notifyTagged(control.isFrameForm(), control.getCtrlType(), newView);
        
        cache2.setView(newView);
        parent.applyToView(newView, true);
        cache2.httpLibrary = (CachedView) parent.getCachedView();
        cache2.checkViewState();       
        parent.applyReadOnly(newView);
    }

}
