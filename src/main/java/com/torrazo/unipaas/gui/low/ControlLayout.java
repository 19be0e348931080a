/*
 * Adapts the placement layout to Android views and GuiControl items. Each hook reads placement,
 * bounds or table data either from a View's ViewTag or from a GuiControl. Views whose ViewTag is
 * marked active are excluded from placement. Group measurement takes the farthest right and bottom
 * window edges of the visible children that are not wallpapers. Resetting an item also makes its
 * tab page's target wrapper recheck its view state when a view is active.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.prirara.java.elemnts.Holder;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.Wallpaper;

import app.common.CommonUtils;
import app.view.ViewWrapperBase;
import app.layout.Placement;
import app.layout.PlacementLayout;
import app.layout.PlacementHost;
import app.layout.ViewLayout;

public class ControlLayout extends PlacementLayout {

    @Override
    protected ViewLayout getViewInfo(View v) {
        // Views whose tag format is not a ControlViewHolder get a null view layout.
        ControlViewHolder query = shouldPlace(v);
        return query != null ? query.getViewGroup() : null;
    }

    @Override
    protected void resetItem(Object item) {
        super.resetItem(item);
        // Assumes every item reset here is a GuiControl whose delegate is a TabPageAdapter.
        TabPageAdapter tc = (TabPageAdapter) ((GuiControl) item).getDelegate();
        // The target wrapper is checked only while the adapter has an active view.
        if (tc.getActiveView() != null) {
            ViewWrapperBase wrapper = tc.getTargetBox();
            if (wrapper != null) {
                wrapper.checkViewState();
            }
        }
    }

    @Override
    protected boolean isItemPlaceable(Object item) {
        return isSelectable(item);
    }

    boolean isSelectable(Object item) {
        View view = item instanceof View ? (View) item : null;
        // Placeable when the item is not a View, its tag is not a ViewTag, or the ViewTag is not
        // active; only active tagged views are excluded.
        return view == null || !(view.getTag() instanceof ViewTag) || !((ViewTag) view.getTag()).active;
    }

    ControlViewHolder shouldPlace(View v) {
        // Yields the tag's format only when it is a ControlViewHolder, otherwise null.
        return v.getTag() != null && ((ViewTag) v.getTag()).getFormat() instanceof ControlViewHolder ? (ControlViewHolder) ((ViewTag) v.getTag()).getFormat() : null;
    }

    public ControlLayout(View root, Rect safe, boolean popup) {
        super(root, safe, popup);
    }

    @Override
    protected void measureGroup(ViewGroup v, Holder<Integer> mw, Holder<Integer> mh) {
        // mw and mh are only ever raised, so the caller's starting values act as a minimum; a
        // child with left 10 and width 90 makes mw at least 100.
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            // Hidden children and Wallpaper views do not widen the measured size.
            if (!isChildVisible(v, child) || child instanceof Wallpaper) {
                continue;
            }
            Rect rect = ViewUtils.getBoundsInWindow(child);
            mw.value = Math.max(mw.value, rect.left + rect.width());
            mh.value = Math.max(mh.value, rect.top + rect.height());
        }
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE children are both skipped; v is not consulted.
     */
    private boolean isChildVisible(View v, View child) {
        if(child.getVisibility() == View.VISIBLE)
        	return true;
        else
        	return false;
    }

    @Override
    protected PlacementHost getTableInfo(TableControl tc) {
        return ViewUtils.getTableManager(tc);
    }

    @Override
    protected Placement getItemInfo(Object item) {
        if (item instanceof View) {
            View v = (View) item;
            // An untagged view gives null placement; a tagged view gives its ViewTag's placement.
            if (v.getTag() != null) {
                return ((ViewTag) v.getTag()).placement;
            }
        } else if (item instanceof GuiControl) {
            return ((GuiControl) item).placement;
        }
        return null;
    }

    @Override
    protected Rect getItemRect(Object item) {
        Rect rect = new Rect();
        if (item instanceof View) {
            // Views use their window bounds; GuiControls use the base computation, and any other
            // item type triggers the assertion.
            rect = ViewUtils.getBoundsInWindow((View)item);
        } else if (item instanceof GuiControl) {
            rect = super.getItemRect(item);
        } else {
        	CommonUtils.assertTrue(false);
        }
        return rect;
    }

}
