/*
 * Builds database command objects for callers: each static method creates a new command, copies
 * its arguments into it through setters or fields, and returns it without running it. Every method
 * sets the given StateHolder; the others add a query result, one or two tables, a string, or a
 * raw-values flag depending on the command. FieldExpression, for one, takes the command from
 * createConverterHolder and calls execute on it straight away.
 */
package b.a.e.s.i.l.factory;

import app.session.StateHolder;
import app.db.schema.DbField;
import app.db.schema.Table;
import app.query.build.QueryResult;
import app.common.AccessMode;
import app.common.FieldType;

import java.util.Locale;

public class ViewBinder{
  /**
   * Only this method sets a database name and open options, taken from the string and access mode.
   */
  public static OpenCommand createOperation(String paramString, Table paramTable, AccessMode paramAccessMode, StateHolder paramStateHolder){
    OpenCommand cmd = new OpenCommand();
    cmd.setDatabaseName(paramString);
    cmd.setTable(paramTable);
    cmd.setOpenOptions(paramAccessMode);
    cmd.setStateHolder(paramStateHolder);
    return cmd;
  }

  /**
   * The flag is handed to the command as given; with false this differs from createGroupAccessor
   * only by the explicit setRawValues call.
   */
  public static DuplicateCommand createGroupField(QueryResult paramQueryResults, StateHolder paramStateHolder, boolean paramBoolean){
    DuplicateCommand cmd = new DuplicateCommand();
    cmd.setQueryResult(paramQueryResults);
    cmd.setStateHolder(paramStateHolder);
    cmd.setRawValues(paramBoolean);
    return cmd;
  }

  /**
   * Same inputs as createBinding and createLinkedBinding, but yields an InsertCommand;
   * createFlaggedBinding adds the raw-values flag to the same command type.
   */
  public static InsertCommand createFieldAccessor(QueryResult paramQueryResults, StateHolder paramStateHolder){
    InsertCommand cmd = new InsertCommand();
    cmd.setQueryResult(paramQueryResults);
    cmd.setStateHolder(paramStateHolder);
    return cmd;
  }

  public static DuplicateCommand createGroupAccessor(QueryResult paramQueryResults, StateHolder paramStateHolder){
    DuplicateCommand localDuplicateCommand = new DuplicateCommand();
    localDuplicateCommand.setQueryResult(paramQueryResults);
    localDuplicateCommand.setStateHolder(paramStateHolder);
    return localDuplicateCommand;
  }

  public static RegisterCommand createRecordAccessor(QueryResult paramQueryResults, StateHolder paramStateHolder){
    RegisterCommand localRegisterCommand = new RegisterCommand();
    localRegisterCommand.setQueryResult(paramQueryResults);
    localRegisterCommand.setStateHolder(paramStateHolder);
    return localRegisterCommand;
  }

  public static RemoveCommand createSelector(QueryResult paramQueryResults, StateHolder paramStateHolder){
    RemoveCommand localRemoveCommand = new RemoveCommand();
    localRemoveCommand.setQueryResult(paramQueryResults);
    localRemoveCommand.setStateHolder(paramStateHolder);
    return localRemoveCommand;
  }

  /**
   * Mirrors createFlaggedBinding and createGroupField for UpdateCommand, passing the flag through
   * setRawValues.
   */
  public static UpdateCommand createFlaggedFieldAccessor(QueryResult paramQueryResults, StateHolder paramStateHolder, boolean paramBoolean) {
    UpdateCommand localUpdateCommand = new UpdateCommand();
    localUpdateCommand.setQueryResult(paramQueryResults);
    localUpdateCommand.setStateHolder(paramStateHolder);
    localUpdateCommand.setRawValues(paramBoolean);
    return localUpdateCommand;
  }

  /**
   * The string becomes the lookup's parameter value, not a table or owner name, and no query
   * result is set.
   */
  public static LookupCommand createNamedEntry(String paramString, Table paramTable, StateHolder paramStateHolder){
    LookupCommand localLookupCommand = new LookupCommand();
    localLookupCommand.setTable(paramTable);
    localLookupCommand.setStateHolder(paramStateHolder);
    localLookupCommand.setParameterValue(paramString);
    return localLookupCommand;
  }

  /**
   * Works from a Table rather than a QueryResult, so callers need only the table and state.
   */
  public static ReleaseCommand createValueNode(Table paramTable, StateHolder paramStateHolder){
    ReleaseCommand localReleaseCommand = new ReleaseCommand();
    localReleaseCommand.setTable(paramTable);
    localReleaseCommand.setStateHolder(paramStateHolder);
    return localReleaseCommand;
  }

