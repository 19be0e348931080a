/*
 * Skips the cursor's current record on the main node and, only when that succeeds, runs it through
 * the primary store's handler chain; the skip's response is returned, not the handler's.
 */
package app.input.action;

import app.command.element.EventCommand;
import app.command3.ConfigNode;
import app.data.view.DataView2;
import app.db.session.DatabaseError;

public class LocateCheckTask extends BaseTask {

  public LocateCheckTask(EventCommand ev) {
    super(ev);
  }

  @Override
  public ConfigNode execute() {
    DataView2 record = getCursorHolder().getCurrentRecord();
    DatabaseError response = getProcessor().getMainNode().skip(record);
    if (response.isDefault()) {
      getProcessor().getPrimaryStore().process(record, false, false, false);
    }

    return response;
  }
}
