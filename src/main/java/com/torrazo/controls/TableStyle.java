/*
 * Holds the highlight color, text color, focus color and highlight mode of a table. The
 * constructor defaults to a blue highlight, black text and HIGHLIGHT_BACKGROUND_CONTROLS mode.
 * focusColor stays 0 until setFocusColor is called.
 */
package com.torrazo.controls;

import android.graphics.Color;

import com.torrazo.unipaas.gui.HighlightMode;

public class TableStyle {
	private int highlightColor;
	private int textColor;
	private HighlightMode highlightMode;
	private int focusColor;

	public TableStyle(TableControl table) {
		setHighlightColor(Color.BLUE);
		setTextColor(Color.BLACK);
		setBorderWidth(Color.GRAY);
		setHighlightMode((HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS));
	}

	public int getHighlightColor() {
		return highlightColor;
	}

	public void setHighlightColor(int highlightColor) {
		this.highlightColor = highlightColor;
	}

	public void setFocusColor(int focusColor) {
		this.focusColor = focusColor;
	}

	public int getFocusColor() {
		return focusColor;
	}

	/**
	 * The background of the current row when the highlight mode colors the row background.
	 */
	public int getRowHighlightColor() {
		// Returns the same value as getHighlightColor, so both follow setHighlightColor.
		return highlightColor;
	}

	/**
	 * The value passed in is not stored anywhere.
	 */
	public void setBorderWidth(int gray) {
        
    }

    public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setHighlightMode(HighlightMode HighlightMode) {
		highlightMode = HighlightMode;
	}

	public int getTextColor() {
		return textColor;
	}

	public HighlightMode getHighlightMode() {
		return this.highlightMode;
	}
}
