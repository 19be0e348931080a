/*
 * Repeats a locate for a task opened from a source task: it registers the task with the source's
 * view, aligns the task's mode, then runs the inherited locate and clears the pending action.
 */
package app.input.action;

import app.command.element.SubformCommand;
import app.command3.ConfigNode;
import app.data.query.Property;
import app.db.session.DatabaseError;
import app.gui.subform.Task;

public class ContinueLocateTask extends LocateRecordTask {

  /**
   * Taken from handler.isEnabled(); when true, the source's checkAndApplyLocate is not called.
   */
  private boolean keepPosition;

  public ContinueLocateTask(SubformCommand handler) {
    super(handler);
    keepPosition = handler.isEnabled();
  }

  /**
   * Left empty so the inherited locate does not turn mode 'C' into 'M'; execute settles the mode
   * instead.
   */
  @Override
  protected void resetOnLocate() {
  }

  @Override
  public ConfigNode execute() {
    // Returned as is when the position is neither kept nor applied.
    ConfigNode result = new DatabaseError();

    Task parent = getTask().getSourceTask();

    parent.getView().registerTask(getTask(), getTask().getTransaction());

    if (keepPosition || parent.checkAndApplyLocate(getTask())) {
      // The source's mode is adopted only if property 475 allows it and the task allows that mode;
      // interactive is switched off during the change and then restored.
      if (getTask().isAsParentFlag()) {
        char sourceMode = parent.getMode();

        if (sourceMode != getTask().getMode()) {
          if (getTask().getProperty(475).getValueBoolean2()) {
            if (getTask().isModeAllowed(sourceMode)) {
              boolean isInteractive = getTask().isInteractive();
              getTask().setInteractive(false);

              getTask().applyMode(sourceMode);
              getTask().setInteractive(isInteractive);
            }
          }
        }
      } else {
        // Otherwise property 197 is refreshed, and the current mode is reapplied if allowed, else
        // 'M' is used.
        Property.refresh(getTask(), 197);

        char mode = getTask().getMode();
        if (getTask().isModeAllowed(mode)) {
          getTask().applyMode(mode);
        } else {
          getTask().applyMode('M');
        }
      }

      result = super.execute();

      getTask().clearPendingAction();
    }

    return result;
  }
}
