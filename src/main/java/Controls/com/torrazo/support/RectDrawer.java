/*
 * One call draws one rectangle, given the canvas, its bounds, both corner radii and a fill flag.
 */
package Controls.com.torrazo.support;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws a rectangle, with rounded corners when the radii are not zero.
 */
public interface RectDrawer
{
	public void drawRect(Canvas canvas, Rect rect, int xRad, int yRad, boolean fill);
}
