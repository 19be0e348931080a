/*
 * Maps an incoming command to the task command that runs it. Operation commands open a task,
 * events are chosen by event id, menu commands open the task of a menu item, and unload closes all
 * tasks. Any other command type is logged and rejected with UnsupportedOperationException. Most
 * builders look up the task by the command's name, read a control or menu item from its form or
 * menu set, and fill an XmlTaskCommand with a layout id, arguments and the keys used to find the
 * task again.
 */
package app.task.command;

import com.prirara.java.elemnts.TextUtils;
import com.prirara.java.elemnts.TypeUtils;
import com.torrazo.unipaas.management.gui.MgProgramMenuItem;

import app.bridge.ClientManager;
import app.task.schedule.BaseTask;
import app.task.schedule.TaskId;
import app.links.Argument;
import app.links.ArgumentList;
import app.command.CommandMarker;
import app.command.element.EventCommand;
import app.command.element.ExecMenuCommand;
import app.command.element.ExecOperCommand;
import app.command.element.RollbackCommand;
import app.command.element.RowCommand;
import app.command.element.UnloadCommand;
import app.data.query.FormControl;
import app.data.query.Property;
import app.data.query.TableForm;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.common.Logger;

/**
 * Creates the task command that handles a given command.
 */
public class CommandFactory {
    /**
     * The checks run in order, so a command that is an instance of more than one listed type takes
     * the first match.
     */
    public TaskCommand createCommand(CommandMarker command) {
        if (command instanceof ExecOperCommand) {
            return createSubmitCommand((ExecOperCommand) command);
        }
        if (command instanceof EventCommand) {
            return createDispatchCommand((EventCommand) command);
        }
        if ( command instanceof ExecMenuCommand) {
            return  createDialogCommand((ExecMenuCommand) command);
        }
        if (command instanceof UnloadCommand) {
            return createDefaultCommand(command);
        }
        Logger.getInstance().logErrorDetailed(String.format("Unsupported command: %s", command.toString()));
        throw new UnsupportedOperationException();
    }

    // Unloading closes all tasks
    private TaskCommand createDefaultCommand(CommandMarker command) {
        return new CloseAllCommand();
    }

    /**
     * Opens the task named by a menu item. The task is found by the command's task name and the item by its
     * menu uuid.
     */
    public TaskCommand createDialogCommand(ExecMenuCommand menuCommand) {

        // The menu item holds the task to open and its arguments
        Task task = DataManager.getInstance().getTask(menuCommand.getName());
        // The item is looked up by uuid in the named task's menu set and cast to a program menu
        // item.
        MgProgramMenuItem menuItem = (MgProgramMenuItem) ClientManager.getClientFactory().getMenuSet(task).findItemById(menuCommand.getMenuUuid());

        ArgumentList args = buildArgs(menuCommand, menuItem, task);

        // The layout id is built from the item's parameter offset and limit.
        TaskId taskId = new TaskId(menuItem.paramOffset, menuItem.paramLimit, 0, true);
        XmlTaskCommand xml = new XmlTaskCommand(taskId);
        // Calling execute here only stores the arguments; nothing is sent until run is called.
        xml.execute(args);
        xml.setTaskKey(menuCommand.getName());
        xml.setXmlId(menuCommand.getName());

        return xml;
    }

