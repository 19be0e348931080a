/*
 * Base for objects that own a view. The constructor ensures the view has a ViewTag and records the
 * wrapper as that tag's format. createView builds a child view from a GuiCommand and marks its tag
 * active. detachFromParent releases the subclass's handler only while the parent group's tag still
 * points at it, then clears that link.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;
import android.view.ViewGroup;

import app.data.query.Control;
import app.data.query.FormControl;
import app.view.ViewWrapperBase;

import com.torrazo.unipaas.gui.GuiCommand;

/**
 * Control wrapper methods
 * */
public abstract class ControlWrapper
{
	public View view;
	public ViewGroup parentGroup;
	protected ControlRegistry defaultHandler;

	public ControlWrapper(View view)
	{
		defaultHandler = ControlRegistry.getInstance();
		this.view = view;
		// A tag is created when missing so the cast below cannot see null.
		if (view.getTag()==null)
			ViewUtils.initViewTag(view);
		ViewTag viewTag = (ViewTag) view.getTag();
		viewTag.setFormat(this);
	}

	public View createView(Control control)
	{
		return createView(control, control.getCreateCommand());


	}


	public void detachFromParent()
	{
		if (parentGroup != null)
		{
			ViewTag viewTag = (ViewTag) parentGroup.getTag();
			// Releases the handler only when this wrapper's handler is the parent's current data
			// view, so another wrapper's view is left alone.
			if (getHandler() != null && viewTag.getDataView() == getHandler())
			{
				releaseView(getHandler());
				viewTag.setDataView(null);
			}
		}
	}

	/**
	 * Prepare a group of controls - either a Panel (2-D panel) or a container of stacked controls
	 * 
	 * @param target
	 */
	public static void prepareGroup(android.view.ViewGroup target)
	{
	}

	public abstract ViewWrapperBase getHandler();
	public View createView(Control control, GuiCommand gc) {
		View ret=(View)GuiUtils.createView(gc,view, (FormControl) control);

		// GuiUtils may give no view; then nothing is marked and null is returned.
		if (ret==null)
			return null;

		((ViewTag)ret.getTag()).active=true;
		return ret;
	}

	public void releaseView(ViewWrapperBase handler) {
		if (handler==null)
			return;
		handler.release();
	}
}
