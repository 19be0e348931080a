/*
 * Runs a user locate. It first applies ranges from the pending user sort or from the task's sorts.
 * It then either reads backward and forward around a saved position (CURRENT_LOCATION with a known
 * filter), or reads the first chunk and moves the cursor to the record the locate values find. The
 * locate mode picks the start filter, and inLocateOp turns the inherited reader into reverse order
 * for the backward pass, with its own record limit. A successful run clears the pending rows, view
 * rows and row source.
 */
package app.input.action;

import app.command.element.UserSortCommand;
import app.command3.ConfigNode;
import app.common.StartMode;
import app.db.cursor.model.BinaryValue;
import app.db.session.DatabaseError;
import app.engine.sort.SortEntry;
import app.engine.sort.SortList;
import app.field.DataView;
import app.form.edit.CacheKey;
import app.form.edit.WriteNode;
import app.incremental.search.model.SearchMode;
import java.util.EnumSet;
import com.prirara.java.elemnts.Holder;

public class LocateRecordTask extends FirstChunkCommand {

  /**
   * Set from handler.isKeepUserSort(); when true and no row source is pending, the task's sorts
   * are not applied again.
   */
  boolean positionSet;
  /**
   * True only inside executeAtStart, where it makes isReverseOrder true and switches
   * isEndOfPosition to the locateCount limit.
   */
  private boolean inLocateOp = false;
  /**
   * Set to AFTER_STARTING_RECORD once the backward pass leaves the current filter cached; nothing
   * in this class sets it back.
   */
  private StartingRecordPosition locateState = StartingRecordPosition.ON_STARTING_RECORD;
  StartMode locateMode;
  /**
   * Starts as the handler's sort id; checkRecord may replace it with a capped record count, and
   * prepareChunk returns it.
   */
  int locateCount;

  public LocateRecordTask(
      UserSortCommand handler) {
    super(handler);
    afterId = handler.getSequence();
    setSkipNext(false);
    locateMode = handler.getLocation();
    locateCount = handler.getSortId();
    setFirstChunkDone(handler.isKeepUserSort());
  }

  /**
   * The inherited reader runs in reverse here, with skipNext cleared after it and the reverse flag
   * reset.
   */
  private ConfigNode executeAtStart() {
    inLocateOp = true;
    ConfigNode response = super.execute();
    setSkipNext(false);
    inLocateOp = false;

    if (getLocateState().contains(currentFilter)) {
      locateState = StartingRecordPosition.AFTER_STARTING_RECORD;
    }

    return response;
  }

  /**
   * The current filter's index in the locate state as found by findKey with -1; locateFromPosition
   * takes 0 as its fallback case.
   */
  private int getCurrentIndex() {
    return getLocateState().findKey(currentFilter, -1).getKeyA();
  }

  private void refreshLocatePosition() {
    // The holder starts with the current filter, so that filter is kept when the locate state has
    // nothing stored under afterId.
    Holder<BinaryValue> startFilter = new Holder<>(currentFilter);
    getLocateState().tryGet(new CacheKey(afterId), startFilter);

    currentFilter = startFilter.value;
  }

  private ConfigNode locateFromPosition() {
    ConfigNode configNode = new DatabaseError();

    getWorkState().resetRowFilter();

    // With no locate rows pending the filter is dropped, so getInitialFilter falls back to a new
    // BinaryValue(true).
    if (!getWorkState().hasRows()) {
      currentFilter = null;
    }
    if (getProcessor().getRowState() != null) {
      getProcessor().getRowState().clear();
      getProcessor().getRowState().reset();
    }

    // atEnd is false across both passes so that a pass with no handled records returns without
    // committing; it is set true again afterward.
    setAtEnd(false);
    if (getLocateMode() == StartMode.CURRENT_LOCATION) {
      configNode = executeAtStart();
    }

    // The forward pass runs only when the previous response is default.
    if (configNode.isDefault()) {
      configNode = super.execute();
    }

    setAtEnd(true);

    int currentIndex = getCurrentIndex();

    // At index 0, an empty view retries the whole locate from FIRST_RECORD, which cannot return
    // here because the mode is no longer CURRENT_LOCATION. Otherwise locateCount is capped at the
    // view size and the row before it becomes current. Example: locateCount 5 with 3 records gives
    // locateCount 3 and current row 2.
    if (currentIndex == 0) {
      if (((DataView) getTask().getDataView()).getSize() == 0) {
        setLocateMode(StartMode.FIRST_RECORD);
        configNode = execute();
      } else {
        checkRecord(prepareChunk() > ((DataView) getTask().getDataView()).getSize() ?
            ((DataView) getTask().getDataView()).getSize() :
            prepareChunk());
        getCursorHolder().setCurrentRow(locateCount - 1);
      }
    } else {
      getCursorHolder().setCurrentRecord(currentIndex);
    }

    getTask().clearPendingAction();
    return configNode;
  }

