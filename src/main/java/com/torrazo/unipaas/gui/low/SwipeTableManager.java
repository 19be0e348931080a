/*
 * Adds pull-to-refresh and on-demand paging on top of TableManager's row rendering. A swipe on the
 * refresh layout queues a resubmit event for the owning screen on the client's event pump, while
 * ScrollHandler, fed by scroll messages, asks the callback hub for rows whenever a window of rows
 * is not loaded or not visible. The firstPage, forceFirst and loadingMore flags are shared by
 * updateTopRow, setPendingSave, getRowCount and hasUnloadedRows. consumeFirstPageFlag copies
 * forceFirst into firstPage, and a change of that flag makes the table add or drop its leading
 * item or scroll back to the top.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.ClientManager;
import app.bridge.CallbackHub;
import app.common.StartMode;
import app.data.query.Control;
import app.data.query.FormControl;
import app.data.view.DecimalNumber;
import app.event.RTEvent;
import app.links.Argument;
import app.links.ArgumentList;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableRowInfo;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.ScrollDirection;
import com.torrazo.unipaas.gui.TaggedValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SwipeTableManager extends TableManager {

    protected boolean firstPage = true;
    /**
     * Holds the manager only through a weak reference, so queued messages do not keep it
     * reachable.
     */
    private final ScrollHandler scrollHandler = new ScrollHandler(this);
    protected boolean forceFirst;
    protected boolean loadingMore;

    public SwipeTableManager(TableControl table, Control control, ArrayList<Control> controls, int rowCount, int code) {
        super(table,control, controls, rowCount, code);
        // The field initializer sets firstPage to true, but the constructor resets it, so a later
        // consumeFirstPageFlag reports a change only after forceFirst has been set.
        firstPage = false;
        forceFirst = false;
        loadingMore = false;
        // The table layout must contain the swipe_refresh_layout view; the listener is registered
        // once, when the manager is built.
        final SwipeRefreshLayout loader = (SwipeRefreshLayout)table.findViewById(R.id.swipe_refresh_layout);
        loader.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // The spinner is hidden at once; the reload itself runs later, through the
                    // queued event.
                    loader.setRefreshing(false);
                    // The registry entry for this table gives the screen control that the resubmit
                    // event is raised on.
                    final ControlRef controlRef = ControlRegistry.getInstance().getControlFor((Object) table);
                    final RTEvent rtEvent = new RTEvent((FormControl)controlRef.getScreen());
                    rtEvent.initInternal(295);
                    rtEvent.setResubmit(true);
                    final ArgumentList list = new ArgumentList();
                    final Argument e = new Argument();
                    final DecimalNumber dn = new DecimalNumber();
                    // The event's single argument is FIRST_RECORD's code minus one, written in hex
                    // after the "-A" prefix.
                    dn.setInt(StartMode.FIRST_RECORD.getCode() - 1);
                    e.parseSpec("-A" + dn.toHex());
                    list.addArgument(e);
                    rtEvent.initExpression(list);
                    // The event is only queued here, so onRefresh returns without waiting for new
                    // rows.
                    ClientManager.getInstance().getEventPump().addEvent(rtEvent);
                }
                catch (Exception e2) {
                    // Any failure while building the event is printed and that refresh is dropped.
                    e2.printStackTrace();
                }
            }
        });
    }

    public int getLoadedRowCount() {
        return this.table.getLoadedCount();
    }

    public ScrollHandler getScrollHandler() {
        return this.scrollHandler;
    }

    public boolean isFirstPage() {
        return this.firstPage;
    }
    public boolean isLoadingMore() {
        return this.loadingMore;
    }

    /**
     * Returns true only when firstPage changes. Example: firstPage true and forceFirst false set
     * firstPage to false and return true; a second call returns false.
     */
    protected boolean consumeFirstPageFlag() {
        final boolean firstPage = this.firstPage;
        this.firstPage = this.forceFirst;
        return firstPage != this.firstPage;
    }

    @Override
    public void scrollTo(final int n) {
        table.scrollToRowWithTop(n, true);
    }

    /**
     * Setting true raises firstPage at once; setting false leaves firstPage as it is until the
     * next consumeFirstPageFlag.
     */
    public void setForceFirst(final boolean forceFirst) {
        this.forceFirst = forceFirst;
        if (forceFirst) {
            this.firstPage = forceFirst;
        }
    }

    /**
     * True when the table's control is disabled; its rows are then drawn without transparency.
     */
    public boolean isDisabled() {
        return !control.isEnabled();
    }

    /**
     * Once the list comes to rest, the rows queued while it scrolled are drawn.
     */
    public void onScrollStopped() {
        flushPending(false);
    }

    public void setLoadingFlag(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    @Override
    public boolean isOddRow(int rowIndex){
        // Striping applies only in table mode; rows 1, 3, 5 and so on take the alternate color.
        return isTableMode() && rowIndex % 2 == 1;
    }
    @Override
    public boolean isCurrent(int rowIndex){
        return super.isCurrent(rowIndex);
    }
    public int resolveColor(int rowIndex, boolean selected){
        return super.computeColor(rowIndex, selected);
    }
    public int resolveBackgroundAlpha(int rowIndex, boolean selected){
        return super.resolveAlpha(rowIndex, selected);
    }

    /**
     * Looks up the focused control through the form tag's footer row and returns a TaggedValue
     * only when that control belongs to this manager and its screen control is text; otherwise
     * null, also when no form is found.
     */
    private TaggedValue findTaggedValue() {
        final View form = ViewUtils.findForm(this.table);
        TaggedValue taggedValue = null;
        if (form == null) {
            return null;
        }
        final ControlRef footerRow = ((ViewTag)form.getTag()).getFooterRow();
        GuiControl guiControl = null;
        if (footerRow != null && footerRow.getScreen() != null) {
            final Object found = ControlRegistry.getInstance().getAt(footerRow.getScreen(), footerRow.getPosition());
            if (found instanceof GuiControl) {
                guiControl = (GuiControl)found;
            }
        }
        if (guiControl != null && guiControl.isSelectable() == this) {
            final Control screen = footerRow.getScreen();
            if (screen.isText()) {
                taggedValue = new TaggedValue(screen, footerRow.getPosition(), guiControl.isSubform());
            }
        }
        return taggedValue;
    }

    @Override
    public boolean updateTopRow() {
        // internalFlag is still false here, so the base class runs its recount; it is raised only
        // for the notifications below.
        final boolean updateTopRow = super.updateTopRow();
        if (updateTopRow) {
            this.internalFlag = true;
            if (!this.forceFirst && this.consumeFirstPageFlag()) {
                if (this.firstPage && this.table.getLoadedCount() > 0) {
                    this.table.removeItem(0);
                }
                else {
                    this.table.addItem(0);
                    this.requestScroll(0);
                }
            }
            // value now holds the recounted number of visible rows, which the hub receives before
            // the start-index notice.
            CallbackHub.notifyItemIndex(this.control, value);
            int startIndex = this.table.getStartIndex();
            // A negative start index is clamped to 0 before it is sent.
            CallbackHub.notifyItemFlagEx(this.control, Math.max(startIndex, 0), true, null);
            this.internalFlag = false;
        }
        return updateTopRow;
    }

    public void setCurrentRowIndex(int pendingSave) {
        this.setCurrentRow(pendingSave);
    }

    @Override
    protected int getLastVisibleIndex() {
        // Example: start index 10 with 8 visible rows gives 17.
        return table.getStartIndex() + value - 1;
    }

    @Override
    protected int getRowCount() {
        // While more rows are loading past the first page and pendingSave is below value + 1, one
        // row beyond pendingSave is reported. Example: value 8, pendingSave 5 gives 6; otherwise
        // the table's item count is used.
        final int loadedCount = this.table.getItemsCount();
        final int loadedRowCount = this.pendingSave;
        int n;
        if (this.needsMoreRows(loadedRowCount)) {
            n = loadedRowCount + 1;
        }
        else {
            n = loadedCount;
        }
        return n;
    }

    protected boolean needsMoreRows(final int n) {
        return !this.firstPage && this.loadingMore && n < value + 1;
    }

    /**
     * Checks a window of value + 1 rows from n (value + 2 when value is 0), capped at pendingSave
     * while loading. Example: n 20, value 10 checks rows 20 to 30; loading with pendingSave 25
     * checks 20 to 24. Returns true at the first row that is out of range, has no row list or is
     * hidden.
     */
    public boolean hasUnloadedRows(int n) {
        final int d = value;
        int n2 = n + d + 1;
        if (d == 0) {
            ++n2;
        }
        if (this.loadingMore) {
            n2 = Math.min(this.pendingSave, n2);
        }
        while (n < n2) {
            if (!isValidRow(n)) {
                return true;
            }
            final TableRowInfo item = table.getItem(n);
            if (item == null || item.row == null || !item.visible) {
                return true;
            }
            ++n;
        }
        return false;
    }

    @Override
    public void setCurrentRow(int startIndex) {
        table.setCurrentRow(startIndex);
    }

    @Override
    public void setPendingSave(int rowIndex) {
        // A changed row count marks the table queried, so the next flush redraws the whole page.
        if (this.pendingSave != rowIndex) {
            setQueried(true);
        }
        this.pendingSave = rowIndex;
        int loadedRowCount = this.getLoadedRowCount();
        boolean firstPageChanged;
        // A count of 0 never consumes the first-page flag, so that state is kept until a non-zero
        // count arrives.
        if (rowIndex != 0) {
            firstPageChanged = this.consumeFirstPageFlag();
            // With fewer than two loaded items, the current row is set before the queried check as
            // well as after it.
            if (!this.firstPage && firstPageChanged && table.getLoadedCount() < 2) {
                this.setCurrentRowIndex(rowIndex);
            }
        }
        else {
            firstPageChanged = false;
        }
        if (loadedRowCount != rowIndex || firstPageChanged) {
            this.setQueried(true);
        }
        this.setCurrentRowIndex(rowIndex);
        // Leaving the first page scrolls back to row 0, which also marks the table queried.
        if (!this.firstPage && firstPageChanged) {
            this.requestScroll(0);
        }
    }

    public static class ScrollHandler extends Handler {
        private final WeakReference<SwipeTableManager> tableRef;

        public ScrollHandler(SwipeTableManager table) {
            this.tableRef = new WeakReference<>(table);
        }

        @Override
        public void dispatchMessage(Message msg) {
            SwipeTableManager manager = tableRef.get();
            // Only messages with what 255 are acted on, arg1 being the first row to check;
            // messages after the manager is gone are dropped.
            if (manager != null && msg.what == 255 && manager.hasUnloadedRows(msg.arg1)) {
                TaggedValue taggedValue = manager.findTaggedValue();
                int position = msg.arg1;
                // obj must be a ScrollDirection or null; for a forward scroll the row after the
                // first visible one is requested instead of arg1.
                if (((ScrollDirection) msg.obj) == ScrollDirection.SCROLL_FORWARD) {
                    position = manager.getTable().getListView().getFirstVisiblePosition() + 1;
                }
                CallbackHub.notifyItemFlagEx(manager.control, position, false, taggedValue);
            }
        }
    }

}
