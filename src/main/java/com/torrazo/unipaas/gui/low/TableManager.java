/*
 * Maps a data control's child controls onto visible table columns, builds per-row GUI controls and
 * tracks the selected row and the highlight and alternate-row colors. Redraws take two paths:
 * invalidateRow and setValue queue row indexes in pendingRows, and flushPending either rebinds
 * just those on-screen rows or, when the queried flag is set, runs refreshPage, which notifies the
 * adapter and empties the queue. Setters such as setSize and requestScroll, and updateTopRow when
 * the visible row count changes, set queried, so the next flush redraws the whole page. Loaded
 * rows reach the adapter through PendingUpdate, which queues them under a lock and adds them on
 * the UI thread; subclasses supply row counts, the last visible index, striping and current-row
 * handling.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import app.bridge.CallbackHub;
import app.common.CommonUtils;
import app.common.Logger;
import app.data.query.Control;
import com.torrazo.unipaas.management.gui.ControlBase;
import app.layout.DelegatingItem;
import app.layout.ItemList;
import app.layout.LayoutHelper;
import app.layout.PlacementHost;
import app.view.CachedView;
import app.view.ViewWrapperBase;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.TableCellView;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableItemBase;
import com.torrazo.controls.TableRowInfo;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.HighlightMode;
import com.torrazo.unipaas.gui.ListLayoutType;
import com.torrazo.unipaas.gui.RowDisplayMode;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class TableManager extends IntValueControl implements PlacementHost{
    protected TableControl                        table;               // Underlying UI table/list control
    protected Control                             control;             // Owning data control reference
    protected ArrayList<Control>                  controls;            // List of child controls
    protected int[]                               columnIndexes;       // Control indexes of the visible columns
    protected ArrayList<TableItemBase>[]          viewRowIndex;        // Rendered items per visible column
    /**
     * Row count last passed to setPendingSave; SwipeTableManager uses it to cap paging and its
     * reported row count.
     */
    protected int                                 pendingSave;
    private   ListLayoutType                      layoutType;          // Current layout type
    private   int                                 binaryEncoded;       // Highest layer index among the visible controls
    private   LayoutHelper                        layoutHelper;        // Layout resolver
    private   RowDisplayMode                      displayMode;
    private   int                                 lastSelectedRow;     // Previously selected row
    private   ItemList                            itemList;            // Column list
    TableControlListener                          listener;            // Highlight colors and mode
    protected ArrayList<Integer>                  pendingRows;         // Rows waiting for a refresh
    /**
     * Blocks re-entry into updateTopRow; SwipeTableManager also raises it while it sends its
     * notifications.
     */
    protected  boolean internalFlag;
    private   int                                 normalColor;         // Alternate row background color
    private   int                                 normalAlpha;         // Alternate row background alpha
    private   int                                 highlightAlpha;      // Highlighted row background alpha
    protected int                                 selectedRow;         // Selected row, Integer.MIN_VALUE when none
    /**
     * Last value passed to setSize, which also forwards it to the table.
     */
    private   int size;
    private     int                               fixed;               // Visible column count
    /**
     * Added to the header height and copied into the table's top offset by setHeaderOffset.
     */
    private     int                               headerOffset;
    /**
     * When set, the next flushPending redraws the whole page; refreshPage clears it.
     */
    private   boolean                             queried;
    /**
     * Cell whose view may hold focus; bindView fills it, saveFocusedValue records the selected row
     * in it and getHandler returns it.
     */
    private   TableItemBase                       skipped;
    /**
     * Maps each child control to its RowSlot; filled by initColumns.
     */
    private   Hashtable                           rowSlots;
    /**
     * Set by the first refreshPage so the table is shown and its loading ended only once.
     */
    private   boolean                             shown;
    private   boolean                             resizable;           // Whether the user may resize the columns
    PendingUpdate                                 pendingUpdate;

    /**
     * The bit 0x20 in code turns on GuiUtils.ignoreVisibility. Queried starts true so the first
     * flush redraws the whole page instead of single rows.
     */
    protected TableManager(TableControl table, Control control, final ArrayList<Control> controls, int rowCount, int code) {
        super(table);
        normalColor = 0;
        normalAlpha = 255;
        highlightAlpha = 255;
        pendingUpdate = new PendingUpdate();
        new Runnable() {
            @Override
            public void run() {
                TableManager.this.getTable().refresh();
            }
        };
        this.table = table;
        this.control = control;
        this.controls = controls;
        layoutHelper = new TableColumnRenderer(rowCount);
        listener = new TableControlListener(this.table);
        setItemList(new ItemList(rowCount));
        // -1 matches no visible row count, so the first successful updateTopRow reports a change.
        value = -1;
        selectedRow = Integer.MIN_VALUE;
        // Starting at 0 makes the first setValue queue and rebind row 0 as the previous row.
        lastSelectedRow = 0;
        this.setSize(0);
        // The table itself is registered as the control's entry at position 0.
        ControlRegistry.getInstance().setAt(control, 0, table);
        layoutType = ListLayoutType.COLUMN;
        // Needs controls set above, since it sizes the column arrays from it.
        initColumns();
        setQueried(true);
        shown = false;
        pendingRows = new ArrayList<>();
        GuiUtils.ignoreVisibility(table, (code & 0x20) > 0);
    }

    /**
     * Runs once, from the constructor; fixed starts at 0 and counts visible columns. Example:
     * controls [visible, hidden, visible] give columnIndexes {0, 2, 0} with only the first two
     * used, fixed 2, slots 0, -1, 1 and two lists in viewRowIndex.
     */
    private void initColumns() {
        columnIndexes = new int[controls.size()];
        rowSlots = new Hashtable<>();
        binaryEncoded = -1;

        for (int i = 0; i < controls.size(); i++) {
            Control c = controls.get(i);
            int slotIdx = isVisibleControl(c) ? fixed : -1;
            rowSlots.put(c, new RowSlot(slotIdx));

            if (isVisibleControl(c)) {
                columnIndexes[fixed++] = i;
                // Layers are one-based on the control, so binaryEncoded ends as the highest
                // zero-based layer, or -1 when no control is visible.
                int layer = ((ControlBase) c).getLayer() - 1;
                if (layer > binaryEncoded) binaryEncoded = layer;
            }
        }

        viewRowIndex = new ArrayList[fixed];
        for (int k = 0; k < viewRowIndex.length; k++) {
            viewRowIndex[k] = new ArrayList<>();
        }
        skipped = findFocusTarget();

    }

    private boolean hasNoSelection() {
        return selectedRow == Integer.MIN_VALUE;
    }

    public boolean updateTopRow() {
        // Returns false without work when the item list has no columns or its first entry is null.
        if (this.getItems().size2() == 0 || this.getItems().getItems().get(0) == null) {
            return false;
        }
        if (this.internalFlag) {
            return false;
        }
        internalFlag = true;
        boolean changed = false;
        // A locked height only recounts the rows that fit; otherwise the row height is measured
        // again first.
        if (table.heightLocked) {
            table.computeVisibleCount();
        } else {
            table.refreshRowHeight(false);
        }
        int visibleRows = table.visibleCount;
        // Only a changed count updates value, marks the table queried and returns true; an equal
        // count returns false.
        if (visibleRows != value) {
            this.setQueried(true);
            changed = true;
            value = visibleRows;
        }
        internalFlag = false;
        return changed;
    }

    /**
     * Gives focus back to the edit view of the focused control after a redraw, but only when that
     * control belongs to this manager and its view is not focused already.
     */
    public void restoreFocus() {
        ControlRef footerRow = ((ViewTag)ViewUtils.findForm(this.table).getTag()).getFooterRow();
        GuiControl guiControl = null;
        if (footerRow != null && footerRow.getScreen() != null) {
            Object found = ControlRegistry.getInstance().getAt(footerRow.getScreen(), footerRow.getPosition());
            if (found instanceof GuiControl) {
                guiControl = (GuiControl)found;
            }
        }
        if (guiControl != null && guiControl.isSelectable() == this) {
            View editView = guiControl.isText();
            if (editView != null && !editView.isFocused()) {
                ViewUtils.requestFocusOn(editView);
            }
        }
    }

    /**
     * When the focus cell's view has focus, the selected row is stored both in the cell and in the
     * view's registry entry; a row must be selected at that point.
     */
    public void saveFocusedValue() {
        if (this.skipped != null) {
            View view = this.skipped.getView();
            if (view != null && view.isFocused()) {
                CommonUtils.assertTrue(hasNoSelection() == false);
                this.skipped.index = selectedRow;
                ControlRef controlRef = ControlRegistry.getInstance().getControlForView(view);
                if (controlRef != null) {
                    controlRef.setPosition(selectedRow);
                }
            }
        }
    }

    @Override
    public ItemList getItems() {
        return itemList;
    }

    private void setItemList(ItemList ItemList) {
        this.itemList = ItemList;
    }

    @Override
    public boolean isRightToLeft() {
        return this.table.isRightToLeft();
    }

    @Override
    public int getIndex() {
        // Example: topOffset 40 and scrollOffset 15 give 25.
        return table.topOffset - table.scrollOffset;
    }

    @Override
    public LayoutHelper getLayout() {
        return layoutHelper;
    }

    /**
     * The new focus color shows on the next flush, for which the selected row is queued.
     */
    public void setFocusColor(MgColor color) {
        listener.setFocusColor(ViewUtils.toArgb(color, false));
        color.getAlpha();
        listener.getHighlightColor();
        if (!hasNoSelection()) {
            this.invalidateRow(selectedRow);
        }
    }

    /**
     * The row's item height is passed to measureRange; a negative column or height yields empty
     * bounds at 0, 0.
     */
    public Bounds getCellBounds(int rowIndex, int colIndex) {
        int itemHeight = this.getItems().getItemHeight(rowIndex);
        Bounds bounds = new Bounds(0, 0, 0, 0);
        if (colIndex >= 0 && itemHeight >= 0) {
            bounds = table.measureRange(itemHeight, colIndex);
        }
        return bounds;
    }

    @Override
    public int getSize() {
        return size;
    }

    private boolean isVisibleControl(Control c) {
        return !((ControlBase) c).isHidden();
    }

    public void setSlotIndex(Control control, int index) {
        ((RowSlot) rowSlots.get(control)).index = index;
    }

    private boolean isHighlightBackground() {
        return getHighlightMode() == HighlightMode.HIGHLIGHT_BACKGROUND || getHighlightMode() == HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS;
    }

    /**
     * Makes sure a focus cell exists, stores it in the form tag as dataView, then binds guiControl
     * into it. b is true when the cell's current view already belongs to guiControl's screen
     * control; only then is that view reused, otherwise bindCell builds a new one. Returns the
     * bound view, or null when there is no focus cell.
     */
    public View bindView(GuiControl guiControl) {
        CommonUtils.assertTrue(guiControl.isInTable());
        if (this.skipped == null) {
            this.skipped = findFocusTarget();
        }
        ((ViewTag)ViewUtils.findForm(this.table).getTag()).dataView = this.skipped;
        if (this.skipped != null) {
            View view = this.skipped.getView();
            boolean b = false;
            if (view != null) {
                final ControlRef ref = ControlRegistry.getInstance().getControlForView(view);
                if (ref != null) {
                    if (ref.getScreen() == guiControl.isFrameForm()) {
                        b = true;
                    }
                }
            }
            // Combo box decorators are flagged as changed when a combo box view is in the cell
            // before or after binding, and when a new view was built.
            final boolean b2 = guiControl instanceof ComboBoxBorderDecorator;
            if (b2) {
                final View view2 = view;
                if (view2 instanceof MgComboBox) {
                    ((ComboBoxBorderDecorator)guiControl).setItemsChanged(true);
                }
            }
            bindCell(guiControl, this.skipped, !b, true);
            if (!b && b2) {
                ((ComboBoxBorderDecorator)guiControl).setItemsChanged(true);
            }
            View view3 = this.skipped.getView();
            if (b2) {
                final View view4 = view3;
                if (view4 instanceof MgComboBox) {
                    ((ComboBoxBorderDecorator)guiControl).setItemsChanged(true);
                }
            }
            // getCtrlType's value serves as the row index here and in bindCell, so that row is
            // queued for the next flush.
            this.invalidateRow(guiControl.getCtrlType());
            return this.skipped.getView();
        }
        return null;
    }

    public void bindCell(GuiControl guiControl, TableItemBase item, boolean createNew, boolean skipUpdate) {
        View view;
        // A new view comes from the screen control; otherwise the view already in the cell is
        // reused and passed through the same registration and layout.
        if (createNew) {
            view = createView(guiControl.isFrameForm());
        }
        else {
            view = item.getView();
        }
        ControlRegistry.getInstance().notifyTagged(guiControl.isFrameForm(), guiControl.getCtrlType(), view);
        int index = guiControl.getCtrlType();
        // The cell's column rectangle comes from the item list entry at the cached layout's item
        // index.
        item.setColumn(getItems().getItemRect(((ScrollableTableLayout) guiControl.getCachedView()).getItemIndex()));
        item.cellState = guiControl.getCachedView();
        item.setView(view);
        item.index = index;
        // isCurrent decides whether the layout is applied as the selected row.
        guiControl.applyLayout(view, isCurrent(index), skipUpdate);
        // The view-state check runs only when updates are not skipped, and read-only state is
        // applied only to new views.
        if (!skipUpdate) item.checkViewState();
        if (createNew) {
            guiControl.applyReadOnly(view);
        }
    }

    /**
     * Odd rows use the alternate alpha, other rows the table background's alpha or 255 without
     * one; the selected current row in a background highlight mode uses the highlight alpha
     * instead.
     */
    protected int resolveAlpha(int rowIndex, boolean selected) {
        int alpha = isOddRow(rowIndex) ? normalAlpha : ((getTable().init() != null) ? getTable().init().getAlpha() : 255);
        if (selected && isCurrent(rowIndex) && isHighlightBackground()) {
            alpha = highlightAlpha;
        }
        return alpha;
    }

    /**
     * Sets the alternate-row background color and alpha used by computeColor, resolveAlpha and
     * isTableMode, then repaints the table's colors.
     */
    public void setTextColor(MgColor color) {
        normalColor = ViewUtils.toArgb(color, false);
        normalAlpha = color.getAlpha();
        getTable().refreshColors();
    }

    public void setHighlightColor(MgColor color) {
        listener.setHighlightColor(ViewUtils.toArgb(color, false));
        highlightAlpha = color.getAlpha();
    }

    /**
     * Duplicates are skipped; the Integer argument is compared by value, so each row is queued at
     * most once here.
     */
    public void invalidateRow(int row) {
        if (!pendingRows.contains(row)) {
            pendingRows.add(Integer.valueOf(row));
        }
    }

    public void flushPending(boolean force) {
        // A queried table or a forced flush redraws the whole page; otherwise only queued rows are
        // rebound.
        if (isQueried() || force) {
            refreshPage();
        }
        else {
            if (pendingRows.size() > 0) {
                syncRows();
            }
            for (Integer index : pendingRows) {
                // refreshIndex rebinds only rows whose views are on screen; the rest are drawn
                // when they scroll in.
                refreshIndex(index);
            }
            if (pendingRows.size() > 0) {
                // Posts one queued row, if any, to the adapter on the UI thread.
                pendingUpdate.apply();
            }
            // The queue is emptied in either branch, since refreshPage empties it too.
            pendingRows.clear();
        }
    }

    public TableColumnHeader createColumnHeader(Control c, int index) {
        TableColumnHeader header = new TableColumnHeader(this, c, index);
        getItems().setItem(header, index, table.isRightToLeft());
        return header;
    }

    public void layoutCell(int rowIndex, int colIndex, Rect rect) {
        // The highest layer index is passed so the layout helper can cover every layer.
        layoutHelper.layout(table, getItems().getItems(), rowIndex, colIndex, rect, true, this.binaryEncoded);
    }

    /**
     * Each control of the row is cleaned up before the row list leaves the table; clearRow then
     * drops the row reference.
     */
    public void disposeRow(TableRowInfo rowInfo) {
        com.torrazo.unipaas.gui.low.ItemList list = rowInfo.row;
        if (list != null) {
            for (DelegatingItem item : list) {
                ((GuiControl)item).cleanup();
            }
            getTable().removeItem(list);
        }
    }

    public void setDisplayMode(RowDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setRowFrozen(TableRowInfo rowInfo, boolean frozen) {
        ArrayList<DelegatingItem> list = rowInfo.row;
        if (list != null) {
            for (DelegatingItem item : list) {
                item.setFrozen(frozen);
            }
        }
    }

    /**
     * The target index is read before p0 is removed. Example: [A, B, C] with moveItem(A, C) gives
     * [B, C, A]; moveItem(C, A) gives [C, A, B]. The hub then receives each header's filtered
     * controls in the new column order; a failure there is only printed.
     */
    public void moveItem(TableColumnHeader p0, TableColumnHeader p1) {
        final int indexOf = getItems().getItems().indexOf(p1);
        getItems().getItems().remove(p0);
        getItems().getItems().add(indexOf, p0);
        ArrayList<Control> list = new ArrayList<>();
        for (TableCellView view : getItems().getItems()) {
            for (Control c : ((TableColumnHeader)view).getFilteredRows()) {
                list.add(c);
            }
        }
        try {
            CallbackHub.notifyItemList(this.control, list);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void checkRange(final int n, final int n2) {
        CommonUtils.assertTrue(false);
    }

    public void checkState(int rowIndex, int control) {
        CommonUtils.assertTrue(false);
    }

    /**
     * Marks the table queried first, so the next flush redraws the page at the new position.
     */
    public void requestScroll(int rowIndex) {
        setQueried(true);
        scrollTo(rowIndex);
    }

    // Builds the controls of a row and hands them to the adapter
    public void loadRow(int rowIndex) {
        // One list per layer, indexed by each control's zero-based layer, which must be below
        // size2().
        com.torrazo.unipaas.gui.low.ItemList[] layers = new com.torrazo.unipaas.gui.low.ItemList[getItems().size2()];
        for (int i = 0; i < getItems().size2(); i++) {
            layers[i] = new com.torrazo.unipaas.gui.low.ItemList();
        }
        com.torrazo.unipaas.gui.low.ItemList row = new com.torrazo.unipaas.gui.low.ItemList();
        for (int i = 0; i < controls.size(); i++) {
            Control c = controls.get(i);
            int layer = ((ControlBase) c).getLayer() - 1;
            GuiControl guiControl = GuiControl.create(c.getCreateCommand(), (ControlBase) c, table, rowIndex, layer);
            // Placeholder controls are neither registered nor added to the row.
            if (!(guiControl instanceof PlaceholderControl)) {
                ControlRegistry.getInstance().setAt(c, rowIndex, guiControl);
                row.add(guiControl);
                layers[layer].add(guiControl);
            }
        }
        // populated lets bindRowView style the row once the adapter holds it.
        row.index = rowIndex;
        row.populated = true;
        // The table grows by one item when the row index is at or past its item count.
        if (table.getItemsCount() <= rowIndex) {
            table.addItem(rowIndex);
        }
        table.getItem(rowIndex).row = row;
        // The row is queued and one runnable is posted for it to the UI thread.
        pendingUpdate.set(row);
        pendingUpdate.apply();
    }

    public TableColumnHeader getColumn(int index) {
        return (TableColumnHeader) getItems().getItemAt(index);
    }

    @Override
    public int getTopIndex() {
        return table.getStartIndex();
    }

    public RowDisplayMode getDisplayMode() {
        return displayMode;
    }

    protected boolean isValidRow(int rowIndex) {
        return rowIndex < table.getItemsCount() && rowIndex >= 0;
    }

    public void refreshIndex(int rowIndex) {
        if (isValidRow(rowIndex)) {
            table.getItem(rowIndex);
            // Converts a row index to a child position. Example: row 12 with row 10 first visible
            // gives child 2, rebound only when it exists.
            int childIndex = rowIndex - table.getListView().getFirstVisiblePosition();
            if (childIndex >= 0 && childIndex < table.getListView().getChildCount()) {
                bindRowView(table.getListView().getChildAt(childIndex), rowIndex);
            }
        }
    }

    public int getHighlightColor() {
        return listener.getHighlightColor();
    }

    public HighlightMode getHighlightMode() {
        return listener.getHighlightMode();
    }

    public void setSize(int size) {
        // The table is marked queried, so the next flush redraws the page for the new size.
        this.size = size;
        table.setSize(size);
        setQueried(true);
    }

    public void clearRow(int rowIndex) {
        if (isValidRow(rowIndex)) {
            TableRowInfo rowInfo = table.getItem(rowIndex);
            disposeRow(rowInfo);
            rowInfo.row = null;
        }
    }

    public TableRowInfo getRow(int rowIndex) {
        return table.getItem(rowIndex);
    }

    /**
     * Shows or hides one row and queues it for a redraw.
     */
    public void setRowVisibility(int rowIndex, boolean visible) {
        if (isValidRow(rowIndex)) {
            table.getItem(rowIndex).visible = visible;
            invalidateRow(rowIndex);
        }
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public boolean isResizable() {
        return resizable;
    }

    /**
     * Fixes the row height, recounts the rows that fit and redraws the page when that count
     * changed.
     */
    public void setRowHeight(int rowHeight) {
        table.setRowHeight(rowHeight);
        if (updateTopRow()) {
            refreshPage();
        }
    }

    /**
     * Called after the layout gave the columns their share of a width change: the header cells
     * take the new column widths and the rows are drawn again.
     */
    public void resizeColumns(int prevWidth, int widthIncrease, Rect rect) {
        if (widthIncrease != 0) {
            table.refreshHeaderVisibility();
            setQueried(true);
            getTable().getTableAdapter().notifyDataSetChanged();
        }
    }

    /**
     * After the user moved a column, the header cells follow the new column order and the page
     * is drawn again.
     */
    public void onReorderEnded() {
        table.refreshHeaderVisibility();
        setQueried(true);
        refreshPage();
    }

    /**
     * Unlike setRowVisibility, this does not queue the row for a redraw.
     */
    public void setRowVisible(int rowIndex) {
        if (isValidRow(rowIndex)) {
            table.getItem(rowIndex).visible = true;
        }
    }

    public int getHeaderHeight() {
        return table.getTableHeaderLayout().getHeight() + headerOffset + 0;
    }

    public boolean isQueried() {
        return queried;
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    public TableControl getTable() {
        return table;
    }

    public boolean isTableMode() {
        // Needs the TABLE layout and a non-zero alternate color, which only setTextColor sets.
        return layoutType == ListLayoutType.TABLE && normalColor != 0;
    }

    /**
     * Hides every row that has controls; SwipeTableManager.hasUnloadedRows then counts those rows
     * as unloaded.
     */
    public void invalidateLoadedRows() {
        for (int i = 0; i < table.getItemsCount(); i++) {
            TableRowInfo rowInfo = table.getItem(i);
            if (rowInfo.row != null) {
                rowInfo.visible = false;
            }
        }
    }

    public void refreshHighlight() {
        for (int i = 0; i < table.getItemsCount(); i++) {
            // Only the selected row in HIGHLIGHT_BACKGROUND_CONTROLS mode drops its default
            // colors; every other row keeps them.
            boolean useDefaultColors = i != selectedRow || getHighlightMode() != HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS;
            com.torrazo.unipaas.gui.low.ItemList row = table.getItem(i).row;
            if (row != null) {
                for (DelegatingItem item : row) {
                    if (item instanceof GuiControl) {
                        ((GuiControl) item).setDefaultColors(useDefaultColors);
                    }
                }
            }
        }
        // Both refresh loops end by redrawing the whole page, so any flush they reach is a full
        // one.
        refreshPage();
    }

    public void refreshControls() {
        for (int i = 0; i < table.getItemsCount(); i++) {
            com.torrazo.unipaas.gui.low.ItemList row = table.getItem(i).row;
            if (row != null) {
                for (DelegatingItem item : row) {
                    if (item instanceof GuiControl) {
                        ((GuiControl) item).refresh(false);
                    }
                }
            }
        }
        refreshPage();
    }

    public void refreshPage() {
        // The table is marked shown once, on the first refresh only: its loading ends.
        if (!shown) {
            ((ViewTag) getTable().getTag()).setVisible(true);
            getTable().onLoadingChanged(false);
            shown = true;
        }
        // Example: start index 10, last visible index 17 and row count 14 clear the cached column
        // items at offsets 4 to 7.
        int topIndex = table.getStartIndex();
        int count = getRowCount();
        int lastIndex = getLastVisibleIndex();
        Logger.getInstance()
                .writeLine(false, "TableManager::refreshPage CALLED!!! topIndex=%d count=%d lastIndex=%d", Integer.valueOf(topIndex),
                Integer.valueOf(count), Integer.valueOf(lastIndex));
        syncRows();
        for (int i = topIndex; i <= lastIndex; i++) {
            if (i >= count) {
                for (int column = 0; column < fixed; column++) {
                    int offset = i - topIndex;
                    if (viewRowIndex[column].size() > offset) {
                        TableItemBase item = viewRowIndex[column].get(offset);
                        // Dropping the cell state of positions beyond the row count keeps them
                        // from showing stale rows.
                        if (item != null) {
                            item.cellState = null;
                        }
                    }
                }
            }
        }
        // Queued single rows are dropped, since the whole page is drawn again.
        setQueried(false);
        pendingRows.clear();
        getTable().getTableAdapter().notifyDataSetChanged();
        // A full redraw ends by giving focus back to the focused control's edit view.
        restoreFocus();
    }

    public void setHighlightMode(HighlightMode mode) {
        listener.setHighlightMode(mode);
    }

    public void setQueried(boolean queried) {
        this.queried = queried;
    }

    protected int computeColor(int rowIndex, boolean selected) {
        // Odd rows use the alternate color, other rows the table background as ARGB; a table
        // background that is not fully opaque makes both 0.
        int color = isOddRow(rowIndex) ? normalColor : ViewUtils.toArgb(getTable().init(), true);
        if (getTable().init() != null && getTable().init().getAlpha() != 255) {
            color = 0;
        }
        // The selected current row in a background highlight mode takes the row highlight color
        // over either.
        if (selected && isCurrent(rowIndex) && isHighlightBackground()) {
            return listener.getRowHighlightColor();
        }
        return color;
    }

    protected boolean isCurrent(int rowIndex) {
        if (hasNoSelection()) {
            return false;
        }
        return rowIndex == selectedRow;
    }

    public void setLayoutType(int type) {
        // The int is mapped to a ListLayoutType; an equal type is left unchanged.
        ListLayoutType newType = ListLayoutType.fromValue(type);
        if (newType != layoutType) {
            layoutType = newType;
        }
    }

    /**
     * The row height is measured again before the top offset moves and the adapter is notified;
     * the final updateTopRow then recounts the rows that fit.
     */
    public void setHeaderOffset(int headerOffset) {
        this.headerOffset = headerOffset;
        table.refreshRowHeight(true);
        table.topOffset = headerOffset;
        getTable().getTableAdapter().notifyDataSetChanged();
        updateTopRow();
    }

    public void setRowFrozen(int rowIndex, boolean frozen) {
        if (isValidRow(rowIndex)) {
            setRowFrozen(table.getItem(rowIndex), frozen);
        }
    }

    /**
     * Queues both the old and new rows for a flush, and binds their views now if they are on
     * screen. The new row can be queued twice, because only the previous row is checked for
     * duplicates.
     */
    @Override
    public void setValue(int row) {
        selectedRow = row;
        int previous = this.lastSelectedRow;
        // A previous row of Integer.MIN_VALUE is not queued.
        if (previous != Integer.MIN_VALUE && !pendingRows.contains(previous)) {
            pendingRows.add(Integer.valueOf(this.lastSelectedRow));
        }
        if (!hasNoSelection()) {
            pendingRows.add(Integer.valueOf(row));
        }
        // the old and the new row's views on screen are bound again now, for their highlight is set when they are
        // bound (styleRow): invalidating them only redrew it, and the old row kept it until a flush that an answer's
        // repaint (TableForm.refreshTable) or a touch does not send
        refreshIndex(row);
        refreshIndex(this.lastSelectedRow);
        // The new row becomes the previous row for the next call.
        this.lastSelectedRow = row;
    }

    @Override
    public void detachFromParent() {
        // Every column header is cleaned up before the base class detaches the control.
        for (int i = 0; i < getItems().size2(); i++) {
            ((TableColumnHeader) getItems().getItems().get(i)).cleanup();
        }
        super.detachFromParent();
    }

    public ArrayList<Control> getControls() {
        return controls;
    }

    /**
     * Same footer-row lookup as restoreFocus, without the ownership check; returns null when there
     * is no footer row or its entry is not a GuiControl.
     */
    public GuiControl getFocusedControl() {
        ControlRef footerRow = ((ViewTag) ViewUtils.findForm(table).getTag()).getFooterRow();
        if (footerRow != null && footerRow.getScreen() != null) {
            Object found = ControlRegistry.getInstance().getAt(footerRow.getScreen(), footerRow.getPosition());
            if (found instanceof GuiControl) {
                return (GuiControl) found;
            }
        }
        return null;
    }

    public ArrayList<TableCellView> getColumnList() {
        return getItems().getItems();
    }

    void bindRowView(View view, int rowIndex) {
        // Rows past the adapter's count are skipped, and only populated rows are styled.
        if (rowIndex >= table.getTableAdapter().getCount()) {
            return;
        }
        com.torrazo.unipaas.gui.low.ItemList item = table.getTableAdapter().getItem(rowIndex);
        if (item.populated) {
            table.getTableAdapter().styleRow(rowIndex, (RelativeLayout) view, item);
        }
    }

    public int resolveControlColor(GuiControl guiControl, boolean selected, View view) {
        int color = ViewUtils.toArgb(guiControl.getColor(), false);
        // Containers keep their own color as ARGB; other controls get this fixed value.
        int result = !guiControl.isContainer() ? -7829368 : color;
        // The highlight's text color replaces a control's color only for selected text or checkable
        // controls in HIGHLIGHT_BACKGROUND_CONTROLS mode, and not while the focused control is
        // being edited.
        return selected && getHighlightMode() == HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS
                && (guiControl.isFrameForm().isText() || guiControl.isFrameForm().isCheckbox())
                && (guiControl != getFocusedControl() || !guiControl.isEditing()) ? listener.getTextColor() : result;
    }

    @Override
    public ViewWrapperBase getHandler() {
        return skipped;
    }

    private void syncRows() {}

    private TableItemBase findFocusTarget() {
        return null;
    }

    /**
     * Does nothing here; SwipeTableManager overrides it to scroll the table.
     */
    public void scrollTo(int rowIndex) {}

    public void setScrolling(boolean scrolling) {}

    public abstract void setPendingSave(int rowCount);

    public abstract void setCurrentRow(int rowIndex);

    public abstract boolean isOddRow(int rowIndex);

    protected abstract int getLastVisibleIndex();

    protected abstract int getRowCount();

    public class RowSlot {
        public int index;

        public RowSlot(int slotIndex) {}
    }

    // Hands a loaded row to the adapter on the UI thread
    class PendingUpdate {
        /**
         * Takes the oldest queued entry under the lock and adds a row list to the adapter,
         * notifying it only when the row lies between the first visible and one past the last
         * visible position. Example: first 10 and last 17 cover rows 10 to 18. idle becomes true
         * only when the queue was empty.
         */
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    Object pending = queued.isEmpty() ? null : queued.remove(0);
                    if (pending != null) {
                        if (pending instanceof com.torrazo.unipaas.gui.low.ItemList) {
                            table.getTableAdapter().add((com.torrazo.unipaas.gui.low.ItemList) pending);
                            if (((com.torrazo.unipaas.gui.low.ItemList) pending).index <= table.getListView().getLastVisiblePosition() + 1
                                    && ((com.torrazo.unipaas.gui.low.ItemList) pending).index >= table.getListView().getFirstVisiblePosition()) {
                                table.getTableAdapter().notifyDataSetChanged();
                            }
                        }
                        table.getTableAdapter().idle = false;
                    } else {
                        table.getTableAdapter().idle = true;
                    }
                }
            }
        };
        Object lock = new Object();
        ArrayList<Object> queued = new ArrayList<>();

        public PendingUpdate() {}

        /**
         * Entries are added under the same lock that the runnable takes them out with.
         */
        public void set(Object value) {
            synchronized (lock) {
                queued.add(value);
            }
        }

        /**
         * Each call posts one run, which takes out at most one queued entry.
         */
        public void apply() {
            CoreApplication.getInstance().currentActivity.runOnUiThread(updateRunnable);
        }
    }
}
