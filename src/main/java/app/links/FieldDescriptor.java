package app.links;

import app.dataview.TransactionController;
import app.gui.subform.Task;

public class FieldDescriptor {

	private boolean selected;
	private Task table;
	private String name;
	private char delimiter = '\u0000';
	private char escape = '\u0000';

	public FieldDescriptor(Task table, String name, boolean escape) {
		this.setTable(table);
		this.name = name;
		delimiter = 'T';
		if (escape)
			onIncrement(++TransactionController.retryCount);
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @param table
	 *            the table to set
	 */
	public void setTable(Task table) {
		this.table = table;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @return the table
	 */
	public Task getTable() {
		return table;
	}

	public boolean matchesTable(Task table) {
		return table == getTable();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return this.isSelected();
	}

	public void onIncrement(int nCallCount) {
	}

	/**
	 * @param escape
	 *            the escape to set
	 */
	public void setEscape(char escape) {
		this.escape = escape;
	}

	/**
	 * @param delimiter
	 *            the delimiter to set
	 */
	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * @return true, if the escape mode is set for the field. Otherwise false.
	 */
	public boolean hasEscape() {
		return escape != '\u0000';
	}

	/**
	 * @return the delimiter
	 */
	public char getDelimiter() {
		return delimiter;
	}

	/**
	 * @param escape
	 *            - the character to be matched
	 * @return true if the field's escape character matches the @param, false otherwise.
	 */
	public boolean matchesEscape(char escape) {
		return this.escape == escape;
	}
}
