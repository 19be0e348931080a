package app.input.action;

import app.client.ClientManager;
import app.command.element.CommandFactory;
import app.command.element.DataviewRefCommand;
import app.command.element.FetchDataviewCommand;
import app.command.element.ResultListener;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.common.FieldType;
import app.common.Logger;
import app.common.MessageCatalog;
import app.common.TextUtils;
import app.data.view.FieldsTable;
import app.field.FieldDefinition;
import app.field.Record;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.ui.expression.ExpressionEvaluator;
import java.util.ArrayList;

/**
 * Copies named task variables to a data source; names are comma-separated and a backslash escapes
 * a comma.
 */
public class DataViewTask extends BaseTask {

  private ArrayList<FieldDefinition> foundTasks;
  DataviewRefCommand request;
  private Task task;

  public DataViewTask(DataviewRefCommand request) {
    super(request);
    this.request = request;

    Task tableDesc = (Task) DataManager.getInstance().findTask(request.getName());

    try {
      // A lookup failure is only printed, leaving the task null for later calls.
      task = (Task) ExpressionEvaluator.findSubItem(tableDesc, request.getCount());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private ConfigNode validateVariables() {
    ConfigValue result = new ConfigValue();
    foundTasks = new ArrayList<>();
    StringBuilder invalidTaskNames = new StringBuilder();

    String rawVariables = request.getKey().trim();

    FieldsTable dataViewFields = getTask().getDataView().getFieldsTable();
    ArrayList<String> taskVariables = splitVariables(rawVariables);

    boolean found;

    // Stops at the first name that is missing or has an unsupported type
    for (String taskName : taskVariables) {
      found = false;
      for (int index2 = 0; index2 < dataViewFields.getFieldCount(); index2++) {
        FieldDefinition tableField = (FieldDefinition) dataViewFields.getField(index2);
        String fieldName = tableField.getNameOrEmpty();
        if (taskName.equals(fieldName)) {
          // Blob-vector and .NET fields count as invalid names.
          if (tableField.getType() == FieldType.BLOB_VECTOR || tableField.getType() == FieldType.DOTNET) {
            found = false;
          } else {
            foundTasks.add(tableField);
            found = true;
          }

          break;
        }
      }

      if (!found) {
        invalidTaskNames.append(taskName);
        break;
      }
    }

    // Fewer matches than names means a name failed; only that first failing name is reported.
    if (foundTasks.size() < taskVariables.size()) {
      String message =
          String.format("DataViewToDataSource - Illegal task variables specified : %s", invalidTaskNames.toString());
      Logger.getInstance().logErrorDetailed(message);
      ClientManager.getInstance().setRequestSource(message);
      result = new ConfigValue(MessageCatalog.strDataviewToDatasourceOperationFailed);
    }

    return result;
  }

  @Override
  public ConfigNode execute() {
    ConfigValue result = (ConfigValue) validateVariables();

    if (result.isDefault()) {
      ResultListener listener = new ResultListener() {
        @Override
        public void onResult(Record record) {
          DataViewTask.this.onRecordFound(record);
        }
      };

      beginView();
      FetchDataviewCommand fetch = CommandFactory.createWithCallback(getTask().getName(), listener);

      result = getTask().getDataController().execute(fetch);
      endView();
    }

    return result;
  }

  @Override
  protected Task getTask() {
    return task;
  }

  public ArrayList<FieldDefinition> getFoundTasks() {
    return foundTasks;
  }

  /**
   * A part ending in a backslash is merged with the next, e.g. "a\\,b,c" gives "a,b" and "c".
   */
  private ArrayList<String> splitVariables(String rawVariables) {
    ArrayList<String> tasksPostCheck = new ArrayList<>();

    String[] taskVariables = TextUtils.splitBy(rawVariables, ",");

    int actualTaskIndex = 0;
    for (String currentTaskName : taskVariables) {
      // Check for escaped comma symbols
      if (tasksPostCheck.size() > 0 && tasksPostCheck.get(actualTaskIndex - 1).endsWith("\\")) {
        StringBuilder escapedString = new StringBuilder();
        escapedString.append(tasksPostCheck.get(actualTaskIndex - 1));
        escapedString.deleteCharAt(escapedString.length() - 1);
        escapedString.append(",").append(currentTaskName);

        tasksPostCheck.set(actualTaskIndex - 1, escapedString.toString());
      } else {
        tasksPostCheck.add(currentTaskName);
        actualTaskIndex++;
      }
    }

    return tasksPostCheck;
  }

  public void onRecordFound(Record record) {
    throw null;
  }

  public void beginView() {
    throw null;
  }

  public void endView() {
    throw null;
  }
}
