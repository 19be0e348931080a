/*
 * Reads every record in range from the start and hands each one the handler chain accepts to the
 * fetch command's listener, then marks it deleted in the cursor holder. Row-state writing is off
 * during the loop. Afterward the previously current record is restored and the view refreshed, and
 * the view's write flag gets back the value it had before.
 */
package app.input.action;

import app.command.CommandMarker;
import app.command.element.FetchDataviewCommand;
import app.command.element.ResultListener;
import app.command3.ConfigNode;
import app.data.view.DataView2;
import app.db.cursor.model.BinaryValue;
import app.db.session.DatabaseError;
import app.field.DataView;
import app.field.Record;

public class WriteLoopTask extends FirstChunkCommand {

  public ResultListener targetRecord;

  public WriteLoopTask(CommandMarker command) {
    super(command);
    // Any command other than a FetchDataviewCommand throws ClassCastException here.
    targetRecord = ((FetchDataviewCommand) command).fetchMode;
  }

  @Override
  public ConfigNode execute() {
    boolean wmBkp = ((DataView) getTask().getDataView()).isWriteAllowed();

    getCursorHolder().setInsertPosition(isReverseOrder());

    DataView2 cursor = getCursorHolder().getCurrentRecord();

    // Writing stays off for the whole loop and is switched back on before the cursor is restored.
    getProcessor().getRowState().setWriteAllowed(false);

    DataView2 record;

    // The start filter is a new BinaryValue(true), not getInitialFilter.
    DatabaseError response = getProcessor().findByRange(isReverseOrder(), new BinaryValue(true));

    if (response.isDefault()) {
      // Unlike the chunked loop in IterativeLocateTask, this stops only when a read fails, not at
      // the chunk size.
      while ((record = nextRecordKey()) != null) {
        ConfigNode localResponse = getHandlerChain().process(record, true, false, false);
        if (localResponse.isDefault()) {
          targetRecord.onResult((Record) record);
          getCursorHolder().markDeleted(record);
        }
      }
    }

    getProcessor().finish();

    getProcessor().getRowState().setWriteAllowed(true);

    // The cursor is restored and the view refreshed only when a record was current before the
    // loop.
    if (cursor != null) {
      getCursorHolder().setCurrentRecord(cursor != null ? cursor.getRowCount() : Integer.MIN_VALUE);
      ((DataView) getTask().getDataView()).refresh();
    }

    ((DataView) getTask().getDataView()).setWriteAllowed(wmBkp);
    return response;
  }
}
