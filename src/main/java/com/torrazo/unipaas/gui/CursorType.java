package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum CursorType {
	/**
	 * Standard arrow.
	 */
	ARROW(1),

	/**
	 * Hour glass. Indicates that the application is currently busy; however, the user can still interact with the
	 * application.
	 */
	WAITCURSOR(2),

	/**
	 * Hand. Indicates a location that acts as a starting point for navigation.
	 */
	HAND(3),

	/**
	 * Arrow with hourglass. Indicates that the system is busy starting up.
	 */
	APPSTARTING(4),

	/**
	 * Cross-hair. Displayed when selecting areas of a bitmap.
	 * 
	 */
	CROSS(5),

	/**
	 * Arrow with question mark. Indicates that help is available.
	 */
	HELP(6),

	/**
	 * I-beam.
	 */
	IBEAM(7),

	/**
	 * Circle with diagonal slash. Indicates an invalid operation or location.
	 */
	NO(8),

	/**
	 * Four-pointed arrow. Used to indicate the moving of a window, control, or frame.
	 */
	SIZEALL(9),

	/**
	 * Two-pointed arrow. Used to indicate the resizing of a corner of a window, control, or frame.
	 */
	SIZENESW(10),

	/**
	 * Two-pointed vertical arrow. Used to indicate the resizing of the top or bottom edge of a window, control, or
	 * frame.
	 */
	SIZENS(11),

	/**
	 * Two-pointed arrow. Used to indicate the resizing of a corner of a window, control, or frame.
	 */
	SIZENWSE(12),

	/**
	 * Two-pointed horizontal arrow. Used to indicate the resizing of the left or right edge of a window, control, or
	 * frame.
	 */
	SIZEWE(13),

	/**
	 * Up arrow. Indicates a preferred location or object.
	 */
	UPARROW(14);

	private int value;

	private CursorType(int value) {
		this.value = value;
		getCursorMap().put(value, this);
	}

	private static SparseArray<CursorType> cursorMap;

	private static SparseArray<CursorType> getCursorMap() {
		if (cursorMap == null) {
			synchronized (CursorType.class) {
				if (cursorMap == null) {
					cursorMap = new SparseArray<CursorType>();
				}
			}
		}
		return cursorMap;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for numbers outside 1 to 14, so callers must handle a missing cursor.
	 */
	public static CursorType fromValue(int value) {
		CursorType type = getCursorMap().get(value);
		return type;
	}
}
