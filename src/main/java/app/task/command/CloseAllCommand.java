/*
 * Walks the tasks of the first data set, starting from the one found at position 0, and asks each
 * whether it can close. A failure is printed and the walk moves on to the task at the next
 * position, stopping when none is found.
 */
package app.task.command;

import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;

public class CloseAllCommand extends TaskCommand {

    public CloseAllCommand() {
    }

    @Override
    public void run() {
        MGData data = DataManager.getInstance().getData(0);
        Task t = data.findTaskByY(0);
        while (t != null) {
            try {
                t.checkCanClose(false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            t = data.findTaskAt(t.getNextPosition());
        }
    }
}
