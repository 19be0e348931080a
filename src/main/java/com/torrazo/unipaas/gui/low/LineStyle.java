/*
 * Draws a line control. Its coordinates live in a LineHelper model created on the first getModel
 * call, and the model's change listener refreshes the control. When the delegate is a
 * ScrollableTableLayout, the setters also keep converted start and end values here, and the
 * getters map them back through the table's scroll position and the model's side offsets. Other
 * delegates read the model's left, top, right and bottom. drawText paints the segment between the
 * two points, shifted by the holder's initial offset.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.common.CommonUtils;
import app.common.DefaultColors;
import app.data.query.Control;

import com.torrazo.controls.ControlHolder;
import com.torrazo.controls.LineHelper;
import com.torrazo.controls.LineHelper.Side;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.ControlDimension;

public class LineStyle extends GuiControl implements ControlHolder{

  LineHelper lineHelper;

  private int startX, endX, startY, endY;
  
  public LineStyle(Control control, View view) {

    super(control, view); 

  }
  
  
  /**
   * Maps the stored value to its scrolled position along the side's axis, then lets the model add
   * the offset for that side. Other delegates get only the model offset.
   */
  private int adjustCoordinate(Side t, int value) {

    if (delegate instanceof ScrollableTableLayout) {
      switch (t) {
        case LEFT:
        case RIGHT:
          value = ((ScrollableTableLayout)delegate).getScrolledX(value);
          break;
          
        case TOP:
        case BOTTOM:
          value = ((ScrollableTableLayout)delegate).getScrolledY(value);
          break;

        default:
          break;
      }
    }

    return getModel().offsetFrom(t, value);  
  }
  
  @Override
  public
  com.torrazo.unipaas.gui.ControlDimension isLayoutContainer() {

    return super.isLayoutContainer();
  }

  
  public int getX1() {
    
    if (delegate instanceof ScrollableTableLayout) {
      
      // The side depends on which end is smaller. With startX 10 and endX 40 the start uses LEFT;
      // with startX 40 and endX 10 it uses RIGHT.
      return adjustCoordinate(startX <= endX ? Side.LEFT : Side.RIGHT, startX);
    }
    else {
      return getModel().getLeft();
    }
  }

  
  public int getX2() {
    if (delegate instanceof ScrollableTableLayout) {
      return adjustCoordinate(startX > endX ? Side.LEFT : Side.RIGHT, endX);
    }
    else {
    
      return getModel().getRight();
    }
  }

  public int getY2() {
    
    if (delegate instanceof ScrollableTableLayout) {
      return adjustCoordinate(startY > endY ? Side.TOP : Side.BOTTOM, endY);
    }
    else {

      return getModel().getBottom();
    }
  }

  
  
  public int getY1() {

    if (delegate instanceof ScrollableTableLayout) {
      return adjustCoordinate(startY <= endY ? Side.TOP : Side.BOTTOM, startY);
    }
    else {
      return getModel().getTop();
    }
  }
  
  @Override
  public
  LineHelper getModel() {
    // The model is built lazily so that every setter and getter finds it. Each change in it
    // reaches refresh(true) through onLineChanged.
    if (lineHelper == null) {
      
      lineHelper = new LineHelper(delegate, false);

      lineHelper.listener = new LineHelper.OnChangeListener() {
        @Override
        public void onChanged() {
          onLineChanged();
        }
      };
    }

    return lineHelper;
  }

  void onLineChanged() {

    refresh(true);
  }

  @Override
  public MgColor getColor()  {
    // A missing color or a system color falls back to transparent.
    return super.getColor() != null && !super.getColor().getSystemColorSet() ?
           super.getColor() : DefaultColors.TRANSPARENT;
  }


  public void setStartX(int x) {

    // The converted x is both kept for the scrolled getters and passed to the model.
    if (delegate instanceof ScrollableTableLayout) 
      startX = x = ((ScrollableTableLayout)delegate).convertX(x);
    
    getModel().setStartX(x);
  }



  public void setEndX(int x) {
    
    if (delegate instanceof ScrollableTableLayout)
      endX = x = ((ScrollableTableLayout)delegate).convertX(x);
    
    getModel().setEndX(x);
  }


  
  /**
   * Places the end point the given width to the right of the start point.
   */
  public void setSpanWidth(int width) {
    // For example, startX 20 and width 30 store endX 50 here, while the model's end becomes its
    // own start plus 30.
    if (delegate instanceof ScrollableTableLayout)
      endX = startX + width;

    getModel().setEndX(getModel().getStartX() + width);
  }

  /**
   * Places the end point the given height below the start point.
   */
  public void setSpanHeight(int height) {
    if (delegate instanceof ScrollableTableLayout)
      endY = startY + height;

    getModel().setEndY(getModel().getStartY() + height);
  }

  public void setStartY(int y) {

    // Y values go through getUnscrolledY before being kept and passed to the model.
    if (delegate instanceof ScrollableTableLayout)
      startY = y = ((ScrollableTableLayout)delegate).getUnscrolledY(y);

    getModel().setStartY(y);
  }


  
  public void setEndY(int y) {
    if (delegate instanceof ScrollableTableLayout)
      endY = y = ((ScrollableTableLayout)delegate).getUnscrolledY(y);

    getModel().setEndY(y);
  }

  
  @Override
  public void setDimMode(ControlDimension mode) {
    super.setDimMode(mode);
    getModel().setDimension(mode);
  }

  @Override
  public void drawText(Canvas canvas, Rect displayRect, int annotation1) {

    if (!isVisible())
      return;

    // calculate view offset if any
    Point from  = new Point(getX1(), getY1());
    Point to    = new Point(getX2(), getY2());

    // Only a ControlViewHolder supplies an initial offset, and both points shift by it.
    ControlViewHolder holder = isSelectable() instanceof ControlViewHolder ? (ControlViewHolder)isSelectable() : null;
    if (holder != null) {
      Point off = holder.getInitialOffset();

      from.offset(off.x, off.y);
      to.offset(off.x, off.y);
    }


    Paint painter = new Paint();
    // NORMAL keeps Paint's default style; any style not listed hits the assertion.
    switch (this.getModel().getLineStyle()) {
      case NORMAL:
        break;

      case DASH:
        painter.setStyle(Paint.Style.FILL_AND_STROKE);
        break;

      case DOT:
        painter.setStyle(Paint.Style.STROKE);
        break;

      default:
        CommonUtils.assertTrue(false);
    }

    // annotation1 is the paint color, and the stroke width comes from the model.
    painter.setColor(annotation1);
    painter.setStrokeWidth(getModel().getLineWidth());

    // snap coordinates that differ by a single pixel
    if (Math.abs(from.x-to.x)==1) to.x=from.x;
    if (Math.abs(from.y-to.y)==1) to.y=from.y;


    canvas.drawLine(from.x, from.y, to.x, to.y, painter);
  }


  @Override
  public void drawRect(Canvas canvas, Rect displayRect, int annotation1,
      int annotation2, boolean annotation3) {
    // Line controls paint no rectangle.
    return;
  }

}
