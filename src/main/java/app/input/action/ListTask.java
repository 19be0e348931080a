/*
 * Collects the task's subforms and returns the work state's collectRows result over them as this
 * action's result.
 */
package app.input.action;

import app.command.element.DataviewCommand;
import app.command3.ConfigNode;
import app.gui.subform.SubformLoader;
import app.links.EntryInfo;
import java.util.ArrayList;

public class ListTask extends BaseTask {

  public ListTask(DataviewCommand command) {
    super(command);
  }

  @Override
  public ConfigNode execute() {
    ArrayList<EntryInfo> entries = (ArrayList<EntryInfo>) SubformLoader.collectSubforms(getTask());

    return getWorkState().collectRows(entries);
  }
}
