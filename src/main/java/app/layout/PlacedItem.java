/*
 * Stores an item's own left, top, width and height and derives its bounds from them plus offsets
 * taken from the container. Construction registers the owning DelegatingItem as a child of the
 * container. Each setter records the value, calls onLayoutChanged with whether it differed, and
 * recomputes bounds. For a ControlHolder owner it notifies the owner's model instead.
 * computePlacement scales the container offset by the percentage taken from the owner's placement.
 */
package app.layout;

import android.view.View;

import app.layout.Placement.PlaceProperty;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.controls.ControlHolder;

public class PlacedItem implements Placeable
{
	private int height;
	private int width;
	private int top;
	private int left;

	protected final ViewLayout container;

	public DelegatingItem owner;
	private Bounds bounds;

	public PlacedItem(DelegatingItem item, ViewLayout cont)
	{
		owner = item;
		this.container = cont;
		
		final View t = cont.view;

		cont.addChild(item);
	}

	public void setBounds(Bounds bounds)
	{
		this.bounds = bounds;
	}

	@Override
	public void setLeft(int x)
	{
		boolean changed = left != x;
		left = x;

		onLayoutChanged(changed);
		updateBounds();
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public void onLayoutChanged(boolean reset)
	{
	}

	@Override
	public void setWidth(int widdd)
	{
		boolean changed = width != widdd;
		width = widdd;

		onLayoutChanged(changed);
		updateBounds();
	}

	@Override
	public void setHeight(int he)
	{
		boolean changed = height != he;
		height = he;

		onLayoutChanged(changed);
		updateBounds();
	}

	/**
	 * Returns the stored width.
	 */
	@Override
	public int isRadioButton()
	{
		return width;
	}

	@Override
	public Bounds getBounds()
	{
		return bounds;
	}

	@Override
	public int getTop()
	{
		return top;
	}

	@Override
	public int getLeft()
	{
		return left;
	}

	@Override
	public void setTop(int t)
	{
		boolean changed = top != t;
		top = t;

		onLayoutChanged(changed);
		updateBounds();

	}

	@Override
	public void setFrozen(boolean isFrozen)
	{

	}

	public void updateBounds()
	{
		// For a ControlHolder owner the bounds field is left unchanged here.
		if (owner instanceof ControlHolder)
			((ControlHolder)owner).getModel().notifyChanged();
		else
		{
			// Example: left 10, width 50, container offset x 20, placement bounds x 50 and width
			// 25, flags 0 gives x 10+20*50/100=20 and width 50+20*25/100=55.
			Bounds rect = new Bounds(left, top, width, height);

			int delta = computePlacement(PlaceProperty.PLACE_X);
			rect.setX(rect.getX() + delta);

			delta = computePlacement(PlaceProperty.PLACE_Y);
			rect.setY(rect.getY() + delta);

			delta = computePlacement(Placement.PlaceProperty.PLACE_DY);
			rect.setHeight(rect.getHeight() + delta);

			delta = computePlacement(Placement.PlaceProperty.PLACE_DX);
			rect.setWidth(rect.getWidth() + delta);

			bounds = rect;

		}
	}

	@Override
	public int computePlacement(PlaceProperty po)
	{
		// the container offset scaled by the owner's placement percentage
		int ret = 0;
		int delta;
		switch (po)
		{
		case PLACE_X:
			delta = container.getOffset().x;
			// Integer arithmetic: the product is divided by 100 and truncates toward zero, so an
			// offset of 3 at 50 percent yields 1.
			ret = ((delta) * (owner.placement.resolveValue(po, false))) / 100;
			// Only the X offset subtracts the container's flags value.
			ret = ret - container.flags;			
			break;
		case PLACE_DX:			
			delta = container.getOffset().x;
			ret = ((delta) * (owner.placement.resolveValue(po, false))) / 100;
			break;
		// PLACE_DY falls through and uses the same Y offset as PLACE_Y, scaled by the placement's
		// height value.
		case PLACE_DY:			
		case PLACE_Y:
			delta = container.getOffset().y;
			ret = ((delta) * (owner.placement.resolveValue(po, false))) / 100;
			break;
		}

		return ret;
	}
}
