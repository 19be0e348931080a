package app.task.command;

import app.links.AttributeSetter;
import app.command.CommandMarker;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;

/**
 * Base for task commands: run() does the work, and execute(CommandMarker) queues a command on the
 * active data and applies the queue at once.
 */
public abstract class TaskCommand {
    /**
     * Runs the command.
     */
    public abstract void run();

    /**
     * Adds the command to the active data and applies the queued commands.
     */
    public void execute(CommandMarker command) {
        DataManager m = DataManager.getInstance();

        // Reselect the active data
        m.setActiveIndex(DataManager.getInstance().getActiveIndex());
        MGData data = m.getActiveData();

        data.getCommands().add(command);

        try {
            // A failed apply clears the whole queue, so commands queued earlier are dropped along
            // with this one.
            data.getCommands().flush((AttributeSetter) null);
        }
        catch (Exception e) {
            // Drop the queued commands before rethrowing
            data.getCommands().clear();
            throw e;
        }
    }
}
