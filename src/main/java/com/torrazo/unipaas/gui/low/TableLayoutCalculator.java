/*
 * Fills the caller's Rect in place rather than returning a new one; e.g. a title height of 30 and
 * a row height of 40 give top 30 and bottom 70, or 0 and 40 without the title.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;

import com.torrazo.controls.TableControl;

/**
 * The row area of a table: its full width, one row high, below the title when asked.
 */
final class TableLayoutCalculator {

	private TableLayoutCalculator() {
	}

	static void calculateRect(TableControl table, Rect rect, boolean belowTitle) {
		int top = belowTitle ? table.TitleHeight() : 0;
		rect.set(0, top, table.getWidth(), top + table.getRowHeight());
	}
}
