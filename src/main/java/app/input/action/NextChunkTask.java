/*
 * execute wraps the inherited locate pass. Before the pass, it makes the named record current and
 * copies that record's cached position into both currentFilter and startPos. It then sets this
 * position as the main node's start value and takes the sort off the work state. During the pass,
 * nextRecordKey filters out records the view already holds, and commitPosition only reloads the
 * cursor's fields. Afterwards, execute puts back the sort and the zero start value, and makes the
 * earlier current record current again by its id.
 */
package app.input.action;

import app.command.element.EventCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.data.view.DataView2;
import app.db.cursor.model.BinaryValue;
import app.engine.sort.SortList;
import app.field.DataView;
import app.field.Record;

/**
 * Reads the chunk after the record a local view's chunk event names (1016, DataView.fetchChunkFromServer):
 * from that record's position, the records after it are added at the view's end; the current record stays.
 */
public class NextChunkTask extends FirstChunkCommand {

  /** The record the read starts on, and its position. */
  private Record start;
  private BinaryValue startPos;

  public NextChunkTask(EventCommand command) {
    super(command);
  }

  @Override
  protected BinaryValue getInitialFilter() {
    // currentFilter is the copy execute took, so the pass starts at the named record's position
    // rather than at the base's zero filter.
    return currentFilter;
  }

  /**
   * The read goes on from where the cursor stands. One opened anew on the starting record (the cursor read another
   * last: the view's last record was deleted, or inserted after it) reads that record first: its values and
   * position go to the view's record, which the main node does not fill from the values it read last. Any other record
   * the view already holds (a loaded one after a starting record the user inserted) is not read again either.
   */
  @Override
  protected DataView2 nextRecordKey() {
    DataView2 record = super.nextRecordKey();
    BinaryValue read = getProcessor().getMainNode().getCurrentValue();
    // A null read, or a record found at no other view record's position, is handed on unchanged.
    if (record == null || !isInView(record, read))
      return record;
    // A record read at a position that another view record already holds is marked deleted in the
    // cursor, and null is returned in its place.
    getCursorHolder().markDeleted(record);
    // Only at the starting position is the start record itself passed to logRecord.
    if (startPos.equals(read))
      getProcessor().getMainNode().logRecord(start);
    return null;
  }

  /** Whether a record of the view other than the one just read stands at the position. */
  private boolean isInView(DataView2 read, BinaryValue position) {
    DataView view = (DataView) getTask().getDataView();
    // The comparison is by identity, so the record just read never matches itself; each view
    // record costs one findRecord lookup.
    for (int i = 0; i < view.getSize(); i++)
      if (view.getRecByIdx(i) != read && position.equals(getProcessor().getMainNode().findRecord(view.getRecByIdx(i))))
        return true;
    return false;
  }

  /** The view only learns whether it now holds its last record. */
  @Override
  protected ConfigNode commitPosition() {
    getCursorHolder().loadFields();
    return new ConfigValue();
  }

  @Override
  public ConfigNode execute() {
    DataView view = (DataView) getTask().getDataView();
    Record current = view.getCurrRec();
    // the read starts on the named record, made current for it, and goes on after it
    start = view.getRecByIdx(view.getRecIdx(((EventCommand) getPendingRecord()).getClientRecId()));
    view.moveToRecord(start);
    // a copy: the cursor keeps the position of each record it reads in its start value, not in the record's own
    currentFilter = getRecordValue().copy();
    // Kept apart from currentFilter so nextRecordKey compares against the unchanged starting
    // position.
    startPos = currentFilter.copy();
    // the main node's cursor opens at that position (the gateway's start-position read)
    getProcessor().getMainNode().getActive().getStatement().setStartValue(currentFilter);
    // read as the view was read: a sort added since waits for the next refresh
    SortList sort = getWorkState().getRowSource();
    getWorkState().setRowSource(null);
    ConfigNode result = super.execute();
    getWorkState().setRowSource(sort);
    // A zero value again, so later reads on the main node start from the beginning.
    getProcessor().getMainNode().getActive().getStatement().setStartValue(new BinaryValue(true));
    // The earlier current record is found again by its id, since records added by the pass can
    // shift its index.
    getCursorHolder().setCurrentRecord(view.getRecIdx(current.getId()));
    return result;
  }
}
