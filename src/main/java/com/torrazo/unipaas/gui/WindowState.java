/*
 * Three window states coded 1 to 3; constructors register each constant in a table created on
 * first use, which fromValue reads.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

	/** An enum describes the window state */
	public enum WindowState {

		/** Default state */
		DEFAULT (1),

		/** Maximized state */
		MAXIMIZE (2),

		/** Minimized state */
		MINIMIZE (3);

		private static SparseArray<WindowState> valueMap;
		
		private WindowState(int value) {
			getValueMap().put(value, this);
		}
		
		/**
		 * The null check under the class lock lets the first constructor create the table that
		 * later constants add to.
		 */
		private static SparseArray<WindowState> getValueMap() {
			if (valueMap == null) 
				synchronized (WindowState.class) {
					if (valueMap == null) 
						valueMap = new SparseArray<WindowState>();
				}
			return valueMap;
		} 	
		
		public static WindowState fromValue(int value) {
			return getValueMap().get(value);
		}
	}
