/*
 * Layout helper for table controls whose rectangle computation is delegated to
 * TableLayoutCalculator with the flag set to true.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;

import com.torrazo.controls.TableControl;

import app.layout.LayoutHelper;

public class TableColumnRenderer extends LayoutHelper {

	public TableColumnRenderer(int parentWidth) {
		super(parentWidth);
	}
	
	@Override
	protected void computeRect(TableControl view, Rect rect) {
		TableLayoutCalculator.calculateRect(view, rect, true);
	}
}
