/*
 * Carries one transaction flag from a SetTransactionStateCommand to the view. The constructor
 * copies the flag, and execute sets it on the view and returns an empty ConfigValue.
 */
package app.input.action;

import app.command.element.SetTransactionStateCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.server.session.BaseCommand;

/**
 * Marks the task's transaction as opened or closed, as the server's transaction state says.
 */
public class ChunkCommand extends BaseCommand {

  /**
   * Read once at construction, so later changes to the request do not reach execute.
   */
  private final boolean transactionState;

  public ChunkCommand(SetTransactionStateCommand request) {
    super(request);
    transactionState = request.isTransactionState();
  }

  @Override
  public ConfigNode execute() {
    getView().setTransactionOpened(transactionState);
    return new ConfigValue();
  }
}
