/*
 * Four window show commands coded 1 to 4; constructors register them in a lazily built table so
 * fromValue can map a code, e.g. 3 to SHOW_MAXIMIZE.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum ShowCommand {
	SHOW_HIDE (1),
	SHOW_NORMAL (2),
	SHOW_MAXIMIZE (3),
	SHOW_MINIMIZE (4);

	private static SparseArray<ShowCommand> valueMap;
	
	private ShowCommand(int value) {
		getValueMap().put(value, this);
	}
	
	private static SparseArray<ShowCommand> getValueMap() {
		if (valueMap == null) 
			synchronized (ShowCommand.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<ShowCommand>();
			}
		return valueMap;
	} 	
	
	/**
	 * Null when the code has no command.
	 */
	public static ShowCommand fromValue(int value) {
		return getValueMap().get(value);
	}
}
