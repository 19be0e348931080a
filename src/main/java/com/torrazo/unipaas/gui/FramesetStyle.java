/*
 * Maps the codes 0 to 2 to frameset split styles, with 0 meaning none; fromValue returns the
 * matching constant, or null for any other code.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum FramesetStyle
{
	FRAMESET_STYLE_NONE(0),
	FRAMESET_STYLE_VERTICAL(1),
	FRAMESET_STYLE_HORIZONTAL(2);
	
	private static SparseArray<FramesetStyle> valueMap;
	 
	FramesetStyle(int value) {
		// Goes through getValueMap because an enum constructor may not refer to the non-constant
		// static field directly.
		getValueMap().put(value, this);
	}
	 
	private static SparseArray<FramesetStyle> getValueMap() {
		// Lazy loading of value map
		if( valueMap == null) {
			// Double locking for thread safety
			synchronized (FramesetStyle.class) {
				if( valueMap == null) {
					valueMap = new SparseArray<FramesetStyle>();
				}
			}
		}
		return valueMap;
	}
	 
	public static FramesetStyle fromValue(int value) {
		return getValueMap().get(value);
	 }	
}
