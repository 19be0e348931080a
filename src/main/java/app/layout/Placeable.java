/*
 * Position and size contract of a layout item, covering the setters, bounds and per-axis placement
 * offsets from computePlacement.
 */
package app.layout;

import app.layout.Placement.PlaceProperty;
import com.prirara.java.elemnts.Bounds;

public interface Placeable extends Freezable
{

  int computePlacement(PlaceProperty po);

  void setTop(int t);

  void setLeft(int x);

  int getHeight();

  void setWidth(int widdd);

  void setHeight(int he);

  int isRadioButton();

  Bounds getBounds();

  int getTop();

  int getLeft();

}
