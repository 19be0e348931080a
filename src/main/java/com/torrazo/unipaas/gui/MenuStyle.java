/*
 * Menu presentation kinds numbered 1 to 5. Each constant registers under its number in a lazily
 * created SparseArray, but nothing here reads that map back.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum MenuStyle {
	MENU_STYLE_PULLDOWN(1), MENU_STYLE_CONTEXT(2), MENU_STYLE_TOOLBAR(3), MENU_STYLE_NAVIGATION_DRAWER(4), MENU_STYLE_ACTION_BAR(5);

	private MenuStyle(int value) {
		getStyleMap().put(value, this);
	}

	private static SparseArray<MenuStyle> styleMap;

	private static SparseArray<MenuStyle> getStyleMap() {
		if (styleMap == null) {
			synchronized (MenuStyle.class) {
				if (styleMap == null) {
					styleMap = new SparseArray<MenuStyle>();
				}
			}
		}
		return styleMap;
	}
}
