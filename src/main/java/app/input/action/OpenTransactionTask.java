/*
 * Takes the context from the task's data controller's store, then runs the value
 * ViewBinder.createDefaultValue builds from the work state's source data. Only when that run
 * returns the default error does the action set the context on the controller, mark it selected
 * and raise the shared depth. A failure changes none of these, and its error is returned.
 */
package app.input.action;

import app.command.CommandMarker;
import app.command3.ConfigNode;
import app.dataview.TransactionController;
import app.db.session.DatabaseError;
import app.links.FieldDescriptor;
import b.a.e.s.i.l.factory.ViewBinder;

/**
 * Opens the write transaction of the task's local database (OPEN_TRANSACTION, which
 * TransactionController.openTransaction sends); the mirror of TransactionEndTask: on success the
 * task's transaction is open on its local data view and the depth rises by one.
 */
public class OpenTransactionTask extends BaseTask {

  public OpenTransactionTask(CommandMarker command) {
    super(command);
  }

  @Override
  public ConfigNode execute() {
    FieldDescriptor operative = getTask().getDataController().getStore().getContext();
    DatabaseError result = ViewBinder.createDefaultValue(getWorkState().getSourceData()).execute();
    if (result.isDefault()) {
      // the local data view keeps the transaction that TransactionEndTask and the commit read
      getController().setContext(operative);
      operative.setSelected(true);
      // The counter is static, so it counts the transactions of every task together.
      TransactionController.transactionDepth++;
    }
    return result;
  }
}
