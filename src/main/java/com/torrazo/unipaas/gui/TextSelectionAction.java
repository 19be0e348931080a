/*
 * Text selection commands numbered 1 to 3. getValue returns a constant's number, and each constant
 * also registers under it in a lazily created SparseArray that nothing here reads.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum TextSelectionAction {
	MARK_ALL_TEXT(1), UNMARK_ALL_TEXT(2), MARK_SELECTION_TEXT(3);

	private int value;

	private TextSelectionAction(int value) {
		this.value = value;
		getActionMap().put(value, this);
	}

	private static SparseArray<TextSelectionAction> actionMap;

	private static SparseArray<TextSelectionAction> getActionMap() {
		if (actionMap == null) {
			synchronized (TextSelectionAction.class) {
				if (actionMap == null) {
					actionMap = new SparseArray<TextSelectionAction>();
				}
			}
		}
		return actionMap;
	}

	public int getValue() {
		return value;
	}
}
