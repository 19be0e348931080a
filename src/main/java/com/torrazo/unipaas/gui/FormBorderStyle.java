/*
 * Seven form border styles coded 1 through 7; each constructor stores its code for getValue and
 * also registers the constant in a table created on first use.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum FormBorderStyle {
		FORM_BORDER_STYLE_NONE (1),
		FORM_BORDER_STYLE_FIXED_SINGLE (2),
		FORM_BORDER_STYLE_FIXED_3D (3),
		FORM_BORDER_STYLE_FIXED_DIALOG (4),
		FORM_BORDER_STYLE_SIZABLE (5),
		FORM_BORDER_STYLE_FIXED_TOOL_WINDOW (6),
		FORM_BORDER_STYLE_SIZABLE_TOOL_WINDOW (7);

		private static SparseArray<FormBorderStyle> valueMap;
		private int value;
		
		private FormBorderStyle(int value) {
			this.value = value; 
			getValueMap().put(value, this);
		}
		
		/**
		 * Checks again under the class lock so the table exists before the first constant
		 * registers itself.
		 */
		private static SparseArray<FormBorderStyle> getValueMap() {
			if (valueMap == null) 
				synchronized (FormBorderStyle.class) {
					if (valueMap == null) 
						valueMap = new SparseArray<FormBorderStyle>();
				}
			return valueMap;
		} 	
		
		public int getValue() {
			return value;
		}
	}
