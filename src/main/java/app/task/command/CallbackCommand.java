/*
 * Carries a rollback to a named task. The constructor takes the task name and rollback type from
 * the rollback command. run looks the task up by that name and passes the type to the task's
 * command runner.
 */
package app.task.command;

import app.command.element.RollbackCommand;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

public class CallbackCommand extends TaskCommand {

    /**
     * The rollback type to apply
     */
    private RollbackCommand.RollbackType callback;

    String taskName;


    public CallbackCommand(RollbackCommand rollback) {
        this.taskName = rollback.getName();
        setCallback(rollback.getRollbackType());
    }

    public void setCallback(RollbackCommand.RollbackType callback) {
        this.callback = callback;
    }

    public RollbackCommand.RollbackType getCallback() {
        return callback;
    }

    @Override
    public void run() {
        Task task = (Task)DataManager.getInstance().getTask(taskName);
        task.getCommandRunner().handleRollback(getCallback());
    }
}
