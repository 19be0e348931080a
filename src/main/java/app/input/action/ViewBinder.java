package app.input.action;

import app.command.element.SearchCommand;
import app.data.view.DataView2;
import app.db.cursor.model.BinaryValue;
import app.field.DataView;
import app.field.Record;
import app.form.edit.WriteNode;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.incremental.search.field.FieldAdapter;

/**
 * Looks for the first record of the search command's task whose value in a search column starts
 * with a text, going forward from the record at a given position.
 */
public class ViewBinder {

  private final Task task;
  private final String text;
  private FieldAdapter field;
  private BinaryValue position;
  private DataView2 result;

  public ViewBinder(SearchCommand command, String text) {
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

  /** Sets the result to the first matching record, or to null when no record matches. */
  public void bind() {
    result = null;
    DataView view = task.getDataView();
    int fieldIndex = field.getDelegate().getIndex();
    for (int i = getStartIndex(view); i < view.getSize(); i++) {
      Record record = view.getRecByIdx(i);
      String value = record.getValue(fieldIndex);
      if (value != null && value.startsWith(text)) {
        result = record;
        return;
      }
    }
  }

  // the index of the record the main node read at the position, or 0 when there is none
  private int getStartIndex(DataView view) {
    WriteNode node = task.getDataController().getRowController().getScanner().getMainNode();
    if (position != null && node != null) {
      for (int i = 0; i < view.getSize(); i++) {
        BinaryValue recordPosition = node.findRecord(view.getRecByIdx(i));
        if (recordPosition != null && position.equals(recordPosition))
          return i;
      }
    }
    return 0;
  }

  public DataView2 getResult() {
    return result;
  }
}
