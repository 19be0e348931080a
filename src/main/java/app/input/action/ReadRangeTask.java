/*
 * Builds ranges the same way as RangeTask, but for a locate: the KeyRange goes to the work state's
 * rows, and a searchable or modified field's range goes to the view rows. These are the lists
 * LocateRecordTask reads and clears. Alpha values are formatted to the field size before wildcard
 * conversion.
 */
package app.input.action;

import app.command.element.AddUserLocateCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.incremental.search.field.SearchField;

public class ReadRangeTask extends RangeTask {

  public ReadRangeTask(AddUserLocateCommand handler) {
    super(handler);
    recordIndex = (int) handler.getRange().getFieldNumber() - 1;
    rangeKey = handler.getRange();
  }

  @Override
  public ConfigNode execute() {
    SearchField field = getProcessor().getColumns().get(recordIndex);

    if (!field.isSearchable() && !field.isModified()) {
      getWorkState().getRows().add(buildRangeValue(rangeKey, field));
    } else {
      getWorkState().getViewRows().add(rangeKey);
    }

    return new ConfigValue();
  }

  @Override
  protected boolean isRangeOnly() {
    return true;
  }
}
