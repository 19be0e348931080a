/*
 * Codes 1 to 6 for where a window opens, with a reverse lookup: each constant registers its code
 * in valueMap from its constructor, and fromValue and its alias fromInt read that same table.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public class GuiEnums
{
public static enum WindowPosition {
		WIN_POS_CUSTOMIZED (1),
		WIN_POS_DEFAULT (2),
		WIN_POS_CENTERED_TO_PARENT (3),
		WIN_POS_CENTERED_TO_MAGIC (4),
		WIN_POS_CENTERED_TO_DESKTOP (5),
		WIN_POS_WINDOWS_DEFAULT_LOCATION (6);

		/**
		 * No initializer: it would run after the constants register themselves and wipe the map.
		 */
		private static SparseArray<WindowPosition> valueMap;
		private int value;
		
		private WindowPosition(int value) {
			this.value = value;
			// The codes are distinct, so no constant overwrites another's entry.
			getValueMap().put(value, this);
		}
		
		private static SparseArray<WindowPosition> getValueMap() {
			if (valueMap == null) 
				synchronized (WindowPosition.class) {
					if (valueMap == null) 
						valueMap = new SparseArray<WindowPosition>();
				}
			return valueMap;
		} 	
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Returns null for any code outside 1 to 6.
		 */
		public static WindowPosition fromValue(int value) {
			return getValueMap().get(value);
		}

		public static WindowPosition fromInt(int value) {
			return fromValue(value);
		}
	}
}
