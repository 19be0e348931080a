/*
 * Base view wrapper for a table cell, holding its cached state and index; release also clears the
 * column through setColumn, which does nothing here.
 */
package com.torrazo.controls;

import app.view.CachedView;
import app.view.ViewWrapperBase;

public class TableItemBase extends ViewWrapperBase {
	public CachedView cellState;
	public int index;

	protected TableItemBase() {
		super(null);
	}

	@Override
	public void release() {
		super.release();
		this.setColumn((TableColumn) null);
	}

	public void setColumn(TableColumn table) {
	}
}
