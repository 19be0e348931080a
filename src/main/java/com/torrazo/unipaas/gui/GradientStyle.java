/*
 * Sixteen gradient styles coded 1 to 16, with a code-to-style lookup and a conversion to a
 * GradientDrawable orientation.
 */
package com.torrazo.unipaas.gui;

import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.SparseArray;

public enum GradientStyle {
	NONE (1),

	HORIZONTAL (2),

	HORIZONTAL_SYMMETRIC (3),

	HORIZONTAL_WIDE (4),

	VERTICAL (5),

	VERTICAL_SYMMETRIC (6),

	VERTICAL_WIDE (7),

	DIAGONAL_LEFT (8),

	DIAGONAL_LEFT_SYMMETRIC (9),

	DIAGONAL_RIGHT (10),

	DIAGONAL_RIGHT_SYMMETRIC (11),

	CORNER_TOP_LEFT (12),

	CORNER_TOP_RIGHT (13),

	CORNER_BOTTOM_LEFT (14),

	CORNER_BOTTOM_RIGHT (15),

	CENTER (16);

	private static SparseArray<GradientStyle> valueMap;

	private GradientStyle(int value) {
		getValueMap().put(value, this);
	}

	/**
	 * Runs from the constructors while valueMap is still null, so the first constant creates the
	 * table; an initializer on the field would run after all constants and replace the filled
	 * table.
	 */
	private static SparseArray<GradientStyle> getValueMap() {
		if (valueMap == null)
			synchronized (GradientStyle.class) {
				if (valueMap == null)
					valueMap = new SparseArray<GradientStyle>();
			}
		return valueMap;
	}

	public static GradientStyle fromValue(int value) {
		return getValueMap().get(value);
	}
	
	/**
	 * Only HORIZONTAL, VERTICAL, DIAGONAL_LEFT and DIAGONAL_RIGHT map to an orientation; every
	 * other style, including NONE, returns null, and a null argument throws NullPointerException
	 * at the switch.
	 */
	public static Orientation toOrientation(GradientStyle g) {
		Orientation returnValue = null;
		switch (g) {
		case HORIZONTAL:
			returnValue = Orientation.TOP_BOTTOM;
			break;
		case VERTICAL:
			returnValue = Orientation.LEFT_RIGHT;
			break;
		case DIAGONAL_LEFT:
			returnValue = Orientation.TL_BR;
			break;
		case DIAGONAL_RIGHT:
			returnValue = Orientation.TR_BL;
			break;
			
		}
		return returnValue;
	}
}
