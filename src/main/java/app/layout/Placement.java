/*
 * Holds four float placement values that are set and read per PlaceProperty. It also holds a
 * Bounds whose integer fields resolveValue returns, and PlacedItem uses them as percentages.
 */
package app.layout;

import app.common.CommonUtils;
import com.prirara.java.elemnts.Bounds;

public class Placement
{
	public enum PlaceProperty
	{
		PLACE_X, PLACE_DX, PLACE_Y, PLACE_DY
	};

	private float				x;
	private float				y;
	private float				dx;
	private float				dy;
	public enum Axis {
		X, Y
		};
	public Bounds				bounds;

	public Placement(Bounds bounds)
	{
		this.bounds = bounds;
	}

	public float getValue(Placement.PlaceProperty place)
	{
		if (place == PlaceProperty.PLACE_DX)
			return this.dx;
		if (place == PlaceProperty.PLACE_X)
			return this.x;
		if (place == PlaceProperty.PLACE_DY)
			return this.dy;
		if (place == PlaceProperty.PLACE_Y)
			return this.y;

		// All four properties are matched above, so only a null property reaches this assertion
		// and the 0 return.
		CommonUtils.assertTrue(false);

		return 0;
	}

	public void setValue(PlaceProperty place, float delta)
	{
		if (place == PlaceProperty.PLACE_DX)
			this.dx = delta;
		else if (place == PlaceProperty.PLACE_X)
			this.x = delta;
		else if (place == PlaceProperty.PLACE_DY)
			this.dy = delta;
		else if (place == PlaceProperty.PLACE_Y)
			this.y = delta;
		else
			CommonUtils.assertTrue(false);

	}
	
	/**
	 * The float fields are not read here; width, x, height and y come from bounds. With ignore
	 * set, PLACE_X returns 100 minus x, so x 30 yields 70.
	 */
	public int resolveValue(PlaceProperty place, boolean ignore)
	  {
	    if (place == PlaceProperty.PLACE_DX)
	      return this.bounds.getWidth();
	    else if (place == PlaceProperty.PLACE_X)
	      return (ignore ? 100 - this.bounds.getX() : this.bounds.getX());
	    else if (place == PlaceProperty.PLACE_DY)
	      return this.bounds.getHeight();
	    else if (place == PlaceProperty.PLACE_Y)
	      return this.bounds.getY();

	    CommonUtils.assertTrue(false);

	    return 0;
	  }

}
