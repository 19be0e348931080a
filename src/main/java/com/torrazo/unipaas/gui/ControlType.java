/*
 * Maps single-character type codes to control kinds. Each character is widened to its int code and
 * registered in a SparseArray, so fromValue can look up a control kind from a code.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

public enum ControlType {
	CTRL_TYPE_BUTTON('B'),
	CTRL_TYPE_CHECKBOX('C'),
	CTRL_TYPE_RADIO('R'),
	CTRL_TYPE_COMBO('D'),
	CTRL_TYPE_LIST('E'),
	CTRL_TYPE_TEXT('T'),
	CTRL_TYPE_GROUP('G'),
	CTRL_TYPE_TAB('J'),
	CTRL_TYPE_TABLE('A'),
	CTRL_TYPE_COLUMN('K'),
	CTRL_TYPE_LABEL('L'),
	CTRL_TYPE_IMAGE('I'),
	CTRL_TYPE_SUBFORM('F'),
	CTRL_TYPE_BROWSER('W'),
	CTRL_TYPE_STATUS_BAR('1'),
	CTRL_TYPE_SB_LABEL('2'),
	CTRL_TYPE_SB_IMAGE('3'),
	CTRL_TYPE_TREE('N'),
	CTRL_TYPE_FRAME_SET('P'),
	CTRL_TYPE_CONTAINER('Q'),
	CTRL_TYPE_FRAME_FORM('U'),
	CTRL_TYPE_RICH_EDIT('S'),
	CTRL_TYPE_RICH_TEXT('V'),
	CTRL_TYPE_LINE('X'),
	CTRL_TYPE_DOTNET('Y');

	private static SparseArray<ControlType> valueMap;

	/**
	 * The char argument arrives as its int code, so 'B' is stored under 66.
	 */
	ControlType(int value) {
		getValueMap().put(value, this);
	}

	private static SparseArray<ControlType> getValueMap() {
		// Lazy loading of value map
		if( valueMap == null) {
			// Double locking for thread safety
			synchronized (ControlType.class) {
				if( valueMap == null) {
					valueMap = new SparseArray<ControlType>();
				}
			}
		}
		return valueMap;
	}

	/**
	 * Pass the code character itself, e.g. fromValue('T') gives CTRL_TYPE_TEXT; unlisted codes
	 * give null.
	 */
	public static ControlType fromValue(int value) {
		return getValueMap().get(value);
	}
}
