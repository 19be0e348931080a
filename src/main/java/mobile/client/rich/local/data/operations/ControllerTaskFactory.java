/*
 * Maps a data command to the local action that carries it out, and binds that action to the data
 * processor held by the factory. Callers set the context with setContext before createCommand,
 * because every action built takes whatever context is current, null included. create tests the
 * command's class in a fixed order, and dataview commands branch on their source. Anything left
 * unmatched falls through to the no-op action. ResetTask is the one action defined here; it picks
 * what to clear in the task's work state by the source of its command.
 */
package mobile.client.rich.local.data.operations;

import app.command.CommandMarker;
import app.command.element.AddUserLocateCommand;
import app.command.element.AddUserRangeCommand;
import app.command.element.AddUserSortCommand;
import app.command.element.CurrentLocationCommand;
import app.command.element.DataviewCommand;
import app.command.element.DataviewRefCommand;
import app.command.element.DbDisconnectCommand;
import app.command.element.EventCommand;
import app.command.element.ExecOperCommand;
import app.command.element.NavigateCommand;
import app.command.element.RollbackCommand;
import app.command.element.SearchCommand;
import app.command.element.SetTransactionStateCommand;
import app.command.element.SubformCommand;
import app.command.element.TransCommand;
import app.command.element.UserSortCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.dataview.DataProcessor;
import app.input.action.BaseTask;
import app.input.action.ChunkCommand;
import app.input.action.CommitTransactionTask;
import app.input.action.CompletionAction;
import app.input.action.ContinueLocateTask;
import app.input.action.ControllerTask;
import app.input.action.DataViewTask;
import app.input.action.ListTask;
import app.input.action.LocalUpdatesTask;
import app.input.action.LocateCheckTask;
import app.input.action.LocateRecordTask;
import app.input.action.LocationSearchAction;
import app.input.action.NextChunkTask;
import app.input.action.NoOpTask;
import app.input.action.OpenTransactionTask;
import app.input.action.RangeTask;
import app.input.action.ReadRangeTask;
import app.input.action.RefreshAction;
import app.input.action.SetPositionTask;
import app.input.action.TransactionEndTask;
import app.input.action.ValidateWriteTask;
import app.input.action.WriteLoopTask;
import b.a.e.s.i.l.factory.FieldExpression;

/**
 * Builds the local action that runs a data command of a task, wired to the task's data processor.
 * A command that has no local action gets the no-op action.
 */
public class ControllerTaskFactory {

  /**
   * Shared by every action built until setContext is called again, and null before the first call.
   */
  private DataProcessor context;

  /** The data processor every action built here runs against. */
  public void setContext(DataProcessor context) {
    this.context = context;
  }

  public ControllerTask createCommand(CommandMarker command) {
    ControllerTask task = create(command);
    // Every branch of create passes through here, the no-op included, so no action returned is
    // left without the processor.
    task.setController(context);
    return task;
  }

  /**
   * Subclasses are checked before the classes they extend: a subform locate is a user sort, a
   * locate is a range, a rollback is an event.
   */
  private ControllerTask create(CommandMarker command) {
    if (command instanceof DataviewCommand) {
      return createDataviewTask((DataviewCommand) command);
    }
    // A transaction command with any other operation code leaves the switch and meets the later
    // checks, so it ends as a no-op unless it is also one of those classes.
    if (command instanceof TransCommand) {
      // 'C' commits and 'A' aborts the transaction.
      switch (((TransCommand) command).getOper()) {
        case 'C':
          return new CommitTransactionTask((TransCommand) command);
        case 'A':
          return new TransactionEndTask(command);
      }
    }
    // An exec operation with no target, or with a target of another type, falls through to the
    // remaining checks.
    if (command instanceof ExecOperCommand) {
      ExecOperCommand oper = (ExecOperCommand) command;
      // The update operation (type 9), which the remote processor answers as a reload.
      if (oper.getTarget() != null && oper.getTarget().getType() == 9) {
        return new ValidateWriteTask(oper);
      }
    }
    if (command instanceof SubformCommand) {
      return new ContinueLocateTask((SubformCommand) command);
    }
    if (command instanceof UserSortCommand) {
      return new LocateRecordTask((UserSortCommand) command);
    }
    if (command instanceof SearchCommand) {
      return new CompletionAction((SearchCommand) command);
    }
    if (command instanceof NavigateCommand) {
      return new LocationSearchAction((NavigateCommand) command);
    }
    if (command instanceof CurrentLocationCommand) {
      // The screen refresh reads the current record again.
      return new LocateCheckTask((CurrentLocationCommand) command);
    }
    // A rollback ends the transaction with the same action as an abort ('A').
    if (command instanceof RollbackCommand) {
      return new TransactionEndTask(command);
    }
    // Events with any other id reach the no-op action below.
    if (command instanceof EventCommand && ((EventCommand) command).getEventId() == 1016) {
      // a local view's next chunk (DataView.fetchChunkFromServer) is read from the local database
      return new NextChunkTask((EventCommand) command);
    }
    return new NoOpTask(command);
  }

  /**
   * Each case passes the command's concrete subclass to its action. The casts assume the source
   * matches the command's class; a mismatch throws ClassCastException.
   */
  private ControllerTask createDataviewTask(DataviewCommand command) {
    switch (command.getSource()) {
      case PREPARE:
        return new RefreshAction(command);
      case INIT_DATA_CONTROL_VIEWS:
        return new ListTask(command);
      case FETCH_ALL:
        return new WriteLoopTask(command);
      case SET_TRANSACTION_STATE:
        return new ChunkCommand((SetTransactionStateCommand) command);
      case ADD_USER_RANGE:
        return new RangeTask((AddUserRangeCommand) command);
      case ADD_USER_LOCATE:
        return new ReadRangeTask((AddUserLocateCommand) command);
      case ADD_USER_SORT:
        return new SetPositionTask((AddUserSortCommand) command);
      // The three resets share one action, which tells them apart by source when it runs.
      case RESET_USER_RANGE:
      case RESET_USER_LOCATE:
      case RESET_USER_SORT:
        return new ResetTask(command);
      case DB_DISCONNECT:
        return new FieldExpression((DbDisconnectCommand) command);
      case DATAVIEW_TO_DATASOURCE:
        return new DataViewTask((DataviewRefCommand) command);
      case OPEN_TRANSACTION:
        return new OpenTransactionTask(command);
      case EXECUTE_LOCAL_UPDATES:
        return new LocalUpdatesTask(command);
      default:
        return new NoOpTask(command);
    }
  }

  /**
   * Drops what the add commands collected on the row controller for the next fetch: the ranges,
   * the locates or the sort.
   */
  private static class ResetTask extends BaseTask {

    ResetTask(DataviewCommand command) {
      super(command);
    }

    @Override
    public ConfigNode execute() {
      // Any source other than the range and locate resets, which in practice is the sort reset,
      // drops the row source.
      switch (((DataviewCommand) getPendingRecord()).getSource()) {
        case RESET_USER_RANGE:
          getWorkState().clearRowLists();
          break;
        case RESET_USER_LOCATE:
          getWorkState().clearRows();
          break;
        default:
          getWorkState().setRowSource(null);
      }
      // An empty config value is returned, so the reset reports nothing back.
      return new ConfigValue();
    }
  }
}
