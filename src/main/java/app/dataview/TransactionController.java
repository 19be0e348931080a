/*
 * Decides the transaction mode for a task's data store and issues open, cancel, rollback and
 * update commands through the task's data controller. A mode character is read from property 207
 * (its studio value for the caller side, its runtime value otherwise) and checked against the
 * allowed set. It is then stamped as the delimiter of a FieldDescriptor kept as the store's
 * context. ensureTransaction must run before openTransaction compares that delimiter, and it
 * reuses a context found up the parent chain before creating one. The static transactionDepth is
 * shared with TransactionEndTask, which decrements it, and it gates the rollbacks sent here.
 */
package app.dataview;

import app.client.SyncSession;
import app.command.element.CommandFactory;
import app.command.element.DataviewCommand;
import app.command.element.RollbackCommand;
import app.command.element.TransCommand;
import app.command3.ConfigValue;
import app.data.query.Property;
import app.field.DataView;
import app.gui.subform.Task;
import app.links.FieldDescriptor;
import com.prirara.java.elemnts.Holder;

public class TransactionController {

  /**
   * Shared by every controller and task; a value above zero makes isInTransaction true and lets
   * executeOperation and TransactionEndTask act.
   */
  public static int transactionDepth;
  public static int retryCount;
  private Task task;

  public TransactionController(Task activeTask) {
    task = activeTask;
  }

  /**
   * Walks from this task up through its parents and keeps the last non-null context seen, so the
   * outermost ancestor with a context wins. Example: a task with none, a parent with A and a
   * grandparent with B yields B. If no task in the chain has one, the result is null, because the
   * starting value is this task's own context and the loop visits that task first.
   */
  private FieldDescriptor findActiveTransaction() {
    // Check parent hierarchy for active transaction
    FieldDescriptor current = task.getDataController().getStore().getContext();
    Task source = task;
    while (source != null) {
      FieldDescriptor candidate = source.getDataController().getStore().getContext();
      if (candidate != null) {
        current = candidate;
      }

      source = source.getParent();
    }

    return current;
  }

  public static boolean isInTransaction() {
    return transactionDepth > 0;
  }

  /**
   * The descriptor's delimiter changes only when a descriptor is given and the mode read from
   * property 207 passes isModeValid for the same side; otherwise it keeps its current delimiter.
   */
  public void applyMode(
      FieldDescriptor source,
      boolean primary) {
    char currentMode = modeChar(primary);

    if (source != null) {
      if (isModeValid(currentMode, primary)) {
        source.setDelimiter(currentMode);
      }
    }
  }

  /**
   * Falls back to 'O' when property 207 is absent or the chosen value is null or empty.
   */
  public char modeChar(boolean primary) {
    char current = 'O';

    Property property = task.getProperty(207);
    if (property != null) {
      String source;
      if (primary) {
        source = property.studioValue;
      } else {
        source = property.getValue();
      }
      if (source != null && !source.isEmpty()) {
        // Only the first character counts, so "TX" yields 'T'; an empty string keeps the default.
        current = source.charAt(0);
      }
    }

    return current;
  }

  public Task getTask() {
    return task;
  }

  /**
   * Acts only while the store has no context. An ancestor's context is shared as is. A new
   * descriptor is created only when none is found and the caller-side mode is 'T' or 'P', so with
   * mode 'O' the store context stays null.
   */
  public void ensureTransaction() {
    if (task.getDataController().getStore().getContext() == null) {
      FieldDescriptor current = findActiveTransaction();
      if (current == null && isModeValid(modeChar(true), true)) {
        current = new FieldDescriptor(task, task.getName(), true);
        applyMode(current, true);
      }
      task.getDataController().getStore().setContext(current);
    }
  }

  /**
   * The CANCEL rollback goes through the target task's own command runner, and only when this
   * task's store context belongs to the target; otherwise a fresh default ConfigValue is returned.
   */
  public ConfigValue cancelTransaction(Task target) {
    ConfigValue response = new ConfigValue();

    FieldDescriptor active = task.getDataController().getStore().getContext();

    if (active != null && active.matchesTable(target)) {
      response = target.getCommandRunner().execute(RollbackCommand.RollbackType.CANCEL);
    }

    return response;
  }

  /**
   * Applies only to a transactional data controller. OPEN_TRANSACTION is sent when the context
   * belongs to this task and either the mode is 'F' or the context's delimiter equals the mode.
   * Example: delimiter 'T' with mode 'P' sends nothing and returns the default value.
   */
  public ConfigValue openTransaction(char mode) {
    ConfigValue response = new ConfigValue();
    if (task.getDataController().isTransactional()) {
      ensureTransaction();
      FieldDescriptor active = task.getDataController().getStore().getContext();

      if (active != null && active.matchesTable(getTask())) {
        if (mode == 'F' || active.getDelimiter() == mode) {
          DataviewCommand cmd = CommandFactory.createWithCode(task.getName(), OperationCode.OPEN_TRANSACTION);
          response = task.getDataController().execute(cmd);
        }
      }
    }

    return response;
  }

