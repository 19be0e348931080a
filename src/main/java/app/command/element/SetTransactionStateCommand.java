/*
 * Dataview command tagged SET_TRANSACTION_STATE whose only data is a boolean state flag, set by
 * CommandFactory from isStartingMode.
 */
package app.command.element;

import app.dataview.OperationCode;

public class SetTransactionStateCommand extends DataviewCommand {
    private boolean transactionState;

    public SetTransactionStateCommand() {
        setSource(OperationCode.SET_TRANSACTION_STATE);
    }

    public void setTransactionState(boolean transactionState) {
        this.transactionState = transactionState;
    }

    public boolean isTransactionState() {
        return transactionState;
    }
}
