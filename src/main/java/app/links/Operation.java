/*
 * fillData fills each instance once from the shared XML reader. It reads the quoted attributes of
 * one self-closing oper element by matching their names, then moves the reader past the element.
 * Call operations carry a component (ctl_idx), a return field, a tag list and an argument list,
 * each null when absent. The static helpers turn message box settings into style bits and write an
 * int into a numeric field.
 */
package app.links;

import app.client.ClientManager;
import app.device.xml.XmlParser;
import app.data.view.DecimalNumber;
import app.event.EventHandler;
import app.field.FieldDefinition;
import app.gui.subform.Task;
import app.task.schedule.TaskId;

import java.util.ArrayList;

/**
 * One operation of an event handler, read from an "oper" element: its server id, its type, and
 * for a block (types 5, 97 and 98) the ids of the next block and of the block end, whose table
 * indexes the operation table resolves after loading.
 */
public class Operation {

	private Task task;
	private EventHandler handler;
	private int serverId, type, nextBlockId, blockEndId;
	/**
	 * Both start at -1 until the operation table sets them.
	 */
	private int nextBlockIndex = -1, blockEndIndex = -1;
	private TaskId response;
	private ArgumentList arguments;
	private FieldDefinition field;
	private String tagList;

	/** Reads the self-closing oper element at the reader's position. */
	public final void fillData(Task task, EventHandler handler) {
		this.task = task;
		this.handler = handler;
		XmlParser reader = ClientManager.getInstance().getXmlReader();
		// With no "/>" ahead, end is -1 and the substring below throws.
		int end = reader.getXml().indexOf("/>", reader.getPosition());
		String tag = reader.getXml().substring(reader.getPosition(), end);
		// Adding 4 skips the element name; the tokens then alternate name and value and are read
		// in pairs, and an odd trailing token is ignored.
		ArrayList<String> tokens = XmlParser.splitTokensDefault(tag.substring(tag.indexOf("oper") + 4), "\"");
		for (int i = 0; i + 1 < tokens.size(); i += 2) {
			String name = tokens.get(i).trim();
			String value = tokens.get(i + 1);
			if (name.equals("id"))
				serverId = XmlParser.parseIntTrimmed(value);
			else if (name.equals("type"))
				type = XmlParser.parseIntTrimmed(value);
			else if (name.equals("next_block"))
				nextBlockId = XmlParser.parseIntTrimmed(value);
			else if (name.equals("block_end"))
				blockEndId = XmlParser.parseIntTrimmed(value);
			else if (name.equals("ctl_idx"))
				response = new TaskId(XmlParser.parseIntTrimmed(value), 0, 0, true);
			else if (name.equals("returnVal")) {
				// the field a call's result goes to, a "level,index" reference as a verify
				// operation's returnVal is
				if (Task.isMainTaskRef(value))
					field = dispatchTag(value, task);
			} else if (name.equals("tagList")) {
				// the tag list a call passes on to the called program's task
				tagList = XmlParser.unescape(value);
			} else if (name.equals("arglist")) {
				// the arguments of a call, in the form a run-task action reads its "arglist"
				arguments = new ArgumentList();
				arguments.fillFrom(value, task);
			}
		}
		// Adding 2 skips the "/>" itself.
		reader.setPosition(end + 2);
	}

	public final int getServerId() {
		return serverId;
	}

	public final int getType() {
		return type;
	}

	public final int getNextBlockId() {
		return nextBlockId;
	}

	public final int getBlockEndId() {
		return blockEndId;
	}

	public final void setNextBlockIndex(int index) {
		nextBlockIndex = index;
	}

	public final void setBlockEndIndex(int index) {
		blockEndIndex = index;
	}

	public final Task getTask() {
		return task;
	}

	/** A call to a program names the component the program runs in. */
	public final boolean isCallProgram() {
		return response != null;
	}

	/** The arguments a call passes, null when the operation carries none. */
	public final ArgumentList getArguments() {
		return arguments;
	}

	/** The field the operation's result goes to, null when it names none. */
	public final FieldDefinition getField() {
		return field;
	}

	/** The component the called program runs in. */
	public final TaskId getResponse() {
		return response;
	}

	/** The tag list a call passes on, null when the operation carries none. */
	public final String getTagList() {
		return tagList;
	}

	/** A reload applies the request's task to the operation: the operation runs in that task from now on. */
	public final void applyOperand(Task operand) {
		task = operand;
	}

	/** The field a "level,index" reference names in the task's tree, as a verify operation's return value. */
	public static FieldDefinition dispatchTag(String ref, Task task) {
		return task.getField(ref);
	}

	/** Puts the number into the field, in the internal (hex) form numeric fields hold. */
	public static void setFieldInt(int value, FieldDefinition field) {
		// A null field is ignored, so callers need not check for a missing return field.
		if (field == null)
			return;
		DecimalNumber number = new DecimalNumber();
		number.setInt(value);
		field.setValueSimple(number.toHex(), false, false, false, false);
	}

	/** The message box style bits of the default button: button 1 none, 2 is 0x100, 3 is 0x200. */
	public static int defaultButtonFlags(int defaultButton) {
		// Example: 3 gives (3 - 1) << 8 = 0x200; 1, 4 or any other value gives 0.
		return defaultButton >= 2 && defaultButton <= 3 ? (defaultButton - 1) << 8 : 0;
	}

	/**
	 * The message box style bits of the buttons: 'O' OK (0), 'C' OK/Cancel (1), 'A'
	 * Abort/Retry/Ignore (2), 'Y' Yes/No/Cancel (3), 'N' Yes/No (4), 'R' Retry/Cancel (5).
	 */
	public static int buttonsToCode(char buttons) {
		// Unlisted characters, 'O' included, fall through to OK (0).
		switch (buttons) {
			case 'C': return 1;
			case 'A': return 2;
			case 'Y': return 3;
			case 'N': return 4;
			case 'R': return 5;
			default: return 0;
		}
	}

	/**
	 * The message box style bits of the image: 'E' error (16), 'Q' question (32), 'W' warning
	 * (48), 'I' information (64); any other image shows none.
	 */
	public static int imageCode(char image) {
		switch (image) {
			case 'E': return 16;
			case 'Q': return 32;
			case 'W': return 48;
			case 'I': return 64;
			default: return 0;
		}
	}

	/** Appends the operation's type and id, with its task and handler, for the flow monitor. */
	public final void describe(StringBuilder builder) {
		// Example: type 5 and id 12 give "operation 5 (12)"; the task and handler parts follow
		// only when they are set.
		builder.append("operation ").append(type).append(" (").append(serverId).append(")");
		if (task != null)
			builder.append(" in ").append(task.getName());
		if (handler != null)
			builder.append(", handler ").append(handler.getId());
	}
}