  /**
   * Local updates run first; a non-default result ends the call with false, clearing the task list
   * if the task is not activated. Otherwise the commit goes to the view processor and then to the
   * store, each through executeOnTarget, with oper mode 'A' on a retry and 'C' otherwise.
   */
  public boolean executeUpdates(boolean commit, char tableMode, boolean retry) {
    boolean wasUpdated = false;
    char operMode;
    if (retry) {
      operMode = 'A';
    } else {
      operMode = 'C';
    }

    ConfigValue localResult = executeLocalUpdates();

    if (!localResult.isDefault()) {
      if (!getTask().isActivated()) {
        getTask().clearTaskList();
      }

      return wasUpdated;
    }

    Holder<ConfigValue> wrappedResult = new Holder<>(localResult);
    wasUpdated = executeOnTarget(task.getDataController().getViewProcessor(), commit, tableMode, operMode,
        wrappedResult);
    if (localResult.isDefault()) {
      executeOnTarget(task.getDataController().getStore(), commit, tableMode, operMode, wrappedResult);
    }

    // Runs when the view processor sent nothing, the table mode is 'P' and the view has deleted
    // records computed by the client: the tasks and commands are then sent to the data source.
    if (!wasUpdated && tableMode == 'P' &&
        ((DataView) task.getDataView()).getDeletedRecsCount() > 0 && ((DataView) task.getDataView()).isComputeByClient()) {
      try {
        task.setAcceptRequired(true);

        task.getDataSource().send(SyncSession.TaskMode.TASKS_AND_COMMANDS);
      } finally {
        task.setAcceptRequired(false);
      }
    }
    // true: the local updates were written (a refused one returns false above)
    return true;
  }

  public ConfigValue executeLocalUpdates() {
    DataviewCommand cmd = CommandFactory.createWithCode(task.getName(), OperationCode.EXECUTE_LOCAL_UPDATES);
    return task.getDataController().execute(cmd);
  }

  /**
   * The rollback is named after the context's table task, or after this task when there is no
   * context; at depth zero or below nothing is sent and a default value is returned.
   */
  public ConfigValue executeOperation(RollbackCommand.RollbackType type) {
    ConfigValue value = new ConfigValue();
    FieldDescriptor operative = task.getDataController().getStore().getContext();
    Task operationTask = operative != null ? operative.getTable() : task;

    String name = operationTask.getName();
    if (transactionDepth > 0) {
      RollbackCommand cmd = CommandFactory.createRollback(name, type);
      value = task.getDataController().getStore().execute(cmd);
    }

    return value;
  }

  /**
   * The TransCommand is sent only when the target's context is checked, belongs to this task and
   * has tableMode as its delimiter, and the task is not blocked; the return value tells whether it
   * was sent. Example: a context with delimiter 'T' and tableMode 'P' returns false.
   */
  public boolean executeOnTarget(
      DataProcessor target,
      boolean commit,
      char tableMode,
      char operMode,
      Holder<ConfigValue> value) {
    boolean processed = true;
    Holder<ConfigValue> responseHolder = new Holder<>(null);
    FieldDescriptor operFieldDesc = target.getContext();
    if (operFieldDesc != null && !task.isBlocked() && operFieldDesc.isChecked() && operFieldDesc.matchesTable(task)
        && operFieldDesc.getDelimiter() == tableMode) {
      TransCommand cmd = CommandFactory.createCharCommand(operMode, task.getName(), commit, tableMode);

      try {
        // Accept is required only for the duration of the target's execute and is reset in
        // finally.
        task.setAcceptRequired(true);
        responseHolder.value = target.execute(cmd);
      } finally {
        task.setAcceptRequired(false);
      }
    } else {
      processed = false;
    }

    return processed;
  }

  /**
   * Acts only when the task has no current filter and the mode is 'O': it installs a new
   * descriptor with delimiter 'P' as the filter and reports 'P' back through the holder.
   * mode.value must be non-null.
   */
  public void markPending(Holder<Character> mode) {
    Task task = this.task;
    if (task.getCurrentFilter() == null && mode.value.equals('O')) {
      task.setFilter(new FieldDescriptor(task, task.getName(), false));
      task.getFilter().setDelimiter('P');
      mode.value = 'P';
    }
  }

  /**
   * The caller side accepts only 'T' and 'P'; the other side also accepts 'O'. Example: 'O' passes
   * for isCaller false, but not for true, so ensureTransaction creates no descriptor for it.
   */
  public boolean isModeValid(
      char mode,
      boolean isCaller) {
    boolean isValid = false;

    if (isCaller) {
      if (mode == 'T' || mode == 'P') {
        isValid = true;
      }
    } else {
      if (mode == 'T' || mode == 'P'
          || mode == 'O') {
        isValid = true;
      }
    }

    return isValid;
  }
}
