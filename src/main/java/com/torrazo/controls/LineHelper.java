/*
 * Computes the on-screen rectangle for a line drawn relative to a placed element. Start and end
 * coordinates are offsets: getLeft, getRight, getTop and getBottom add each one to an edge of the
 * element chosen by edgeOf. buildRect then orders these into a rectangle, and getDrawRect widens a
 * zero-thickness rectangle to the line width and, for a TabPageAdapter element, pushes the result
 * back as its bounds. Coordinate setters fire the listener only when a value changes, while
 * setLineWidth always recomputes and notifies.
 */
package com.torrazo.controls;

import static app.layout.Placement.PlaceProperty.PLACE_DX;
import static app.layout.Placement.PlaceProperty.PLACE_DY;
import static app.layout.Placement.PlaceProperty.PLACE_X;
import static app.layout.Placement.PlaceProperty.PLACE_Y;

import android.graphics.Rect;
import android.util.SparseArray;

import app.layout.Placeable;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.ControlDimension;
import com.torrazo.unipaas.gui.LineStyle;
import com.torrazo.unipaas.gui.low.TabPageAdapter;

public class LineHelper {

    /**
     * Edges of the placed element that a coordinate can be measured from; each constant registers
     * itself under its code in a shared SparseArray as it is constructed.
     */
    public static enum Side {
        LEFT(0),
        RIGHT(1),
        TOP(2),
        BOTTOM(3);

        static private SparseArray<Side> sides;

        Side(int code) {
            sides().put(code, this);
        }

        /**
         * Created lazily because the constants' constructors call this while the enum is still
         * initializing; a field initializer would run only after the constants and replace the
         * filled array.
         */
        static private SparseArray<Side> sides() {
            if (sides == null) {
                synchronized(Side.class) {
                    if (sides == null) {
                        sides  = new SparseArray<>();
                    }
                }
            }
            return sides;
        }
    }

    private int lineWidth = 1;
    /**
     * When true, the element's X is treated as its right edge: LEFT becomes X minus DX and RIGHT
     * becomes X, as edgeOf shows.
     */
    boolean reversed;
    private ControlDimension dimension;
    Placeable element;
    /**
     * Line end points, stored as offsets from the element's edges rather than absolute positions;
     * all start at 0.
     */
    private int startX, endX, startY, endY;
    public OnChangeListener listener;
    private LineStyle lineStyle = LineStyle.DASH;

    public interface OnChangeListener {
        void onChanged();
    }

