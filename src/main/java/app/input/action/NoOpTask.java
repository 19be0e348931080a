/*
 * Performs no work and returns a new DatabaseError as its result.
 */
package app.input.action;

import app.command.CommandMarker;
import app.command3.ConfigNode;
import app.db.session.DatabaseError;

public class NoOpTask extends BaseTask {

  public NoOpTask(CommandMarker command) {
    super(command);
  }

  @Override
  public ConfigNode execute() {
    return new DatabaseError();
  }
}
