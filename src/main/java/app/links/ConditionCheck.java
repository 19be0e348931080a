/*
 * Evaluates a condition tied to one control of a task's form. It sends a recompute command to the
 * task's command processor and refreshes that control when the result is the default value.
 */
package app.links;

import app.command.element.CommandFactory;
import app.command.element.RecomputeUnitCommand;
import app.command3.ClassKey;
import app.command3.ClassKeys;
import app.command3.ConfigValue;
import app.field.Record;
import app.gui.subform.Task;
import com.torrazo.unipaas.management.gui.ControlBase;

public class ConditionCheck 
{
	ControlBase window;
	private ClassKey conditionRef;
	
	public ConditionCheck(Task task, int conditionIdx) 
	{
		ControlBase ctrl = task.getForm().getControlAt(conditionIdx);
		window = ctrl;
		conditionRef = ClassKeys.keyForGuiItem(ctrl);
	}

	public final boolean evaluate(Task project, Record source) 
	{
		// The command uses the condition key fixed at construction and the given record's id. The
		// task passed here may differ from the one used to find the control.
		RecomputeUnitCommand command = CommandFactory.createRecomputeUnit(project.getTaskTag(), conditionRef, source.getId());
		ConfigValue result = project.getCommandsProcessor().execute(command);
		
		if (result.isDefault()) {
			window.refreshAll();
		}
		
		return result.isDefault();
	}
}
