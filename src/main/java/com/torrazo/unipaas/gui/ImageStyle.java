/*
 * Maps the codes 1 to 5 to image placement styles such as tiled or scaled; the constructors fill a
 * SparseArray that fromValue reads.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum ImageStyle {
	CTRL_IMAGE_STYLE_TILED(1),
	CTRL_IMAGE_STYLE_COPIED(2),
	CTRL_IMAGE_STYLE_SCALE_FIT(3),
	CTRL_IMAGE_STYLE_SCALE_FILL(4),
	CTRL_IMAGE_STYLE_DISTORTED(5);
	
	private static SparseArray<ImageStyle> valueMap;
	 
	ImageStyle(int value) {
		getValueMap().put(value, this);
	}
	 
	private static SparseArray<ImageStyle> getValueMap() {
		// Lazy loading of value map
		if( valueMap == null) {
			// Double locking for thread safety
			synchronized (ImageStyle.class) {
				if( valueMap == null) {
					valueMap = new SparseArray<ImageStyle>();
				}
			}
		}
		return valueMap;
	}
	 
	/**
	 * Returns null for any code outside 1 to 5, including 0.
	 */
	public static ImageStyle fromValue(int value) {
		return getValueMap().get(value);
	 }
}
