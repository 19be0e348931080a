/*
 * Three check states whose constructors register each constant under a numeric code, 1 to 3, in a
 * private table created on first use.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum CheckState {
		CHECKED (1),
		DISABLED (2),
		NORMAL (3);

		private static SparseArray<CheckState> stateMap;
		
		private CheckState(int value){
			getStateMap().put(value, this);
		}
		
		private static SparseArray<CheckState> getStateMap() {
			if (stateMap == null) 
				synchronized (CheckState2.class) {
					if (stateMap == null) 
						stateMap = new SparseArray<CheckState>();
				}
			return stateMap;
		} 	
	}
