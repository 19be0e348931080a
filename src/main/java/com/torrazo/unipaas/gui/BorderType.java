/*
 * Border styles numbered 1 to 3, each registered under its number in a shared SparseArray, so
 * fromValue(2) gives BORDER_TYPE_THICK and an unknown number gives null.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum BorderType {
	BORDER_TYPE_THIN(1), BORDER_TYPE_THICK(2), BORDER_TYPE_NONE(3);

	private BorderType(int value) {
		getBorderMap().put(value, this);
	}

	private static SparseArray<BorderType> borderMap;

	/**
	 * The map is created lazily because the enum constructors run before any static field
	 * initializer could build it.
	 */
	private static SparseArray<BorderType> getBorderMap() {
		if (borderMap == null) {
			synchronized (BorderType.class) {
				if (borderMap == null) {
					borderMap = new SparseArray<BorderType>();
				}
			}
		}
		return borderMap;
	}

	public static BorderType fromValue(int value) {
		BorderType type = getBorderMap().get(value);
		return type;
	}
}
