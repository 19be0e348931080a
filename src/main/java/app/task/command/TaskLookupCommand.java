/*
 * Sends a command created for a named task through TaskCommand.execute. When that task is the
 * active task of the current data, the client is terminated first, and the named command is still
 * sent afterwards.
 */
package app.task.command;

import app.client.ClientManager;
import app.command.element.CommandFactory;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

public class TaskLookupCommand extends TaskCommand {

    String taskName;

    public TaskLookupCommand(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void run() {
        // The named task is the active task of the current data
        if ((Task) DataManager.getInstance().getTask(taskName) == DataManager.getInstance().getCurrentData().findActiveTask()) {
            ClientManager.getInstance().terminate();
        }
        super.execute(CommandFactory.createNamed(taskName));
    }
}
