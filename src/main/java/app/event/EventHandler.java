/*
 * Holds one event handler of a task and runs it. fillData reads the handler element from the
 * shared XmlParser: the id, scope and enabled attributes first, then the event and operations
 * children. initExpression then resolves the enabling condition, so setTarget must be called
 * before fillData. The task's dispatcher uses the match methods to pick handlers for a raised
 * RTEvent. execute turns each operation into an execoper command on the task's command queue,
 * checking updates against a transactional local data view first and stopping at the first refused
 * one.
 */
package app.event;

import app.client.ClientManager;
import app.common.FieldType;
import app.device.xml.XmlParser;
import app.expression.Expression;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;
import app.gui.subform.Task;
import app.command.element.CommandFactory;
import app.command.element.ExecOperCommand;
import app.command3.FlowMonitorQueue;
import app.gui.subform.Direction;
import app.gui.subform.StepMode;
import app.links.OperationTable;

import java.util.ArrayList;

/**
 * One handler of a task's event table, read from a "handler" element: the event it handles, its
 * enabling condition, its scope and its operations.
 */
public class EventHandler {

	private Task task;
	private Event event = new Event();
	private final OperationTable operations = new OperationTable();
	private Expression enabledExp;
	/**
	 * id is written into every execoper command this handler builds. enabledExpId stays -1 when
	 * the element has no enabled attribute; initExpression then leaves the condition null, which
	 * isEnabled treats as always enabled.
	 */
	private int id, enabledExpId = -1;
	// 'T' the task only, 'S' the task and its sub-tasks, 'G' global
	private char scope = 'T';

	public final void setTarget(Task task) {
		this.task = task;
	}

	public final Task getTask() {
		return task;
	}

	public final int getTaskIndex() {
		return task != null ? task.getIndex() : -1;
	}

	public final int getId() {
		return id;
	}

	/** The event this handler handles. */
	public final Event getForceExit() {
		return event;
	}

	public final Expression getExpression() {
		return enabledExp;
	}

	/** Resolves the enabling condition, by its id in the task's expression table when not given. */
	public final void initExpression(Expression exp) {
		// An expression passed in wins. Otherwise the id is looked up only when a task is set and
		// the id is not negative, so a handler without a task gets a null condition.
		enabledExp = exp != null ? exp : (task != null && enabledExpId >= 0 ? task.getExpression(enabledExpId) : null);
	}

	/**
	 * Reads the handler element: its attributes, then its event and operations up to the end
	 * tag.
	 */
	public final void fillData(XmlParser parser) throws Exception {
		int end = parser.getXml().indexOf(">", parser.getPosition());
		String tag = parser.getXml().substring(parser.getPosition(), end);
		// The offset of 7 skips the word "handler" itself, so only the attribute text is split.
		// The tokens are read as name and value pairs.
		ArrayList<String> tokens = XmlParser.splitTokensDefault(tag.substring(tag.indexOf("handler") + 7), "\"");
		// The i + 1 < size bound makes a trailing token with no value be ignored rather than read
		// past the end.
		for (int i = 0; i + 1 < tokens.size(); i += 2) {
			String name = tokens.get(i).trim();
			String value = tokens.get(i + 1);
			if (name.equals("id"))
				id = XmlParser.parseIntTrimmed(value);
			else if (name.equals("scope"))
				scope = value.charAt(0);
			else if (name.equals("enabled"))
				enabledExpId = XmlParser.parseIntTrimmed(value);
		}
		parser.setPosition(end + 1);
		for (String child = parser.readTagName(); child != null; child = parser.readTagName()) {
			if (child.equals("event")) {
				event.fillData(parser, task);
			} else if (child.equals("operations")) {
				// Steps past the operations start tag so the table loads from its first child,
				// then skips the matching end tag.
				parser.setPosition(parser.getXml().indexOf(">", parser.getPosition()) + 1);
				operations.load(task, this);
				parser.skipTagEnd();
			} else if (child.equals("/handler")) {
				parser.skipTagEnd();
				break;
			} else {
				// Any other child tag ends the reading without being consumed.
				break;
			}
		}
		// Runs after the attribute loop, so the enabled id read above is the one resolved.
		initExpression(null);
	}

	/** True when the condition holds: no condition, or one that evaluates to true. */
	private boolean isEnabled() {
		if (enabledExp == null)
			return true;
		String value = enabledExp.getValue(FieldType.BOOLEAN, 0);
		// Only the text "1", after trimming, enables the handler. A null value or any other text
		// disables it.
		return value != null && value.trim().equals("1");
	}

	/** The event was raised on this handler's own task. */
	public final boolean matchesTrigger(RTEvent rtEvent) {
		return rtEvent.getTarget() == task && event.isSameAs(rtEvent);
	}

	/** The event was raised on a sub-task and the handler's scope takes in sub-tasks. */
	public final boolean matchesSender(RTEvent rtEvent) {
		Task target = rtEvent.getTarget();
		// Both 'S' and 'G' pass the scope test. The target must sit strictly below the handler's
		// task, so an event raised on the task itself fails here and is left to matchesTrigger.
		return scope != 'T' && target != null && target != task && target.isDescendantOf(task)
				&& event.isSameAs(rtEvent);
	}

	/** A global handler for the same event, raised on any task. */
	public final boolean matchesGlobalEvent(RTEvent rtEvent) {
		return scope == 'G' && event.isSameAs(rtEvent);
	}

	/** A global handler whose event is an internal one of the same id. */
	public final boolean matchesGlobal(RTEvent rtEvent) {
		return scope == 'G' && event.getEventType() == rtEvent.getEventType()
				&& event.getInternalId() == rtEvent.getInternalId();
	}

	/** The values passed with the event fit the handler: one per parameter of its event. */
	public final boolean matchesArguments(ExpressionValue[] values) {
		// A null array counts as zero values, so it matches an event with no parameters.
		return (values == null ? 0 : values.length) == event.paramCount;
	}

	/**
	 * Runs the handler for the event when its condition holds: each of its operations is sent to
	 * the server as an execoper command, which carries the operation, on the task's queue. An
	 * update (type 9) of a task with local data is first validated by the task's data view: a
	 * refused write (its message shown as the error policy says) is not sent, nor what follows it.
	 * The flow monitor records the handling, each operation and an update's start and end.
	 */
	public final void execute(RTEvent rtEvent, boolean fromClient, boolean inBatch) {
		if (!isEnabled())
			return;
		FlowMonitorQueue monitor = FlowMonitorQueue.getInstance();
		monitor.recordEventHandling(rtEvent.describe(), 0);
		for (int i = 0; i < operations.size(); i++) {
			// The operation index i tells the server which operation of handler id to run.
			ExecOperCommand command = CommandFactory.createTextual(task.getTaskTag(), Integer.toString(id), i, 0, null);
			command.setTarget(operations.getOperation(i));
			monitor.recordFlowOperation(command.getTarget(), StepMode.NONE, Direction.FORE, true);
			if (command.getTarget().getType() == 9) {
				monitor.recordUpdate(0);
				// The command runs on the local data controller first only when that controller is
				// transactional; && short-circuits, so otherwise the update is queued with no
				// local check. A result other than the default marks the write as refused.
				boolean refused = task.getDataController().isTransactional() && !task.getDataController().execute(command).isDefault();
				monitor.recordUpdate(1);
				// The refused operation and every later one are not queued, but the end of the
				// handling is still recorded below.
				if (refused)
					break;
			}
			task.getCommandQueue().add(command);
		}
		monitor.recordEventHandling(rtEvent.describe(), 1);
	}

}
