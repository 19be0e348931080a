/*
 * Thin subclass of TableStyle that only passes the table control to the superclass constructor.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableStyle;

public class TableControlListener extends TableStyle  {
	/**
	 * @param view table control
	 */
	public TableControlListener(TableControl view) {
		super(view);
	}
}
