/*
 * A single-line TextView used as a table column header. By default it is left-aligned and
 * vertically centred, with black text, 10-pixel side padding and sort direction NON. setAlignment
 * maps a ContentAlignment to gravity and turns off single-line mode only for the three top
 * alignments; other alignments leave the line setting unchanged. The nested SortDirection enum
 * registers each constant under its number in a SparseArray created on first use.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.prirara.java.elemnts.ContentAlignmentEnum;

public class TableHeaderItem extends TextView {

	public TableHeaderItem(Context context) {
		super(context);
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.setTextColor(Color.BLACK);
		this.setSingleLine();	
		this.setPadding(10, 0, 10, 0);
		this.setSortDirection(SortDirection.NON);
	}
	
	private ContentAlignmentEnum.ContentAlignment alignment;
	
	public void setAlignment(ContentAlignmentEnum.ContentAlignment alignment){
		this.alignment = alignment;
		this.setGravity(this.alignment.toGravity());
		if (this.alignment == ContentAlignmentEnum.ContentAlignment.TopCenter || this.alignment == ContentAlignmentEnum.ContentAlignment.TopRight || this.alignment == ContentAlignmentEnum.ContentAlignment.TopLeft)
			this.setSingleLine(false);
	}

	public enum SortDirection {
		NON(0), UP(1), DOWN(2);

		private static SparseArray<SortDirection> instances;

		SortDirection(int value) {
			// An enum constructor cannot refer to the static field directly, and the map does not
			// exist yet when NON is built, so it goes through getInstances.
			getInstances().put(value, this);
		}

		private static SparseArray<SortDirection> getInstances() {
			if (instances == null) {
				synchronized (SortDirection.class) {
					if (instances == null)
						instances = new SparseArray<SortDirection>();
				}
			}
			return instances;
		}
	}

	private SortDirection sortDirection;

	public SortDirection getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(SortDirection direction) {
		this.sortDirection = direction;
	}
}
