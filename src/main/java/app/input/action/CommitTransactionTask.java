/*
 * Ends a transaction exactly like its parent, but with the COMMIT action replacing the parent's
 * default ABORT.
 */
package app.input.action;

import app.command.element.TransCommand;
import app.db.cursor.model.TransactionAction;

public class CommitTransactionTask extends TransactionEndTask {

  public CommitTransactionTask(TransCommand command) {
    super(command);
    setMode(TransactionAction.COMMIT);
  }
}
