/*
 * Wraps another Placeable and forwards position, size, bounds, freeze and placement calls to it,
 * while keeping its own selected flag and depth value. The delegate is set through setEventHandler
 * and must be set before any forwarding call. PlacedItem keeps one of these as its owner and reads
 * its placement, and ViewLayout counts only selected ones when sizing content.
 */
package app.layout;

import app.event.EventHandler;
import com.prirara.java.elemnts.Bounds;

public class DelegatingItem extends Object implements Placeable
{

	public EventHandler	listener;
	protected Placeable	delegate;
	private int         depth;
	private boolean		selected;
	public Placement			placement;

	public void setEventHandler(Placeable target)
	{
		delegate = target;
	}

	@Override
	public void setLeft(int cc)
	{
		delegate.setLeft(cc);
	}

	@Override
	public int getHeight()
	{
		return delegate.getHeight();
	}

	@Override
	public void setWidth(int arg0)
	{
		delegate.setWidth(arg0);
	}

	@Override
	public void setHeight(int eršs)
	{
		delegate.setHeight(eršs);
	}

	public void setDepth(int i)
	{
		depth = i;
	}

	@Override
	public Bounds getBounds()
	{
		return delegate.getBounds();
	}

	@Override
	public int getTop()
	{
		return delegate.getTop();
	}

	@Override
	public int getLeft()
	{
		return delegate.getLeft();
	}

	public Placeable getDelegate()
	{
		return delegate;
	}

	/**
	 * Returns the value stored by setDepth.
	 */
	public int getCtrlType()
	{
		return depth;
	}

	@Override
	public void setTop(int sh)
	{
		delegate.setTop(sh);
	}

	@Override
	public void onLayoutChanged(boolean mo)
	{
		// Unlike the other forwarders, this one tolerates a null delegate.
		Freezable current = delegate;
		if (current != null)
			current.onLayoutChanged(mo);
	}

	/**
	 * The delegate is told of a layout change, with whether the flag flipped, unless the flag
	 * flipped while a listener is set.
	 */
	public void setSelected(boolean sl)
	{
		boolean changed = selected != sl;
		selected = sl;
		if (changed && listener != null)
		{

		}
		else
			onLayoutChanged(changed);
	}

	@Override
	public int isRadioButton()
	{
		return delegate.isRadioButton();
	}

	@Override
	public void setFrozen(boolean isFrozen)
	{
		delegate.setFrozen(isFrozen);

	}

	/**
	 * Returns the selected flag, which ViewLayout uses to decide which children count toward
	 * content size.
	 */
	public boolean isPushButton()
	{
		return selected;
	}

	@Override
	public int computePlacement(Placement.PlaceProperty po)
	{
		return delegate.computePlacement(po);
	}
}
