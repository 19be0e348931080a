package app.task.command;

import app.bridge.ClientManager;
import app.task.schedule.TaskId;
import app.links.Argument;
import app.links.ArgumentList;
import app.command.CommandMarker;
import app.command.element.ExecOperCommand;
import app.field.FieldDefinition;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.gui.subform.Task;
import app.common.CommonUtils;

/**
 * Opens the task of a control in a data view, passing the control's field as the argument.
 */
public class DataViewCommand extends XmlTaskCommand {

    FormControl dataView;

    /**
     * The control is resolved once here from the operation's name and step. The finished flag is
     * always true for this command.
     */
    public DataViewCommand(TaskId taskId, CommandMarker command) {
        super(taskId);
        ExecOperCommand oper = (ExecOperCommand)command;
        // The cast happens before this check, so a command of the wrong type fails on the cast.
        CommonUtils.assertTrue(oper != null);
        dataView = (FormControl) ((TableForm) ((Task) ClientManager.getLayoutProvider().findTask(oper.getName())).getForm()).getControlAt(oper.getStep());
        setTaskKey(oper.getName());
        setXmlId(getTaskKey());
        setFinished(true);
    }

    @Override
    public void run() {
        // Store the control's value in its field
        FieldDefinition column = (FieldDefinition) dataView.getBoundField();
        // The raw control text goes through computeValue. A null result is stored as an undefined
        // value.
        String valueNull = ClientManager.getControlValue(dataView);
        String newValue = dataView.formatValue(valueNull);
        boolean isUndefined = newValue == null;
        try {
            // A failure to store the value is only printed, and the task still opens with the
            // field as its argument.
            column.setValueSimple(newValue, isUndefined, false, false, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        ArgumentList result = new ArgumentList(new Argument(column));
        execute(result);

        // Open the task with the field as its argument
        super.run();
    }
}
