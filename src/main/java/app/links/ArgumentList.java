/*
 * Holds a name and an ordered list of Argument objects. The list is built from a "$"-separated
 * encoded string, type/value/null specs, evaluated expression values, a task's container items,
 * another list (copied as frozen values) or a comma-separated spec. serialize and parseSpec are
 * the write and read sides of that comma spec, and getValueAt resolves one argument for a target
 * type. A null list counts as empty in getCount.
 */
package app.links;

import app.common.TextUtils;
import app.common.FieldType;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.task.schedule.BaseTask;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A named list of arguments. It can be constructed from a string and fills the data informations accordingly.
 * 
 */
public class ArgumentList {

	private String name;
	private List<Argument> arguments;

	public ArgumentList() {
	}

	public String getName() {
		return name;
	}

	public void setName(String progName) {
		this.name = progName;
	}

	public ArgumentList(ArgumentList source) {
		this();

		if (source == null) {
			arguments = null;
		} else {

			arguments = new ArrayList<Argument>();

			// Each argument goes through the Argument copy constructor, so fields and expressions
			// are evaluated at this point.
			for (int i = 0; i < source.getCount(); i++)
				arguments.add(new Argument(source.getArgument(i)));
		}
	}

	public ArgumentList(ExpressionValue[] ov) {
		this();

		int count = ov.length;
		// An empty array leaves the list null, which getCount reports as 0.
		if (count == 0) {
			arguments = null;
		} else {

			arguments = new ArrayList<Argument>();
			for (int i = 0; i < count; i++)
				arguments.add(new Argument(ov[i]));
		}
	}

	public void fillFrom(String aString, Task taskEntry) {

		String[] strArray = TextUtils.splitBy(aString, "$");
		int count = strArray.length;

		arguments = new ArrayList<Argument>();

		for (int i = 0; i < count; i++) {
			Argument arg = new Argument();
			arg.fillData(strArray[i], taskEntry);
			arguments.add(arg);
		}
	}

	public int getCount() {
		return arguments == null ? 0 : arguments.size();
	}

	/**
	 * types and nulls hold one character per argument: the type code, and '0' for not null. E.g.
	 * types "NA" with nulls "01" make the second argument null.
	 */
	public void loadSpec(int count, String types, String[] values, String nulls) {

		arguments = new ArrayList<Argument>();
		for (int i = 0; i < count; i++) {
			Argument arg = new Argument();
			arg.setValue(FieldType.fromCode(types.charAt(i)), values[i], nulls.charAt(i) != '0');
			arguments.add(arg);
		}
	}

	public Argument getArgument(int index) {
		// Out-of-range indexes give null instead of throwing.
		return (index >= 0) && (index < arguments.size()) ? arguments.get(index) : null;
	}

	public ArgumentList(Argument arg) {
		addArgument(arg);
	}

	public void addArgument(Argument arg) {
		if (arguments == null)
			arguments = new ArrayList<Argument>();
		arguments.add(arg);
	}

	public String getValueAt(int index, FieldType type, int length) {
		Argument arg = getArgument(index);
		return arg == null ? null : arg.resolveValue(type, length);
	}

	/**
	 * Joins each argument's spec with commas; a skipped argument leaves an empty slot, e.g.
	 * ",-N5".
	 */
	public String serialize(boolean structure) {
		StringBuilder spec = new StringBuilder();
		int count = getCount();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				spec.append(",");
			arguments.get(i).appendSpec(spec, structure);
		}
		return spec.toString();
	}

	/**
	 * Each string is a 1-based container index or "Skip", bound against the task fetched by its
	 * id. A null list makes this list null as well.
	 */
	public void loadList(ArrayList<String> list, int task) {
		if (list == null) {
			arguments = null;
		} else {
			arguments = new ArrayList<Argument>();
			Task table = DataManager.getInstance().getTask(task);
			for (int i = 0; i < list.size(); i++) {
				Argument arg = new Argument();
				arg.bindFrom(list.get(i), (BaseTask) table);
				arguments.add(arg);
			}
		}
	}

	public void parseSpec(String spec) {
		// The lookbehind keeps a backslash-escaped comma inside one argument, and the backslash
		// stays in that argument's text.
		String[] spArgs = spec.split("(?<!\\\\),"); // should not split on \, only on ,
		arguments = new ArrayList<Argument>();
		for (int i = 0; i < spArgs.length; i++) {
			Argument arg = new Argument();
			arg.parseSpec(spArgs[i]);
			arguments.add(arg);
		}
	}
}