  public static ReadCommand createBinding(QueryResult paramQueryResults, StateHolder paramStateHolder){
    ReadCommand localReadCommand = new ReadCommand();
    localReadCommand.setQueryResult(paramQueryResults);
    localReadCommand.setStateHolder(paramStateHolder);
    return localReadCommand;
  }

  public static FetchCommand createLinkedBinding(QueryResult paramQueryResults, StateHolder paramStateHolder)
  {
    FetchCommand localFetchCommand = new FetchCommand();
    localFetchCommand.setQueryResult(paramQueryResults);
    localFetchCommand.setStateHolder(paramStateHolder);
    return localFetchCommand;
  }

  /**
   * The string is stored as a filter clause on the SearchCommand alongside the table.
   */
  public static SearchCommand createNamedNode(String paramString, Table paramTable, StateHolder paramStateHolder){
    SearchCommand localSearchCommand = new SearchCommand();
    localSearchCommand.setTable(paramTable);
    localSearchCommand.setStateHolder(paramStateHolder);
    localSearchCommand.setFilterClause(paramString);
    return localSearchCommand;
  }

  /**
   * Only the state holder is set; OpenWriteCommand gets no table or query result here, and
   * createAlphaValue does the same for TransactionCommand.
   */
  public static OpenWriteCommand createDefaultValue(StateHolder paramStateHolder){
    OpenWriteCommand localOpenWriteCommand = new OpenWriteCommand();
    localOpenWriteCommand.setStateHolder(paramStateHolder);
    return localOpenWriteCommand;
  }

  public static InsertCommand createFlaggedBinding(QueryResult paramQueryResults, StateHolder paramStateHolder, boolean paramBoolean){
    InsertCommand localInsertCommand = new InsertCommand();
    localInsertCommand.setQueryResult(paramQueryResults);
    localInsertCommand.setStateHolder(paramStateHolder);
    localInsertCommand.setRawValues(paramBoolean);
    return localInsertCommand;
  }

  /**
   * Argument order matters: the first table goes to setTable and the second to setTarget.
   */
  public static BindCommand createPairBinding(Table paramTable1, Table paramTable2, StateHolder paramStateHolder) {
    BindCommand localBindCommand = new BindCommand();
    localBindCommand.setTable(paramTable1);
    localBindCommand.setTarget(paramTable2);
    localBindCommand.setStateHolder(paramStateHolder);
    return localBindCommand;
  }

  public static TransactionCommand createAlphaValue(StateHolder paramStateHolder){
    TransactionCommand localTransactionCommand = new TransactionCommand();
    localTransactionCommand.setStateHolder(paramStateHolder);
    return localTransactionCommand;
  }

  /**
   * The table is created here and carries only an owner, the name upper-cased, so "main" becomes
   * "MAIN", and a null name throws NullPointerException.
   */
  public static OpenDataSourceCommand createConverterHolder(StateHolder paramStateHolder, String paramString) {
    OpenDataSourceCommand localOpenDataSourceCommand = new OpenDataSourceCommand();
    localOpenDataSourceCommand.setStateHolder(paramStateHolder);
    Table localTable = new Table();
    localTable.setOwner(paramString.toUpperCase(Locale.getDefault()));
    localOpenDataSourceCommand.setTable(localTable);
    return localOpenDataSourceCommand;
  }

  /**
   * Builds a BatchCommand for a new table: the owner is the upper-cased connSectorId on a fresh
   * Table, while the name, column types and fields are written straight into public fields.
   */
  public static BatchCommand createTable(StateHolder paramStateHolder, String connSectorId, String tableName, FieldType[] fieldTypes, DbField[] fields){
    BatchCommand localCreateTableCommand = new BatchCommand();
    localCreateTableCommand.setStateHolder(paramStateHolder); 
    Table localTable = new Table();
    // toUpperCase() with no argument also uses the default locale, matching createConverterHolder.
    localTable.setOwner(connSectorId.toUpperCase());
    localCreateTableCommand.setTable(localTable);
    localCreateTableCommand.tableName = tableName;
    // The arrays are stored by reference, so changes the caller makes afterwards are seen by the
    // command.
    localCreateTableCommand.columnTypes = fieldTypes;
    localCreateTableCommand.columns = fields;
    return localCreateTableCommand;
  }
}