  /**
   * A user locate positions the view: the first record its values find (with the view's ranges) becomes
   * the current one, the chunks up to it read, and the records before it stay in the view. It is found
   * before the view is read, so that the view's reads, past its first chunk too, run without the locate.
   */
  private BinaryValue findLocated() {
    WriteNode node = getProcessor().getMainNode();
    // in the key the view is read in (QueryPlan.findByRange)
    if (node.getActive().getStatement().query != node.getProvider().getRecord())
      node.initialize();
    // The search combines the view's ranges with the locate values; a failed fetch yields null.
    node.seek(false, new BinaryValue(true), EnumSet.of(SearchMode.RANGE, SearchMode.LOCATE));
    BinaryValue located = node.fetchRecords().isDefault() ? node.getCurrentValue() : null;
    // The query is closed after a failed fetch too.
    node.closeQuery();
    return located;
  }

  public void setLocateMode(StartMode mode) {
    locateMode = mode;
  }

  /** The position a CURRENT_LOCATION locate reads back from, unless the locate state holds one. */
  public void setRecordValue(BinaryValue value) {
    currentFilter = value;
  }

  public void checkRecord(int locateCount) {
    this.locateCount = locateCount;
  }

  public void setFirstChunkDone(boolean isFirst) {
    positionSet = isFirst;
  }

  @Override
  protected boolean isEndOfPosition(int count) {
    // In the backward pass the stop is the configured count or reaching the boundary, not the
    // chunk size.
    if (locateMode == StartMode.CURRENT_LOCATION && inLocateOp) {
      // Example: with locateCount 4, the backward pass stops after four handled records unless the
      // boundary flag stops it first.
      return count == locateCount || hasMoreRecords();
    }

    return super.isEndOfPosition(count);
  }

  @Override
  protected boolean isReverseOrder() {
    return inLocateOp;
  }

  /**
   * USE_TASK_LOCATE uses the inherited filter; FIRST_RECORD uses it only when no locate rows are
   * pending, and otherwise a new BinaryValue(true); CURRENT_LOCATION uses a copy of the current
   * filter, or a new BinaryValue(true) when it is null.
   */
  @Override
  protected BinaryValue getInitialFilter() {
    BinaryValue filter;
    switch (locateMode) {
    case USE_TASK_LOCATE:
      filter = super.getInitialFilter();
      break;
    case FIRST_RECORD:
      if (!getWorkState().hasRows()) {
        filter = super.getInitialFilter();
      } else {
        filter = new BinaryValue(true);
      }
      break;
    case CURRENT_LOCATION:
      if (currentFilter == null) {
        filter = new BinaryValue(true);
      } else {
        filter = currentFilter.copy();
      }
      break;
    default:
      filter = new BinaryValue(true);
    }
    return filter;
  }

  @Override
  protected StartingRecordPosition getPositionMode() {
    return locateState;
  }

  public int prepareChunk() {
    return locateCount;
  }

  public boolean isFirstChunkDone() {
    return positionSet;
  }

  public StartMode getLocateMode() {
    return locateMode;
  }

  /**
   * Turns mode 'C' into 'M' before the read; ContinueLocateTask overrides this with an empty body.
   */
  protected void resetOnLocate() {
    if (getTask().getMode() == 'C') {
      getTask().applyMode('M');
    }
  }

  /** The sorts set on the task, as a sort list; empty when the task has none. */
  private SortList getTaskSorts() {
    SortList list = new SortList();
    if (getTask().getSorts() != null) {
      for (Object entry : getTask().getSorts())
        list.addSort((SortEntry) entry);
    }
    return list;
  }

  @Override
  public ConfigNode execute() {
    // A row source built by SetPositionTask takes precedence; the task's own sorts are applied
    // only when the first chunk is not marked done.
    if (getWorkState().getRowSource() != null) {
      getProcessor().applyRanges(getWorkState().getRowSource());
    } else if (!isFirstChunkDone()) {
      getProcessor().applyRanges(getTaskSorts());
    }

    getProcessor().initNodes();
    resetOnLocate();

    // Takes the position path only if a filter exists after the refresh; otherwise it falls
    // through to a normal first-chunk read.
    if (locateMode == StartMode.CURRENT_LOCATION) {
      refreshLocatePosition();
      if (currentFilter != null) {
        ConfigNode response = locateFromPosition();

        // The pending locate data is cleared only on success, so a failed locate keeps it.
        if (response.isDefault()) {
          getWorkState().getRows().clear();
          getWorkState().getViewRows().clear();
          getWorkState().setRowSource(null);
        }

        return response;
      }
    }

    getWorkState().resetRowFilter();
    if (getProcessor().getRowState() != null) {
      getProcessor().getRowState().clear();
      getProcessor().getRowState().reset();
    }

    // Null when no locate values are pending, which leaves the cursor at row 0.
    BinaryValue located = getWorkState().getRows().isEmpty() ? null : findLocated();
    ConfigNode configNode = super.execute();

    if (configNode.isDefault()) {
      getCursorHolder().setCurrentRow(0);
      getWorkState().getRows().clear();
      getWorkState().getViewRows().clear();
      getWorkState().setRowSource(null);
      moveToPosition(located);
    }

    getTask().clearPendingAction();

    return configNode;
  }
}