    /**
     * An operation command with a target passes on the target's arguments as they are. Otherwise
     * each menu argument string is filled against the task, and one that fails to fill is printed
     * and still added. With neither, the result is null.
     */
    private ArgumentList buildArgs(CommandMarker command, MgProgramMenuItem menuItem, Task task) {
        ArgumentList args = null;
        ExecOperCommand operCommand = TypeUtils.safeCast(ExecOperCommand.class, command);
        if (operCommand != null && operCommand.getTarget() != null) {
            args = operCommand.getTarget().getArguments();
        }
        else if (menuItem.arguments != null) {
            // Build the arguments from the menu item's definitions
            args = new ArgumentList();
            for (String sourceCache : menuItem.arguments) {
                Argument arg = new Argument();
                try {
                    arg.fillData(sourceCache, task);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                args.addArgument(arg);
            }

        }
        return args;
    }

    /**
     * For a row event, the control at the event's row on the task's table form supplies the layout
     * (from a property's lookup result), the arguments (its refreshed picture text) and the index
     * (its current row).
     */
    private TaskCommand createFormCommand(RowCommand rowCommand) {

        BaseTask task = (Task) ClientManager.getLayoutProvider().findTask(rowCommand.getName());

        FormControl expression = (FormControl) ((TableForm) task.getForm()).getControlAt(rowCommand.getRow());
        Property property = expression.getProp(183);
        XmlTaskCommand xml = new XmlTaskCommand(property.getLookupResult());
        xml.execute(expression.refreshPictureText());
        xml.setTaskKey(task.getTaskTag());
        xml.setXmlId(task.getTaskTag());
        xml.setIndex(expression.getCurrentRow(false));

        return xml;
    }

    /**
     * Create a TaskCommand object from an operation.
     * A target task gives an XmlTaskCommand, a control step gives a DataViewCommand.
     *
     * @param operCommand The operation command
     * @return The new command
     */
    private TaskCommand createSubmitCommand(ExecOperCommand operCommand) {

        // A target that is not a program call reaches the exception at the end, as does a command
        // with neither a target nor a step.
        if (operCommand.getTarget() != null) {
            if (operCommand.getTarget().isCallProgram() == true) {
                String key = operCommand.getTarget().getTask().getTaskTag();
                // With a tag list, the task key and XML id are both the task tag. Without one, the
                // key becomes the definition name of the task found by that tag, and the target's
                // field is passed as the editor.
                if (!TextUtils.isNullOrEmpty(operCommand.getTarget().getTagList())) {
                    XmlTaskCommand xml = new XmlTaskCommand(operCommand.getTarget().getResponse());
                    xml.setTaskKey(key);
                    xml.setXmlId(key);
                    xml.setTagList(operCommand.getTarget().getTagList());
                    xml.execute(operCommand.getTarget().getArguments());
                    return xml;
                }
                else {

                    String name = ((Task) DataManager.getInstance().getTask(key)).getDefinition().getName();

                    XmlTaskCommand xml = new XmlTaskCommand(operCommand.getTarget().getResponse());
                    xml.execute(operCommand.getTarget().getArguments());
                    xml.setEditor(operCommand.getTarget().getField());
                    xml.setTaskKey(name);
                    xml.setXmlId(key);
                    return xml;
                }
            }
        }
        else if ( operCommand.getStep() != Integer.MIN_VALUE) {
            // The operation opens the task of a control in a data view
            TaskId taskId = findLayout(operCommand);
            // A step other than Integer.MIN_VALUE names a control, whose property gives the
            // layout; the DataViewCommand reads that same control again when constructed.
            return new DataViewCommand(taskId, operCommand);
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The form must be a TableForm and the control at the step a FormControl for the casts to
     * hold.
     */
    private TaskId findLayout(ExecOperCommand operCommand) {

        Task findTask = (Task) ClientManager.getLayoutProvider().findTask(operCommand.getName());
        FormControl control = (FormControl) ((TableForm) findTask.getForm()).getControlAt(operCommand.getStep());
        TaskId taskId = control.getProp(58).getLookupResult();
        return taskId;
    }

    /**
     * Chooses by event id: one id builds a form command from a row event, one a rollback callback,
     * and two ids share a task lookup. Any other id throws UnsupportedOperationException. Each
     * cast assumes the event object has the class its id goes with.
     */
    private TaskCommand createDispatchCommand(EventCommand eventCommand) {
        switch (eventCommand.getEventId()) {
            case 545: {
                return createFormCommand((RowCommand) eventCommand);
            }
            case 387:
                return new CallbackCommand( (RollbackCommand) eventCommand);
            case 14:
            case 340:
                return new TaskLookupCommand(eventCommand.getName());
        }
        throw new UnsupportedOperationException();
    }
}
