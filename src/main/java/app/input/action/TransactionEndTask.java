/*
 * Ends the current transaction level with the action set by setMode: ABORT by default, COMMIT in
 * CommitTransactionTask. It acts only while TransactionController.transactionDepth is above zero.
 * A successful step unselects the store context of the controller's context table and decrements
 * the depth. If levels remain, a default-value command then runs on the work state's source data.
 * A failed step is reported with the TRANSACTION_COMMIT code.
 */
package app.input.action;

import app.command.CommandMarker;
import app.command3.ConfigNode;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.TransactionAction;
import app.db.session.DatabaseError;
import b.a.e.s.i.l.factory.TransactionCommand;
import b.a.e.s.i.l.factory.ViewBinder;
import app.dataview.TransactionController;
import app.links.FieldDescriptor;

public class TransactionEndTask extends BaseTask {

  public TransactionAction mode;

  public TransactionEndTask(CommandMarker command) {
    super(command);
    setMode(TransactionAction.ABORT);
  }

  private DatabaseError runTransactionStep() {
    TransactionCommand cmd = new TransactionCommand(getMode());
    // The command acts on the row controller's source data of the controller context's table.
    cmd.setStateHolder(
        getController().getContext().getTable().getDataController().getRowController().getSourceData());

    return cmd.execute();
  }

  public void setMode(TransactionAction mode) {
    this.mode = mode;
  }

  public TransactionAction getMode() {
    return mode;
  }

  @Override
  public ConfigNode execute() {
    DatabaseError result = new DatabaseError();
    FieldDescriptor operative = getController().getContext().getTable().getDataController().getStore().getContext();

    // At depth zero nothing runs and the new DatabaseError is returned.
    if (TransactionController.transactionDepth > 0) {
      result = runTransactionStep();
      if (result.isDefault()) {
        operative.setSelected(false);
        TransactionController.transactionDepth--;

        if (TransactionController.transactionDepth > 0) {
          result = ViewBinder.createDefaultValue(getWorkState().getSourceData())
              .execute();
        }
      } else {
        // The same code is set whether the failed step was a commit or an abort.
        result.setCode(ErrorCode.TRANSACTION_COMMIT);
      }
    }

    return result;
  }
}