    public LineHelper(Placeable placeable, boolean reversed) {
        element = placeable;
        this.reversed = reversed;
    }
    /**
     * Orders the edge positions so left <= right and top <= bottom; for example, getLeft 130 and
     * getRight 15 give left 15 and right 130.
     */
    private Rect buildRect(){
        Rect drawRect = new Rect();
        drawRect.left = Math.min(getLeft(), getRight());
        drawRect.top = Math.min(getTop(), getBottom());
        drawRect.bottom = drawRect.top + Math.abs(getTop() - getBottom());
        drawRect.right = drawRect.left + Math.abs(getLeft() - getRight());
        return drawRect;
    }
    /**
     * The smaller of startX and endX is measured from the left edge, the larger from the right
     * edge. With X 10, DX 100, not reversed, startX 5 and endX 20: getLeft is 5+10=15 and getRight
     * is 20+110=130. On a tie, start uses LEFT and end uses RIGHT.
     */
    public int getLeft() {
        return offsetFrom(startX <= endX ? Side.LEFT : Side.RIGHT, startX);
    }
    public int getRight() {
        return offsetFrom(startX > endX ? Side.LEFT : Side.RIGHT, endX);
    }
    /**
     * Same rule vertically: the smaller of startY and endY is offset from the top (Y), the larger
     * from the bottom (Y+DY).
     */
    public int getTop() {
        return offsetFrom(startY <= endY ? Side.TOP : Side.BOTTOM, startY);
    }
    public int getBottom() {
        return offsetFrom(startY > endY ? Side.TOP : Side.BOTTOM, endY);
    }
    /**
     * Recomputes the draw rect before notifying, so a TabPageAdapter element gets new bounds even
     * with no listener set; notifies even when the width is unchanged.
     */
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        getDrawRect();
        notifyChanged();
    }
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public ControlDimension getDimension(){
        return dimension;
    }

    public void notifyChanged(){
        if (listener != null) listener.onChanged();
    }

    public int getStartX(){
        return startX;
    }

    public int getStartY(){
        return startY;
    }

    /**
     * Each coordinate setter notifies only on an actual change, so assigning the same value twice
     * fires no callback.
     */
    public void setStartX(int startX){
        if(this.startX != startX){
            this.startX = startX;
            notifyChanged();
        }
    }

    public void setEndX(int endX){
        if(this.endX != endX){
            this.endX = endX;
            notifyChanged();
        }
    }

    public void setStartY(int startY){
        if(this.startY != startY){
            this.startY = startY;
            notifyChanged();
        }
    }

    public void setEndY(int endY){
        if(this.endY != endY){
            this.endY = endY;
            notifyChanged();
        }
    }

    public Rect getDrawRect() {
        Rect drawRect = buildRect();
        // Only the two 3D dimensions take this branch; a null dimension falls to the else branch.
        if (getDimension() == ControlDimension.CTRL_DIM_3D || getDimension() == ControlDimension.CTRL_DIM_3D_SUNKEN) {
            /* 3D Lines can't be lines - they need width */
            int liw = getLineWidth();
            if (liw > 1) {
                /* Line is a little bit too thick, center it */
                if (drawRect.top == drawRect.bottom) { /* Illegal cases, adjust */
                    // Zero height becomes a band of the line width centred on the line: liw 4 with
                    // top 50 gives top 48 and bottom 52.
                    drawRect.top -= (liw / 2);
                    drawRect.bottom = drawRect.top + liw;
                }
                if (drawRect.left == drawRect.right) { /* Illegal cases, adjust */
                    drawRect.left -= (liw / 2);
                    drawRect.right = drawRect.left + liw;
                }
            } else {
                // A thin 3D line is grown by two pixels on the far side: bottom 50 becomes 52.
                if (drawRect.top == drawRect.bottom) {
                    drawRect.bottom++;
                    drawRect.bottom++; /* We can't do any thing but to double this dimension */
                }
                if (drawRect.left == drawRect.right) {
                    drawRect.right++;
                    drawRect.right++; /* We can't do any thing but to double this dimension */
                }
            }
        } else {
            int liw = getLineWidth();
            // A flat line gets thickness liw starting liw/2 above it: liw 1 keeps top 50 and sets
            // bottom 51, while liw 3 gives 49 to 52.
            if (drawRect.top == drawRect.bottom) {
                drawRect.top -= (liw / 2);
                drawRect.bottom = drawRect.top + liw;
            }
            if (drawRect.left == drawRect.right) {
                drawRect.left -= (liw / 2);
                drawRect.right = drawRect.left + liw;
            }
        }
        // swap the edges of an inverted rectangle
        if ((drawRect.width()) < 0) {
            // A negative width swaps the edges: left 10 and right 4 give x = -6, so left becomes 4
            // and right becomes 10.
            int x = drawRect.width();
            drawRect.left += x;
            drawRect.right -= x;
        }
        if ((drawRect.height()) < 0) {
            int y = drawRect.height();
            drawRect.top += y;
            drawRect.bottom -= y;
        }
        // Side effect on every call: a TabPageAdapter element takes the final rect as its bounds.
        if (element instanceof TabPageAdapter) {
            ((TabPageAdapter) element).setBounds(new Bounds(drawRect));
        }
        return drawRect;
    }

    public void setDimension(ControlDimension dimension) {
        this.dimension = dimension;
    }

    public int offsetFrom(Side s, int value) {
        return value + edgeOf(s);
    }

    /**
     * Reads the element's current placement on every call, so results follow the element as it
     * moves or resizes.
     */
    int edgeOf(Side s) {
        switch (s) {
            case TOP : return element.computePlacement(PLACE_Y);
            case RIGHT :
                return element.computePlacement(PLACE_X) + (reversed ? 0 : element.computePlacement(PLACE_DX));
            case BOTTOM : return element.computePlacement(PLACE_Y) + element.computePlacement(PLACE_DY);
            case LEFT :
                return element.computePlacement(PLACE_X) - (reversed ? element.computePlacement(PLACE_DX) : 0);
        }
        // should never occur
        return 0;
    }
}
