package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum GuiEnums$WindowPosition {
		WIN_POS_CUSTOMIZED (1),
		WIN_POS_DEFAULT (2),
		WIN_POS_CENTERED_TO_PARENT (3),
		WIN_POS_CENTERED_TO_MAGIC (4),
		WIN_POS_CENTERED_TO_DESKTOP (5),
		WIN_POS_WINDOWS_DEFAULT_LOCATION (6);

		/**
		 * No initializer: it would run after the constants register themselves and wipe the map.
		 */
		private static SparseArray<GuiEnums$WindowPosition> valueMap;
		private int value;
		
		private GuiEnums$WindowPosition(int value) {
			this.value = value;
			getValueMap().put(value, this);
		}
		
		private static SparseArray<GuiEnums$WindowPosition> getValueMap() {
			if (valueMap == null) 
				synchronized (GuiEnums$WindowPosition.class) {
					if (valueMap == null) 
						valueMap = new SparseArray<GuiEnums$WindowPosition>();
				}
			return valueMap;
		} 	
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Returns null for any code outside 1 to 6.
		 */
		public static GuiEnums$WindowPosition fromValue(int value) {
			return getValueMap().get(value);
		}
	}
