/*
 * Reads records a chunk at a time from a start filter, forward or in reverse. executeLocate opens
 * a range at the subclass's initial filter. execute then pulls records with nextRecordKey and
 * passes each one to the primary store's handler chain. The loop stops when the chunk size is
 * reached or the locate state flag for that direction's far end is set. Each record read is cached
 * in the locate state under its row and key length, so later positioning can find it. Subclasses
 * supply the direction, the start filter and the starting-record position mode.
 */
package app.input.action;

import app.command.CommandMarker;
import app.command3.ConfigNode;
import app.data.view.DataView2;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.ErrorCode;
import app.db.session.DatabaseError;
import app.field.DataView;
import app.form.edit.CacheKey;
import app.form.edit.handler.HandlerChain;
import java.util.ArrayList;

public abstract class IterativeLocateTask extends BaseTask {

  /**
   * The current locate position: LocateRecordTask sets and reads it, and executeLocate checks
   * whether the locate state already holds it.
   */
  protected BinaryValue currentFilter;

  /**
   * Row passed to buildResult in commitPosition; starts at 0.
   */
  protected int currentRow;

  /**
   * Starts true; while false, a pass that handles no record returns its response without
   * committing a position.
   */
  private boolean atEnd;
  private boolean skipNext;

  public IterativeLocateTask(CommandMarker command) {
    super(command);
    currentRow = 0;
    setAtEnd(true);
    setSelectedRows(new ArrayList<>());
  }

  /**
   * The end flags are set from the initial filter before the range opens.
   */
  private DatabaseError executeLocate() {
    updateFlags(getInitialFilter());

    DatabaseError response = getProcessor().findByRange(isReverseOrder(), getInitialFilter());

    if (response.isDefault()) {
      // With AFTER_STARTING_RECORD and the current filter already cached, the cursor's current
      // record is logged on the main node once the range is open.
      if (getPositionMode() == StartingRecordPosition.AFTER_STARTING_RECORD
          && getLocateState().contains(currentFilter)) {
        DataView2 cursor = getCursorHolder().getCurrent();
        response = getProcessor().getMainNode().logRecord(cursor);
      }
    }

    return response;
  }

  protected void setAtEnd(boolean isAtEnd) {
    atEnd = isAtEnd;
  }

  protected void setSkipNext(boolean isSkipNext) {
    skipNext = isSkipNext;
  }

  /**
   * skipNext is consumed by this read and cleared. A failed read marks the built record deleted
   * and returns null. A successful one is cached under its row count and the main node's key
   * length.
   */
  protected DataView2 nextRecordKey() {
    DataView2 record = getCursorHolder().buildRecord(isSkipNext());
    setSkipNext(false);

    DatabaseError response = getProcessor().getMainNode().nextRecord(record);

    checkNoRecord(response);

    if (!response.isDefault()) {
      getCursorHolder().markDeleted(record);
      record = null;
    } else {
      // the read record's position, where the main node's findRecord looks for it (an update or delete)
      getLocateState().put(new CacheKey(record.getRowCount(), getProcessor().getMainNode().getKeyLength()),
          getProcessor().getMainNode().getCurrentValue());
    }

    return record;
  }

  /**
   * Checks the flag of the end the current direction moves toward. Example: a forward read from a
   * zero filter sets sorted and clears grouped, so this stays false until grouped is set again.
   */
  protected final boolean hasMoreRecords() {
    return isReverseOrder() ? getLocateState().isSorted() : getLocateState().isGrouped();
  }

  protected HandlerChain getHandlerChain() {
    return getProcessor().getPrimaryStore();
  }

  protected boolean isAtEnd() {
    return atEnd;
  }

  protected boolean isSkipNext() {
    return skipNext;
  }

  protected abstract StartingRecordPosition getPositionMode();

  /**
   * onRecordsDone runs only when the result built at currentRow is default.
   */
  protected ConfigNode commitPosition() {
    ConfigNode response = getCursorHolder().buildResult(currentRow);
    if (response.isDefault()) {
      onRecordsDone();
    }

    return response;
  }

  /**
   * Stops at the data view's chunk size or when the current direction reports more data.
   */
  protected final boolean isDone(int count) {
    return count >= ((DataView) getTask().getDataView()).getChunkSize() || hasMoreRecords();
  }

  protected boolean isEndOfPosition(int count) {
    return isDone(count);
  }

  @Override
  public ConfigNode execute() {
    // The insert position follows the read direction, so records are added on the side being read.
    getCursorHolder().setInsertPosition(isReverseOrder());

    DatabaseError response = executeLocate();

    DataView2 record;

    int recordCount = 0;

    if (response.isDefault()) {
      // Only records that are read and accepted by the handler chain count toward recordCount.
      while (!isEndOfPosition(recordCount)) {
        record = nextRecordKey();

        if (record != null) {
          ConfigNode localResponse = getHandlerChain().process(record, true, false, false);

          if (localResponse.isDefault()) {
            // Next successful handled record
            recordCount++;
          }
        }
      }
    } else {
      checkNoRecord(response);
    }

    // finish runs whether or not the locate succeeded.
    getProcessor().finish();

    // Returns the locate response on failure, or when atEnd is false and nothing was handled;
    // every other case commits the position.
    if (!response.isDefault() || !isAtEnd() && recordCount <= 0) {
      return response;
    } else {
      return commitPosition();
    }
  }

  /**
   * A zero filter means reading from an end: the records read include that end (sorted: the first,
   * grouped: the last), and the other end is yet to be reached.
   */
  private void updateFlags(BinaryValue locateFilter) {
    if (locateFilter.isZero()) {
      if (isReverseOrder()) {
        getLocateState().setGrouped(true);
        getLocateState().setSorted(false);
      } else {
        getLocateState().setSorted(true);
        getLocateState().setGrouped(false);
      }
    }
  }

  protected void onRecordsDone() {
  }

  /** Makes the view's record read at the position the current one, the next chunks read up to it. */
  protected void moveToPosition(BinaryValue position) {
    // Each view record is compared with the main node's stored value for it; a null or zero
    // position leaves the cursor where it is. Example: with 3 records, no match and includesLast
    // false, the current record becomes 3.
    DataView view = (DataView) getTask().getDataView();
    for (int i = 0; position != null && !position.isZero() && i < view.getSize(); i++) {
      if (position.equals(getProcessor().getMainNode().findRecord(view.getRecByIdx(i)))) {
        getCursorHolder().setCurrentRecord(i);
        return;
      }
      // a move past the last record read reads the next chunk
      if (i == view.getSize() - 1 && !view.includesLast())
        getCursorHolder().setCurrentRecord(i + 1);
    }
  }

  /**
   * A NO_RECORD read with rows pending in the processor's row state marks the locate state dirty
   * for the current direction.
   */
  private void checkNoRecord(DatabaseError response) {
    if (response.getCode() == ErrorCode.NO_RECORD && !getProcessor().getRowState().isEmpty()) {
      getLocateState().setDirty(isReverseOrder());
    }
  }

  protected abstract boolean isReverseOrder();

  protected abstract BinaryValue getInitialFilter();

  protected final void setSelectedRows(ArrayList<Integer> selectedRows) {
  }
}
