/*
 * Runs two passes under one error value: first over the live records by index, then over the
 * deleted records taken one at a time from the head of the deleted list. Both loop conditions test
 * result.isDefault(), so the first failure ends both passes and is what execute returns. An empty
 * view with no deletions returns the fresh default error.
 */
package app.input.action;

import app.command.CommandMarker;
import app.command3.ConfigNode;
import app.data.view.DataView2;
import app.data.view.RowOperation;
import app.db.session.DatabaseError;
import app.field.DataView;

/**
 * Writes the changed records of the task's data view to its local database (EXECUTE_LOCAL_UPDATES,
 * which TransactionController.executeLocalUpdates sends before a commit): each inserted, updated or
 * deleted record goes through the view's write nodes and is then no longer changed; the first refused
 * write stops and its error is returned.
 */
public class LocalUpdatesTask extends BaseTask {

  public LocalUpdatesTask(CommandMarker command) {
    super(command);
  }

  @Override
  public ConfigNode execute() {
    DataView view = (DataView) getTask().getDataView();
    DatabaseError result = new DatabaseError();
    // Index order; after a failing record, the records that follow stay unwritten and keep their
    // changes.
    for (int i = 0; i < view.getSize() && result.isDefault(); i++)
      result = write(view.getRecByIdx(i));
    app.field.Record deleted = view.getDeletedRec();
    // getDeletedRec is read again after each removal, so the loop walks the list from the front
    // until it is empty. A failed write leaves its record in the list and ends the loop through
    // the condition.
    while (result.isDefault() && deleted != null) {
      result = write(deleted);
      // a written deletion leaves the deleted list (as one sent to the server does)
      if (result.isDefault()) {
        view.getDeletedRecs().removeRecord(deleted);
        deleted = view.getDeletedRec();
      }
    }
    return result;
  }

  /**
   * A written record is as the database holds it: its change is consumed (as writing its XML for
   * the server consumes it, Record.appendXmlRecordFull), so a later write does not write it again.
   */
  private DatabaseError write(DataView2 record) {
    // a new record nothing was typed into is not written (as DataView.cancelEdit drops it)
    if (record.getCursor() == RowOperation.INSERT && !((app.field.Record) record).isModified())
      return new DatabaseError();
    // A record with no pending operation counts as written without touching the database, so
    // resetToOriginal still runs on it.
    DatabaseError result = record.getCursor() == RowOperation.NONE ? new DatabaseError() : getProcessor().executeOp(record);
    // The change is reset only on success; a refused record keeps its change.
    if (result.isDefault())
      ((app.field.Record) record).resetToOriginal();
    return result;
  }
}
