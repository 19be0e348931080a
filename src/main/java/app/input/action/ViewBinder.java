/*
 * A caller builds it with the command and text, sets the field and optionally the start position,
 * calls bind, then reads getResult. bind runs the task's main write node at most twice: first from
 * the set position, then from a zero value. Each run stops at the first record whose column value
 * starts with the text. After each run, bind restores the node's zero start value and closes its
 * query.
 */
package app.input.action;

import app.command.element.SearchCommand;
import app.db.cursor.model.BinaryValue;
import app.field.Record;
import app.form.edit.WriteNode;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.incremental.search.field.FieldAdapter;
import app.incremental.search.model.SearchMode;

import java.util.EnumSet;

/**
 * Looks in the local database for the first record of the search command's task whose value in a
 * search column starts with a text, going forward from the record at a given position, then from
 * the first record.
 */
public class ViewBinder {

  private final Task task;
  private final String text;
  private FieldAdapter field;
  private BinaryValue position;
  private BinaryValue result;

  public ViewBinder(SearchCommand command, String text) {
    // The task is looked up by the command's name once, here.
    task = DataManager.getInstance().getTask(command.getName());
    this.text = text;
  }

  public void setField(FieldAdapter field) {
    this.field = field;
  }

  /** The position of the record the search starts at; null starts at the first record. */
  public void setValue(BinaryValue position) {
    this.position = position;
  }

  /**
   * Sets the result to the position of the first matching record, or to null when no record
   * matches: the task's main link reads its records (within its ranges) from the start position,
   * then from the first record.
   */
  public void bind() {
    // Cleared first, so a search that matches nothing yields null even after an earlier match.
    result = null;
    WriteNode node = task.getDataController().getRowController().getScanner().getMainNode();
    // One scratch record is reused for every row the node reads.
    Record record = new Record(0, task.getDataView(), true);
    for (BinaryValue from : new BinaryValue[] {position, new BinaryValue(true)}) {
      // A null position skips the first run, and a match in the first run skips the second.
      if (result != null || from == null)
        continue;
      node.getActive().getStatement().setStartValue(from);
      node.seek(false, from, EnumSet.of(SearchMode.RANGE));
      while (result == null && node.nextRecord(record).isDefault()) {
        // field must be set before bind; its delegate's index picks the column, and a null value
        // never matches.
        String value = record.getValue(field.getDelegate().getIndex());
        if (value != null && value.startsWith(text))
          result = node.getCurrentValue();
      }
      node.getActive().getStatement().setStartValue(new BinaryValue(true));
      node.closeQuery();
    }
  }

  public BinaryValue getResult() {
    return result;
  }
}
