/*
 * Gives the local data-view actions their shared ways into the task. Every accessor goes through
 * getController(), so the controller must be set before any of them is called. getWorkState casts
 * that controller to RowController, so a controller of another type throws ClassCastException.
 * getRecordValue and getLocateMode chain these accessors: they look up the cursor's current record
 * in the main node of the filter plan, and that record's cached position decides where locating
 * starts.
 */
package app.input.action;

import app.command.CommandMarker;
import app.common.StartMode;
import app.data.view.DataView2;
import app.db.cursor.model.BinaryValue;
import app.dataview.RowController;
import app.form.edit.EditController;
import app.form.edit.QueryPlan;
import app.form.edit.SelectionCache;
import app.gui.subform.Task;

/**
 * Base of the local data-view actions: keeps the command it runs, and reaches the task and its
 * local data view through the row controller set as this action's controller.
 */
public abstract class BaseTask extends ControllerTask {

  /**
   * Fixed at construction; getPendingRecord hands out this same reference.
   */
  private final CommandMarker command;

  public BaseTask(CommandMarker command) {
    this.command = command;
  }

  /** The command this action runs. */
  public CommandMarker getPendingRecord() {
    return command;
  }

  /**
   * The task is the controller's view, so no cast is needed, unlike the accessors below.
   */
  protected Task getTask() {
    return getController().getView();
  }

  /** The row controller of the task: ranges, locates and sorts collected for the next fetch. */
  protected RowController getWorkState() {
    return (RowController) getController();
  }

  /** The filter nodes of the task's data view. */
  protected QueryPlan getProcessor() {
    return getWorkState().getScanner();
  }

  /** The cursor over the records of the data view. */
  protected EditController getCursorHolder() {
    return getWorkState().getCursorState();
  }

  /** The positions already read, with the end-of-data flags of both directions. */
  protected SelectionCache getLocateState() {
    return getWorkState().getRowFilter();
  }

  /**
   * The position the main node cached for the current record when it was read; null when there is
   * no main node, no current record, or no position for it.
   */
  protected BinaryValue getRecordValue() {
    DataView2 current = getCursorHolder().getCurrentRecord();
    // Both are checked first so findRecord only runs with a main node and a record present.
    if (getProcessor().getMainNode() == null || current == null)
      return null;
    return getProcessor().getMainNode().findRecord(current);
  }

  /** Locating starts at the current record when it has a position, else at the first record. */
  public StartMode getLocateMode() {
    return getRecordValue() != null ? StartMode.CURRENT_LOCATION : StartMode.FIRST_RECORD;
  }
}
