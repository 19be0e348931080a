/*
 * A list of drawables sharing one frame size; imageSize is null until assigned and applies to
 * every frame.
 */
package com.prirara.java.elemnts;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * The frames of one image strip, in order, each imageSize wide and high; the buttons and tabs pick
 * a frame by its state index.
 */
public class ImageList extends ArrayList<Drawable> {

	public Point2 imageSize;
}
