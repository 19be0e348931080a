/*
 * Line drawing styles numbered 1 to 5. Each constant stores itself under its number in a lazily
 * created SparseArray, but nothing here reads that map back.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum LineStyle {
	NORMAL(1), DASH(2), DOT(3), DASHDOT(4), DASHDOTDOT(5);

	private LineStyle(int value) {
		getStyleMap().put(value, this);
	}

	private static SparseArray<LineStyle> styleMap;

	private static SparseArray<LineStyle> getStyleMap() {
		if (styleMap == null) {
			synchronized (LineStyle.class) {
				if (styleMap == null) {
					styleMap = new SparseArray<LineStyle>();
				}
			}
		}
		return styleMap;
	}

}
