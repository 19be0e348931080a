/*
 * Groups a BitmapDrawable background with a Point2 and an ImageStyle. All three are set once in
 * the constructor and exposed only through getters.
 */
package com.torrazo.controls;

import android.graphics.drawable.BitmapDrawable;

import com.prirara.java.elemnts.Point2;
import com.torrazo.unipaas.gui.ImageStyle;

/**
 * Holds a background drawable together with a point and an image style.
 */
public class CellStyle {
  private BitmapDrawable background;
  private ImageStyle textStyle;
  private Point2 colorSpec;

  /**
   * The constructor takes the point before the style, unlike the field order.
   */
  public CellStyle(BitmapDrawable background_, Point2 colorSpec_, ImageStyle textStyle_) {
    background = background_;
    colorSpec = colorSpec_;
    textStyle = textStyle_;
  }

  public BitmapDrawable getBackground() {
    return background;
  }

  public ImageStyle getTextStyle() {
    return textStyle;
  }

  public Point2 getColorSpec() {
    return colorSpec;
  }
}
