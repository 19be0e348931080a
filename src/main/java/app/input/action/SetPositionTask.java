/*
 * Appends the command's sort entry to the work state's row source, creating an empty SortList on
 * the first call so that successive commands accumulate; LocateRecordTask applies that list as
 * ranges and clears it after a successful locate.
 */
package app.input.action;

import app.command.element.AddUserSortCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.engine.sort.SortEntry;
import app.engine.sort.SortList;

public class SetPositionTask extends BaseTask {

  SortEntry positionRef;

  public SetPositionTask(AddUserSortCommand ksCmd) {
    super(ksCmd);
    positionRef = ksCmd.getSort();
  }

  @Override
  public ConfigNode execute() {
    if (getWorkState().getRowSource() == null) {
      getWorkState().setRowSource(new SortList());
    }
    getWorkState().getRowSource().addSort(positionRef);
    return new ConfigValue();
  }
}
