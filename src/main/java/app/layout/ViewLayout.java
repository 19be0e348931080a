/*
 * Tracks a view, an accumulated offset and a lazily created child list for layout. PlacedItem
 * registers children through addChild and reads the offset and flags when computing positions.
 * computeContentSize returns the furthest right and bottom edges among selected children.
 */
package app.layout;

import android.graphics.Point;
import android.view.View;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Point2;
import com.torrazo.unipaas.gui.low.GuiControl;

import java.util.ArrayList;

public class ViewLayout
{
	final View view;
	/**
	 * Changed in place by shiftOffset and returned directly by getOffset, so holders of the
	 * returned Point see later shifts.
	 */
	private Point offset = new Point();
	public int flags;
	private ArrayList<DelegatingItem> children;

	public ViewLayout(View cont)
	{
		this.view = cont;
	}

	public Point getOffset()
	{
		return offset;
	}

	public Point2 computeContentSize()
	{
		Point2 ss = new Point2();

		if (children != null)
		{
			for (DelegatingItem t : getChildren())
			{
				// Every child must be a GuiControl or the cast throws.
				DelegatingItem ddd = (GuiControl)t;				
				
				if (ddd.isPushButton())				
				{
				Bounds rect = ddd.getBounds();
				
				int bottom;
				int right;
				
				// A zero or negative width adds no extent, so the right edge is just x; for
				// example x 40, width 0 gives 40.
				if (rect.getWidth() > 0)
					right = rect.getX() + rect.getWidth();
				else
					right = rect.getX();
				
				if (rect.getHeight() > 0)
					bottom = rect.getY() + rect.getHeight();
				else
					bottom = rect.getY();
				
				// Keeps the largest edge seen; two children ending at right 80 and 120 give a
				// content width of 120.
				if (right > ss.getX())
					ss.setX(right);
				
				if (bottom > ss.getY())
					ss.setY(bottom);
				
				}
			}
		}

		return ss;
	}

	/**
	 * Null until the first addChild.
	 */
	public ArrayList<DelegatingItem> getChildren()
	{
		return children;
	}

	public void addChild(DelegatingItem child)
	{
		if (children == null)
			children = new ArrayList<DelegatingItem>();
		children.add(child);

	}

	public void shiftOffset(Point p)
	{
		offset.offset(p.x, p.y);
	}
}
