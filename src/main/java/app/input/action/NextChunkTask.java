package app.input.action;

import app.command.element.EventCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.db.cursor.model.BinaryValue;
import app.engine.sort.SortList;
import app.field.DataView;
import app.field.Record;

/**
 * Reads the chunk after the record a local view's chunk event names (1016, DataView.fetchChunkFromServer):
 * from that record's position, the records after it are added at the view's end; the current record stays.
 */
public class NextChunkTask extends FirstChunkCommand {

  public NextChunkTask(EventCommand command) {
    super(command);
  }

  @Override
  protected BinaryValue getInitialFilter() {
    return currentFilter;
  }

  @Override
  protected StartingRecordPosition getPositionMode() {
    return StartingRecordPosition.AFTER_STARTING_RECORD;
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
    view.moveToRecord(view.getRecByIdx(view.getRecIdx(((EventCommand) getPendingRecord()).getClientRecId())));
    currentFilter = getRecordValue();
    // the main node's cursor opens at that position (the gateway's start-position read)
    getProcessor().getMainNode().getActive().getStatement().setStartValue(currentFilter);
    // read as the view was read: a sort added since waits for the next refresh
    SortList sort = getWorkState().getRowSource();
    getWorkState().setRowSource(null);
    ConfigNode result = super.execute();
    getWorkState().setRowSource(sort);
    getProcessor().getMainNode().getActive().getStatement().setStartValue(new BinaryValue(true));
    getCursorHolder().setCurrentRecord(view.getRecIdx(current.getId()));
    return result;
  }
}
