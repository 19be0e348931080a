/*
 * Wraps one header item, created on the current activity, and forwards text, width, font,
 * alignment and sort direction to it. A click goes on to TableColumnClickHandler only when the
 * owner's alignment marks the column as sortable.
 */
package com.torrazo.controls;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import app.common.Logger;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.low.TableColumnClickHandler;
import com.torrazo.unipaas.gui.low.ViewTag;

/**
 * A table column wraps a header item. The owner must be a ViewTag before the header is clicked.
 */
public class TableColumn {

	/**
	 * onClick casts this to ViewTag, so it must be set before the header can be clicked.
	 */
	public Object owner; // ViewTag of header item

	private TableHeaderItem headerItem;

	public TableColumn() {
		headerItem = new TableHeaderItem(CoreApplication.getInstance().currentActivity);
		headerItem.setText("");
		headerItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only sortable columns pass the click on to the column-click handler.
				if (((ViewTag) owner).getAlignment().sortable) {
					try {
						// An exception from the click handler is printed and does not leave
						// onClick.
						TableColumnClickHandler.getInstance().columnClick(TableColumn.this, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		});

	}

	/**
	 * The width is set on the text view and on its LinearLayout params; getWidth reads it back
	 * from the params. The header item must already have layout params.
	 */
	public void setWidth(int value) {
		Logger.getInstance().logDev(
				"TableColumn::Width  value=%d", value);

		headerItem.setWidth(value);

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) headerItem.getLayoutParams();
		param.width = value;
		headerItem.setLayoutParams(param);
	}

	public TableHeaderItem.SortDirection getHeaderState() {
		return headerItem.getSortDirection();
	}

	public void reset() {

	}

	public String getText() {
		return headerItem.getText().toString();
	}

	public int getWidth() {
		return headerItem.getLayoutParams().width;
	}

	public TableHeaderItem getHeaderItem() {
		return headerItem;
	}

	public void setText(String text) {
		headerItem.setText(text);
	}

	public void setFont(Font font) {
		headerItem.setTypeface(font.getTypeface());
		// The text size is applied in raw pixels, so it is not scaled for display density.
		headerItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getTextSize());
	}

	public void setAlignment(ContentAlignmentEnum.ContentAlignment newAlignment) {
		headerItem.setAlignment(newAlignment);
	}

	public void setHeaderState(TableHeaderItem.SortDirection direction) {
		headerItem.setSortDirection(direction);

	}
}
