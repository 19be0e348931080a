/*
 * Adapts the table's row lists into a ListView of RelativeLayout rows, with one child view per
 * control in the row. getView inflates or reuses a row view, tags it with its position and
 * attaches the three row listeners. It builds the cell views once per row view, then styleRow sets
 * the background, column visibility, bounds and cell highlight. The touch listener keeps a copy of
 * the last touch, and the click handler later sends it with a mouse-down to the table. setTable
 * must run before rows are shown, because nearly every method reads the table. While the table is
 * scrollable, showing the first or last position asks the table for more rows.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.Paintable;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.client.ClientManager;
import app.data.query.FormControl;
import app.common.Logger;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.HighlightMode;
import com.torrazo.unipaas.gui.ScrollDirection;
import com.torrazo.unipaas.gui.low.ComboBoxBorderDecorator;
import com.torrazo.unipaas.gui.low.ControlRef;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ItemList;
import com.torrazo.unipaas.gui.low.ScrollableTableLayout;
import com.torrazo.unipaas.gui.low.SwipeTableManager;
import com.torrazo.unipaas.gui.low.TableColumnHeader;
import com.torrazo.unipaas.gui.low.TextBoxStyle;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class TableAdapter extends ArrayAdapter<ItemList> {

	/**
	 * Source of the rows, row height and scroll flag; assigned only by setTable and null until
	 * then.
	 */
	TableControl table;

	public boolean rowFlag;

	// True when the last delivery pass found no row waiting to be added
	public boolean idle;

	/**
	 * Copy made by rowTouchListener and passed along with the mouse-down in the click handler;
	 * null until the first touch on a row.
	 */
	private MotionEvent lastTouchEvent;

	View.OnClickListener rowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row view's tag is the adapter position that getView set, so it identifies the
			// clicked row.
			Integer index = null;
			index = (Integer) v.getTag();
			Logger.getInstance().logDev("TableAdapter::onClick  Row=%d", index);

			if (index == null)
				return;

			final View currForm = GuiUtils.getCurrentForm();
			if (currForm != null) {
				final View headerFormView = ((ViewTag) currForm.getTag()).getView();
				// with no view focused yet (SET_FOCUS records it) the click goes to the row's first cell
				if (headerFormView == null || headerFormView.getTag() != null
						&& ((ViewTag) headerFormView.getTag()).getHeaderRow().getPosition() >= 0) {
					// detect the column of the control which was clicked
					final ViewGroup vGroup = headerFormView == null ? null : (ViewGroup) headerFormView.getParent();
					// Stays 0 when there is no header view, so the click then targets the row's
					// first cell.
					int currView = 0;
					if (vGroup != null)
						currView = vGroup.indexOfChild(headerFormView);

					// indexOfChild returns -1 when the header view is not a child of that parent,
					// and the click is then dropped.
					if (currView != -1) {
						// ListView children are only the visible rows, so the position is turned
						// into a child index; for example, position 12 with first visible position
						// 10 gives child 2.
						final View currRow = ((ListView) v
								.getParent()).getChildAt(index
								- ((ListView) v.getParent()).getFirstVisiblePosition());

						if (currRow != null) {
							if (currRow instanceof RelativeLayout) {
								final View control = ((RelativeLayout) currRow).getChildAt(currView);

								if (control != null) {
									final ViewTag params = (ViewTag) control.getTag();
									// Any failure while posting or dispatching is printed, and the
									// click ends without other effect.
									try {
										// post the action for the clicked cell's control, then
										// dispatch a mouse-down on the table
										ClientManager
												.getInstance()
												.getEventPump()
												.addEvent((com.torrazo.unipaas.management.gui.ControlBase) params
														.getHeaderRow().getScreen(), index,
														2001, true);

										EventHandler.dispatchEvent(
												EventHandler.EventType.MOUSE_DOWN,
												TableAdapter.this.table, lastTouchEvent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
	};

	View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// While the table reports a touch in progress, the long click is consumed so that no
			// click follows it.
			if (TableAdapter.this.table.isTouching()) {
				return true;// if we return false, it considered as not
							// consumed and will generate the click event
			}

			// v is either the row layout, which carries the position tag, or a cell, whose parent
			// row carries it.
			Integer index = null;
			if (v instanceof RelativeLayout)
				index = (Integer) v.getTag();
			else
				index = (Integer) ((View) v.getParent()).getTag();

			Logger.getInstance().logDev("TableAdapter::onLongClick  Row=%d view=%s", index, v);

			// Returning false leaves the long click unconsumed, so normal click handling goes on.
			return false;
		}
	};

	View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			// MotionEvent.obtain copies the event because the framework reuses the original after
			// dispatch. Returning false lets the click and long-click listeners still fire.
			TableAdapter.this.lastTouchEvent = MotionEvent.obtain(event);
			return false;
		}
	};

	/**
	 * Loaded lazily by getSettings. styleRow also reads this field directly, after calling
	 * getSettings.
	 */
	SwipeTableManager layoutSettings = null;

	public TableAdapter(Context context, int resource, ArrayList<ItemList> items) {
		super(context, resource, items);
	}

	// check boundary index of this row
	private boolean isIndexValid(int index) {
		// Validity is judged by whether the list's get throws; with 5 rows, index 5 or -1 gives
		// false.
		try {
			@SuppressWarnings("unused")
			ItemList itemList = table.items.get(index);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The manager is looked up once and cached, so the table must already be set on the first
	 * call.
	 */
	private SwipeTableManager getSettings() {
		if (layoutSettings == null)
			layoutSettings = (SwipeTableManager) ViewUtils
					.getTableManager(table);

		return layoutSettings;
	}

	/**
	 * A negative position is clamped to 0. A missing item with no view to reuse returns a bare
	 * inflated row with no listeners or tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < 0)
			position = 0;
		if (position > getCount()) {
			position = getCount() - 1;
		}

		Object row = getItem(position);
		RelativeLayout rowView = (RelativeLayout) convertView;
		if (rowView == null && row == null) {
			rowView = (RelativeLayout) CoreApplication.getInstance().currentActivity
					.getLayoutInflater().inflate(R.layout.listitem, parent, false);

			CoreApplication.getInstance().currentActivity.registerForContextMenu((View) rowView);
			return rowView;
		}
		if (row instanceof ItemList) {
			ItemList rowItem = getItem(position);
			if (rowView == null) {

				rowView = (RelativeLayout) CoreApplication.getInstance().currentActivity
						.getLayoutInflater().inflate(R.layout.listitem, parent, false);

				CoreApplication.getInstance().currentActivity.registerForContextMenu((View) rowView);
			}

			rowView.setOnClickListener(rowClickListener);
			rowView.setOnLongClickListener(rowLongClickListener);
			rowView.setOnTouchListener(rowTouchListener);

			// The position is stored as an Integer, which both row listeners cast back.
			rowView.setTag(position);

			// each row is as high as the table's rows
			if (rowView.getHeight() != table.getRowHeight())
				rowView.setLayoutParams(new ListView.LayoutParams(
						ListView.LayoutParams.MATCH_PARENT, table.getRowHeight()));

			// Cells are created only for a row view that has none. A reused view keeps its cells
			// and is only restyled.
			if (rowView.getChildCount() == 0) {// only if no view were loaded
												// yet
				for (int i = 0; i < rowItem.size(); i++) {
					final GuiControl control = (GuiControl) rowItem.get(i);
					View rc = control.isSelectable().createView(control.isFrameForm());
					control.applyReadOnly(rc);
					if (rc != null) {
						// detach from a previous parent before adding to this row
						if (rc.getParent() != null)
							((ViewGroup) rc.getParent()).removeView(rc);
						rowView.addView(rc);
					}
				}
			}

			// An unpopulated row loses its cells, so a later getView rebuilds them through the
			// childCount check above.
			if (rowItem.populated)
				styleRow(position, rowView, rowItem);
			else
				rowView.removeAllViews();
		}

		// add and checkRowBoundary both clear the flag, so boundary loading pauses until the flag
		// is set true again.
		if (table.scrollable)
			checkRowBoundary(position); // Request new rows if needed

		return rowView;
	}

	/**
	 * If the focused view sits in the list child at the removed row's index, focus is cleared
	 * before the item leaves the adapter.
	 */
	@Override
	public void remove(ItemList controlList) {
		if (CoreApplication.getInstance().currentActivity.getCurrentFocus() != null
				&& CoreApplication.getInstance().currentActivity.getCurrentFocus().getParent() == table
						.getListView().getChildAt(controlList.index))
			CoreApplication.getInstance().currentActivity.getCurrentFocus().clearFocus();

		super.remove(controlList);
	}

	/**
	 * Adding a row stops boundary loading. Example: with row indexes [0,1,2], a new row with index
	 * 1 goes in at position 1, and the old index-1 row, now at position 2, is removed.
	 */
	@Override
	public void add(ItemList itemList) {

		table.scrollable = false;

		if (isIndexValid(itemList.index)) {
			table.items.add(itemList.index, itemList);
			removeDuplicateRows(new AtomicReference<ItemList>(itemList));
		} else {
			table.items.add(itemList);
			removeDuplicateRows(new AtomicReference<ItemList>(itemList));
		}

	}

	/**
	 * Loading backward is refused only on the first page.
	 */
	public boolean canLoadPrevious() {
		SwipeTableManager layoutSettings = getSettings();

		if (layoutSettings.isFirstPage())
			return false;

		return true;
	}

	// Remove rows that have the same index as the given row
	private void removeDuplicateRows(AtomicReference<ItemList> itemList) {
		// Rows are matched by their index field, and the given instance itself is kept. The i--
		// rechecks the same slot after a removal shifts the list.
		int checkIndex = itemList.get().index;
		for (int i = 0; i < table.items.size(); i++) {
			ItemList tempItem = table.items.get(i);
			if (tempItem.index == checkIndex && tempItem != itemList.get()) {
				table.items.remove(i);
				i--;
			}
		}
	}

	public void setTable(TableControl table) {
		this.table = table;
	}

	/**
	 * The background color and alpha are resolved from the first control's type, with the table's
	 * color as a fallback. In HIGHLIGHT_FRAME mode the current row's drawable differs only in its
	 * last numeric argument, 1 instead of 0.
	 */
	public void styleRow(int index, final RelativeLayout uniRelativeLayout, final ItemList itemList) {
		if (uniRelativeLayout.getChildCount() == 0)
			return;

		SwipeTableManager settings = getSettings();

		int totalControls = uniRelativeLayout.getChildCount();

		int currentColor = itemList.get(0).getCtrlType();

		Integer bgColor = settings.resolveColor(currentColor, true);
		Integer cornerRadius = settings.resolveBackgroundAlpha(currentColor, true);
		if (bgColor == null)
			bgColor = ViewUtils.toArgb(table.init(), true);

		if (settings.getHighlightMode() == HighlightMode.HIGHLIGHT_FRAME && settings.isCurrent(index))
			GuiUtils.setBackgroundCompat(uniRelativeLayout, new CustomBackgroundDrawable(bgColor,
					cornerRadius, settings.getHighlightColor(), 0, 1, uniRelativeLayout));
		else
			GuiUtils.setBackgroundCompat(uniRelativeLayout, new CustomBackgroundDrawable(bgColor,
					cornerRadius, settings.getHighlightColor(), 0, 0, uniRelativeLayout));

		// i and j advance together, so cell j is styled from control i.
		for (int i = 0, j = 0; i < itemList.size() && totalControls > 0; i++, j++) {
			View currentView = uniRelativeLayout.getChildAt(j);
			GuiControl control = (GuiControl) itemList.get(i);
			TableColumnHeader col = settings
					.getColumn(((ScrollableTableLayout) control.getDelegate())
							.getItemIndex());

			if (currentView == null)
				continue;

			// INVISIBLE hides the column but keeps its space, so later cells stay where they are.
			if (!col.isVisible()) // we want to hide this column
				currentView.setVisibility(View.INVISIBLE);
			else
				currentView.setVisibility(View.VISIBLE);
			// A reused view may still be registered for another control, so its entry is cleared
			// before it is registered again.
			if (currentView.getTag() != null)
				ControlRegistry.getInstance().clearView(currentView);
			ControlRegistry.getInstance().notifyTagged(control.isFrameForm(), control.getCtrlType(),
					currentView);

			if (control instanceof ComboBoxBorderDecorator)
				((ComboBoxBorderDecorator) control)
						.setItemsChanged(((ComboBoxBorderDecorator) control).getItems() != null);

			if (control instanceof TextBoxStyle) {
				// The cell view of a TextBoxStyle control is taken to be an MgTextBox.
				MgTextBox temp = ((MgTextBox) currentView);

				temp.setEditDialogEnabled(((TextBoxStyle) control).isPaintEnabled());
				if (((TextBoxStyle) control).getTooltip() != "")
					temp.setHint(((TextBoxStyle) control).getTooltip());

				temp.setImeOptions(EditorInfo.IME_ACTION_NEXT);

			}

			// set the new position
			Bounds pos = control.getBounds();
			// The control's bounds become the cell's size and its left and top margins inside the
			// RelativeLayout.
			int left = pos.getX();
			int top = pos.getY();
			int w = pos.getWidth();
			int h = pos.getHeight();

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentView
					.getLayoutParams();

			params.width = w;
			params.height = h;
			params.leftMargin = left;
			params.topMargin = top;
			currentView.setLayoutParams(params);

			// layoutSettings is already loaded at this point by the getSettings call at the top of
			// styleRow.
			control.applyLayout(currentView, layoutSettings.isCurrent(index), true);

			// The highlight runs after the layout so that any background it sets is the one that
			// stays.
			highlightCell(index, currentView, control);

			control.applyReadOnly(currentView);

			// 0x00FFFFFF has zero alpha, so the picture box background becomes fully transparent.
			if (currentView instanceof MgPictureBox) {
				if (control.isBrowser() == null)
					((MgPictureBox) currentView).setBackgroundColor(0x00FFFFFF);
			}
		}
	}

	/**
	 * Only a cell registered with a FormControl screen is styled. On the current row, a text,
	 * label or checkbox cell is left alone if it is the active, editable, focused control;
	 * otherwise the highlight mode decides. On other rows in table mode, text and label cells are
	 * reset.
	 */
	public void highlightCell(int rowIndex, View componentView, GuiControl gControl) {
		SwipeTableManager settings = getSettings();
		ControlRef control = ControlRegistry.getInstance().getControlFor((Object) componentView);
		FormControl cControl=null;
		if (control != null) {
			cControl = (FormControl) control.getScreen();
		}
		if (cControl != null) {
			try {
				if (settings.isCurrent(rowIndex)) {
					if (gControl.isFrameForm().isText() || gControl.isFrameForm().isLabel()
							|| gControl.isFrameForm().isCheckbox()) {
						if ((cControl.isActive() && cControl.canEdit(false, false)
								&& gControl == settings.getFocusedControl())) {
							// do nothing
						}
						else if (settings.getHighlightMode() == HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS) {

							// change the color of the selected control in the
							// row
							if (componentView instanceof Paintable) {
								// A paintable cell gets the control's table background only when
								// its browser value exists and is not transparent.
								if (gControl.isBrowser() != null
										&& !gControl.isBrowser().isTransparent())
									GuiUtils.setBackgroundCompat(componentView, gControl.isTable());
							} else
								componentView.setBackgroundColor(Color.TRANSPARENT);
						} else if (settings.getHighlightMode() == HighlightMode.HIGHLIGHT_BACKGROUND) {
							// The cell gets its own drawable with the row's resolved color and
							// alpha and the control's border color, corner radius and border
							// width.
							if (settings.isTableMode()) {

								// use rectangle for view + shape
								GuiUtils.setBackgroundCompat(componentView, new CustomBackgroundDrawable(
										settings.resolveColor(rowIndex, false), settings.resolveBackgroundAlpha(rowIndex, false), ViewUtils
												.toArgb(((IBorder) gControl).BorderColor(), true),
										((ICornerRadius) gControl).CornerRadius(),
										((IBorder) gControl).BorderWidth(), componentView));
							}

						}
					}
				} else {
					if (settings.isTableMode()
							&& (gControl.isFrameForm().isText() || gControl.isFrameForm()
									.isLabel())) {
						if (componentView instanceof Paintable) {
							GuiUtils.setBackgroundCompat(componentView, gControl
									.isTable());
						} else
							componentView.setBackgroundColor(Color.TRANSPARENT);
					}
				}

			} catch (Exception e) {
				// Any exception, the IBorder and ICornerRadius casts included, is printed and
				// styling stops for that cell.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loading forward is refused while more rows are still loading.
	 */
	public boolean canLoadNext() {
		SwipeTableManager layoutSettings = getSettings();

		if (layoutSettings.isLoadingMore())
			return false;

		return true;
	}

	public void checkRowBoundary(final int index) {
		// The last position asks for index+1 going forward; with 20 rows, position 19 asks for 20.
		// When there is only one row, both branches can run.
		if (index == getCount() - 1 && canLoadNext()) { // Before next
			TableContainer container = table;
			// The type check is false only when table is null.
			if(container instanceof TableControl){
				container.scrollable = false;
				Logger.getInstance().logDev("TableAdapter::GetMoreRows  NEXT, Index+1=%d", index + 1);
				table.setItemData(index + 1, ScrollDirection.SCROLL_FORWARD);
			}
		}
		// Position 0 asks for index -1 going backward, unless the settings report the first page.
		if (index == 0 && canLoadPrevious()) { // Before previous
			TableContainer container = table;
			if(container instanceof TableControl){
				container.scrollable = false;
				Logger.getInstance().logDev("TableAdapter::GetMoreRows  PREVIOUS, Index-1=%d", index - 1);
				table.setItemData(index - 1, ScrollDirection.SCROLL_BACKWARD);				
			}
		}

	}

	/**
	 * With a single view type, any view handed back for reuse is a row RelativeLayout.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

}
