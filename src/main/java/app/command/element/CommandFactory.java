/*
 * Static factory methods for the command types: every method constructs a new command or action,
 * copies its parameters onto it and returns it, keeping no state between calls. A few derive
 * values on the way: createTextual turns an empty string into a space, createNavigate shifts the
 * field id by one, and createNumbered and createUserSortFromTask parse numbers from an
 * ArgumentList with a fallback when parsing throws. createNamed and createDataCommand return
 * app.command2 actions typed only as CommandMarker.
 */
package app.command.element;

import app.command.CommandMarker;
import app.command2.OwnerTaskAction;
import app.command2.RunTaskAction;
import app.command3.ClassKey;
import app.common.FieldType;
import app.common.FileType;
import app.common.StartMode;
import app.data.view.DecimalNumber;
import app.data.view.Field;
import app.dataview.OperationCode;
import app.db.schema.DbField;
import app.engine.sort.SortEntry;
import app.field.FieldDefinition;
import app.gui.subform.Task;
import app.gui.subform.Task.LocateRange;
import app.links.ArgumentList;

import java.util.ArrayList;
import java.util.Hashtable;

public class CommandFactory {
    /**
     * Builds an ExecOperCommand from an operation index, handler id, step and value; only the
     * value is adjusted before it is stored.
     */
    public static ExecOperCommand createTextual(String name, String handlerId, int operIdx, int step, String value) {
        ExecOperCommand triggerCommand = new ExecOperCommand();
        triggerCommand.setOperIdx(operIdx);
        triggerCommand.setName(name);
        triggerCommand.setHandlerId(handlerId);
        triggerCommand.setStep(step);

        // A non-null empty value is replaced by a single space, so "" is sent as " "; null and
        // non-empty strings pass through unchanged.
        if (value != null && value.length() == 0) {
            triggerCommand.setValue(" ");
        } else {
            triggerCommand.setValue(value);
        }

        return triggerCommand;
    }

    /**
     * Passes the code to the EventCommand constructor and sets only the name.
     */
    public static EventCommand createCoded(String name, int code) {
        EventCommand eventCommand = new EventCommand(code);
        eventCommand.setName(name);
        return eventCommand;
    }

    /**
     * Creates an InputParamCommand holding the given input parameter and nothing else.
     */
    public static InputParamCommand createSimple(String inputParam) {
        InputParamCommand simpleCommand = new InputParamCommand();
        simpleCommand.setInputParam(inputParam);
        return simpleCommand;
    }

    /**
     * Builds an EvaluateCommand for one expression of the given task; name, index, type and the
     * source Task are always set.
     */
    public static EvaluateCommand createParam(String taskID,
                                              FieldType expType,
                                              int expIndex,
                                              int expSuffix,
                                              Task source) {
        EvaluateCommand evaluateCommand = new EvaluateCommand();
        evaluateCommand.setName(taskID);
        evaluateCommand.setExpIdx(expIndex);
        evaluateCommand.setExpType(expType);
        evaluateCommand.setMprgSource(source);

        // The suffix is stored only when positive, so 0 or a negative value leaves setExpSuffix
        // uncalled.
        if (expSuffix > 0) {
            evaluateCommand.setExpSuffix(expSuffix);
        }

        return evaluateCommand;
    }

    /**
     * Builds an ExecMenuCommand whose XML later carries the translated task id plus mnuuid and
     * mnucomp from these two numbers.
     */
    public static ExecMenuCommand createExecMenu(String taskId, int menuuid, int mnucomp) {
        ExecMenuCommand menu = new ExecMenuCommand();
        menu.setMenuUuid(menuuid);
        menu.setMenuComponent(mnucomp);
        menu.setName(taskId);
        return menu;
    }

    /**
     * Builds a VerifyCacheCommand that holds the given table of cache entries and the forced flag.
     */
    public static VerifyCacheCommand createHashtable(Hashtable<String, String> hashtable, boolean forced) {
        VerifyCacheCommand hashtableCommand = new VerifyCacheCommand();
        hashtableCommand.setCache(hashtable);
        hashtableCommand.setForced(forced);
        return hashtableCommand;
    }

    /**
     * Builds a TransCommand: xmlValue goes to setOper, shouldPreprocess to setReversible and
     * charValue to setLevel.
     */
    public static TransCommand createCharCommand(char xmlValue, String taskId, boolean shouldPreprocess, char charValue) {
        TransCommand charCommand = new TransCommand();
        charCommand.setName(taskId);
        charCommand.setOper(xmlValue);
        charCommand.setReversible(shouldPreprocess);
        charCommand.setLevel(charValue);
        return charCommand;
    }

    /**
     * justFocus becomes the exitByMenu flag and closeSubformOnly the object flag; ExitCommand
     * writes exitByMenu="1" and closeSubformOnly="1" only for flags that are true.
     */
    public static ExitCommand createExit(String taskId, boolean justFocus, boolean closeSubformOnly) {
        ExitCommand exitCommand = new ExitCommand();
        exitCommand.setName(taskId);
        exitCommand.setExitByMenu(justFocus);
        exitCommand.setObject(closeSubformOnly);
        return exitCommand;
    }

    /**
     * The field id is stored as the recompute id, which RecomputeCommand writes as the fieldid
     * attribute.
     */
    public static RecomputeCommand createRecompute(String taskId, int fieldId, boolean ignoreSubformRecompute) {
        RecomputeCommand recomputeCommand = new RecomputeCommand();
        recomputeCommand.setName(taskId);
        recomputeCommand.setRecomputeId(fieldId);
        recomputeCommand.setIgnoreSubformRecompute(ignoreSubformRecompute);
        return recomputeCommand;
    }

    /**
     * The flag ends up as closeSubformOnly="1" in ReversibleCommand's XML when it is true.
     */
    public static ReversibleCommand createReversible(String taskId, boolean reversible) {
        ReversibleCommand reversibleCommand = new ReversibleCommand();
        reversibleCommand.setName(taskId);
        reversibleCommand.setReversible(reversible);
        return reversibleCommand;
    }

    /**
     * Builds an ObjectCommand with the close-subform flag as its object and the count as its
     * sequence.
     */
    public static ObjectCommand createCounted(String taskId, boolean closeSubformOnly, int count) {
        ObjectCommand objectCommand = new ObjectCommand();
        objectCommand.setName(taskId);
        objectCommand.setObject(closeSubformOnly);
        objectCommand.setSequence(count);
        return objectCommand;
    }

    /**
     * Builds a LimitCommand whose event id comes from the first entry of gidList read as a number.
     */
    public static LimitCommand createNumbered(String taskId, int count, ArgumentList gidList) {
        LimitCommand limitCommand = new LimitCommand();
        limitCommand.setName(taskId);
        limitCommand.setSequence(count);

        // With a null or empty list setEventId is never called; any exception while reading or
        // converting the first value sets the event id to 0.
        if (gidList != null && gidList.getCount() != 0) {
            try {
                limitCommand.setEventId(new DecimalNumber(gidList.getValueAt(0, FieldType.NUMERIC, 0)).intValue());
            } catch (Exception e) {
                limitCommand.setEventId(0);
            }
        }

        return limitCommand;
    }

    /**
     * Builds a SearchCommand: sequence becomes the event id, searchValue the search string and
     * resetMarks the reset flag.
     */
    public static SearchCommand createMarked(String taskId,
                                             int sequence,
                                             String searchValue,
                                             boolean resetMarks,
                                             int searchType) {
        SearchCommand searchCommand = new SearchCommand();
        searchCommand.setName(taskId);
        searchCommand.setEventId(sequence);
        searchCommand.setSearchStr(searchValue);
        searchCommand.setResetSearch(resetMarks);
        return searchCommand;
    }

    /**
     * Builds a NavigateCommand, which later writes these values as the fieldid, ditidx and
     * direction attributes.
     */
    public static NavigateCommand createNavigate(String taskId,
                                                 int direction,
                                                 int ditIdx,
                                                 int fieldId,
                                                 int sequence) {
        NavigateCommand navigateCommand = new NavigateCommand();
        navigateCommand.setName(taskId);
        navigateCommand.setDitIdx(ditIdx);
        // The field id is shifted by one before it is stored, so a caller passing 0 yields
        // fieldid="1" in the XML.
        navigateCommand.setFieldId(fieldId + 1);
        navigateCommand.setSequence(sequence);
        navigateCommand.setDirection(direction);
        return navigateCommand;
    }

    /**
     * Builds a SubformCommand for the given stack with its start mode fixed to USE_TASK_LOCATE;
     * locate sets the enabled flag.
     */
    public static SubformCommand createUseTaskLocate(String taskId,
                                                  String stack,
                                                  boolean locate) {
        SubformCommand useTaskLocateCommand = new SubformCommand();
        useTaskLocateCommand.setName(taskId);
        useTaskLocateCommand.setSubformTask(stack);
        useTaskLocateCommand.setEnabled(locate);
        useTaskLocateCommand.setLocation(StartMode.USE_TASK_LOCATE);
        return useTaskLocateCommand;
    }

    /**
     * Builds an ExpandCommand: alias, index and mode are stored as tree path, tree values and tree
     * null markers.
     */
    public static ExpandCommand createExpand(String taskId,
                                             String alias,
                                             String index,
                                             String mode) {
        ExpandCommand expandCommand = new ExpandCommand();
        expandCommand.setName(taskId);
        expandCommand.setTreePath(alias);
        expandCommand.setTreeValues(index);
        expandCommand.setTreeIsNulls(mode);
        return expandCommand;
    }

    /**
     * Builds an ErrorCommand carrying the task id and the message.
     */
    public static ErrorCommand createError(String taskId, String errorMessage) {
        ErrorCommand errorCommand = new ErrorCommand();
        errorCommand.setName(taskId);
        errorCommand.setErrorMessage(errorMessage);
        return errorCommand;
    }

    /**
     * Builds a GenerateCommand: did is the generation, tids the task variable list, parentId the
     * event id and fieldNames the selected field indexes.
     */
    public static GenerateCommand createUnit(String taskId,
                                             String did,
                                             String tids,
                                             FileType format,
                                             int parentId,
                                             String fieldNames) {
        GenerateCommand generateCommand = new GenerateCommand();
        generateCommand.setName(taskId);
        generateCommand.setGeneration(did);
        generateCommand.setTaskVarList(tids);
        generateCommand.setOutputType(format);
        generateCommand.setEventId(parentId);
        generateCommand.setSelectedFieldIndexes(fieldNames);
        return generateCommand;
    }

    /**
     * Copies all eight arguments onto a new AssignTaskCommand, one setter each.
     */
    public static AssignTaskCommand createPageCommand(String name,
                                                      String taskVarList,
                                                      int eventId,
                                                      String destDataSourceName,
                                                      String destColumnList,
                                                      String sourceDataView,
                                                      ArrayList<Field> destFields,
                                                      ArrayList<DbField> sourceFields) {
        AssignTaskCommand assignTaskCommand = new AssignTaskCommand();
        assignTaskCommand.setName(name);
        assignTaskCommand.setTaskVarList(taskVarList);
        assignTaskCommand.setEventId(eventId);
        assignTaskCommand.setDestDataSourceName(destDataSourceName);
        assignTaskCommand.setDestColumnList(destColumnList);
        assignTaskCommand.setSourceDataView(sourceDataView);
        assignTaskCommand.setDestFields(destFields);
        assignTaskCommand.setSourceFields(sourceFields);
        return assignTaskCommand;
    }

    /**
     * Creates a dataview-to-datasource command.
     */
    public static DataviewRefCommand createDataviewToDatasource(String taskId,
                                                                int isInFactorMode,
                                                                String op,
                                                                int fieldIndex,
                                                                String destName,
                                                                String value) {
        // The operation code is fixed at construction; isInFactorMode is stored as the count, op
        // as the key, fieldIndex as the index and destName as the text.
        DataviewRefCommand dataviewRefCommand = new DataviewRefCommand(OperationCode.DATAVIEW_TO_DATASOURCE);
        dataviewRefCommand.setName(taskId);
        dataviewRefCommand.setCount(isInFactorMode);
        dataviewRefCommand.setKey(op);
        dataviewRefCommand.setIndex(fieldIndex);
        dataviewRefCommand.setText(destName);
        dataviewRefCommand.setValue(value);
        return dataviewRefCommand;
    }

    /**
     * Builds a UserSortCommand from task arguments, starting with CURRENT_LOCATION as location,
     * taskIsCurrentOnEntry as sequence and handlerId as sort id.
     */
    public static UserSortCommand createUserSortFromTask(String taskId, int usid, int handlerId, ArgumentList argList, int taskIsCurrentOnEntry) {
        UserSortCommand userSortCommand = new UserSortCommand(usid);
        userSortCommand.setName(taskId);
        userSortCommand.setLocation(StartMode.CURRENT_LOCATION);
        userSortCommand.setSequence(taskIsCurrentOnEntry);
        userSortCommand.setSortId(handlerId);

        // Arguments are read only when usid is anything other than 293 and the list is non-empty;
        // otherwise the defaults above stay.
        if (usid != 293 &&
            argList != null &&
            argList.getCount() != 0) {
            try {
                // The first argument plus one selects the StartMode code, e.g. a value of 2 asks
                // StartMode.fromCode for code 3; any RuntimeException falls back to
                // CURRENT_LOCATION.
                userSortCommand.setLocation(StartMode.fromCode(1 + (new DecimalNumber(argList.getValueAt(0, FieldType.NUMERIC, 0))).intValue()));
            } catch (RuntimeException rt) {
                userSortCommand.setLocation(StartMode.CURRENT_LOCATION);
            }

            // A second argument, when present, sets keepUserSort only if its boolean text equals
            // "1"; a RuntimeException while reading it clears the flag.
            if (argList.getCount() > 1) {
                try {
                    userSortCommand.setKeepUserSort(argList.getValueAt(1, FieldType.BOOLEAN, 0).equals("1"));
                } catch (RuntimeException rt) {
                    userSortCommand.setKeepUserSort(false);
                }
            }
        }

        return userSortCommand;
    }

    /**
     * Unlike createUserSortFromTask this sets useLocation, so UserSortCommand omits realRefresh;
     * sortInd becomes the sequence and location the sort id.
     */
    public static UserSortCommand createUserSort(String taskId, int usid, int sortInd, int location) {
        UserSortCommand userSortCommand = new UserSortCommand(usid);
        userSortCommand.setName(taskId);
        userSortCommand.setLocation(StartMode.CURRENT_LOCATION);
        userSortCommand.setUseLocation(true);
        userSortCommand.setSequence(sortInd);
        userSortCommand.setSortId(location);
        return userSortCommand;
    }

    /**
     * Builds a SqlExecuteCommand: params goes to setParams and dbParams to setParamTypes, next to
     * the SQL text and its name.
     */
    public static SqlExecuteCommand createSqlExecute(String sql,
                                                     String name,
                                                     FieldType[] params,
                                                     DbField[] dbParams) {
        SqlExecuteCommand sqlExecuteCommand = new SqlExecuteCommand();
        sqlExecuteCommand.setSql(sql);
        sqlExecuteCommand.setSqlName(name);
        sqlExecuteCommand.setParams(params);
        sqlExecuteCommand.setParamTypes(dbParams);
        return sqlExecuteCommand;
    }

    /**
     * Builds a DbDeleteCommand with sqlRefId as its id and did as its table.
     */
    public static DbDeleteCommand createDbDelete(int sqlRefId, String did) {
        DbDeleteCommand dbDeleteCommand = new DbDeleteCommand();
        dbDeleteCommand.setId(sqlRefId);
        dbDeleteCommand.setTable(did);
        return dbDeleteCommand;
    }

    /**
     * Same result as createAddUserLocate: a locate command named after the column, holding the
     * given range.
     */
    public static AddUserLocateCommand createAddUserLocateNamed(String columnName, LocateRange range) {
        AddUserLocateCommand addUserLocateCommand = new AddUserLocateCommand();
        addUserLocateCommand.setName(columnName);
        addUserLocateCommand.setRange(range);
        return addUserLocateCommand;
    }

    /**
     * Builds an AddUserSortCommand named after the column and holding the sort entry.
     */
    public static AddUserSortCommand createAddUserSort(String columnName, SortEntry sort) {
        AddUserSortCommand addUserSortCommand = new AddUserSortCommand();
        addUserSortCommand.setName(columnName);
        addUserSortCommand.setSort(sort);
        return addUserSortCommand;
    }

    /**
     * Returns a new GlobalParamsCommand with no values set here.
     */
    public static GlobalParamsCommand createBlank() {
        return new GlobalParamsCommand();
    }

    /**
     * Builds a plain DataviewCommand whose operation is the given code.
     */
    public static DataviewCommand createWithCode(String name, OperationCode operationCode) {
        DataviewCommand dataviewCommand = new DataviewCommand();
        dataviewCommand.setSource(operationCode);
        dataviewCommand.setName(name);
        return dataviewCommand;
    }

    /**
     * Builds a FetchDataviewCommand: firstRecord is stored as its name and the listener is passed
     * to setFetchMode.
     */
    public static FetchDataviewCommand createWithCallback(String firstRecord, ResultListener listener) {
        FetchDataviewCommand fetchDataviewCommand = new FetchDataviewCommand();
        fetchDataviewCommand.setName(firstRecord);
        fetchDataviewCommand.setFetchMode(listener);
        return fetchDataviewCommand;
    }

    /**
     * Builds a CurrentLocationCommand with location CURRENT_LOCATION; eventId becomes the id
     * written as the object attribute.
     */
    public static CurrentLocationCommand createCurrentLocation(String taskId, int eventId, int sequence) {
        CurrentLocationCommand currentLocationCommand = new CurrentLocationCommand();
        currentLocationCommand.setName(taskId);
        currentLocationCommand.setId(eventId);
        currentLocationCommand.setLocation(StartMode.CURRENT_LOCATION);
        currentLocationCommand.setSequence(sequence);
        return currentLocationCommand;
    }

    /**
     * Builds a RecomputeUnitCommand for the given unit key with levelToRecompute as its recompute
     * id.
     */
    public static RecomputeUnitCommand createRecomputeUnit(String taskId, ClassKey unitClassKey, int levelToRecompute) {
        RecomputeUnitCommand cmd = new RecomputeUnitCommand();
        cmd.setName(taskId);
        cmd.setUnit(unitClassKey);
        cmd.setRecomputeId(levelToRecompute);
        return cmd;
    }

    /**
     * Builds a SetTransactionStateCommand named did, with isStartingMode as the transaction state
     * flag.
     */
    public static SetTransactionStateCommand createSetTransactionState(String did, boolean isStartingMode) {
        SetTransactionStateCommand setTransactionStateCommand = new SetTransactionStateCommand();
        setTransactionStateCommand.setName(did);
        setTransactionStateCommand.setTransactionState(isStartingMode);
        return setTransactionStateCommand;
    }

    /**
     * Builds a RowCommand; the row is later written as the ditidx attribute.
     */
    public static RowCommand createRow(String connection, int row) {
        RowCommand rowCommand = new RowCommand();
        rowCommand.setName(connection);
        rowCommand.setRow(row);
        return rowCommand;
    }

    /**
     * Builds a RollbackCommand and replaces its default type NONE with link.
     */
    public static RollbackCommand createRollback(String taskId, RollbackCommand.RollbackType link) {
        RollbackCommand rollbackCommand = new RollbackCommand();
        rollbackCommand.setName(taskId);
        rollbackCommand.setType(link);
        return rollbackCommand;
    }

    /**
     * Returns a new UnloadCommand with no values set.
     */
    public static UnloadCommand createEmptyCommand() {
        return new UnloadCommand();
    }

    /**
     * The connection id is passed through the DbDisconnectCommand constructor.
     */
    public static DbDisconnectCommand createDbDisconnect(String did) {
        return new DbDisconnectCommand(did);
    }

    /**
     * Builds a CachedFileCommand whose file path becomes the filepath attribute of its query.
     */
    public static CachedFileCommand createCachedFile(String cacheFile) {
        CachedFileCommand cachedFileCommand = new CachedFileCommand();
        cachedFileCommand.setFilePath(cacheFile);
        return cachedFileCommand;
    }

    /**
     * Builds an AddUserRangeCommand for the task, holding the given range.
     */
    public static AddUserRangeCommand createAddUserRange(String taskId, LocateRange range) {
        AddUserRangeCommand commandRange = new AddUserRangeCommand();
        commandRange.setName(taskId);
        commandRange.setRange(range);
        return commandRange;
    }

    /**
     * Same as createAddUserRange, but the command's source is ADD_USER_LOCATE.
     */
    public static AddUserLocateCommand createAddUserLocate(String taskId, LocateRange range) {
        AddUserLocateCommand locateCommand = new AddUserLocateCommand();
        locateCommand.setName(taskId);
        locateCommand.setRange(range);
        return locateCommand;
    }

    /**
     * Wraps the given string in an OwnerTaskAction and returns it as a CommandMarker.
     */
    public static CommandMarker createNamed(String winws) {
        return new OwnerTaskAction(winws);
    }

    /**
     * Returns a new AbortNonOfflineTasksCommand, which takes no settings.
     */
    public static AbortNonOfflineTasksCommand createAbortNonOffline() {
        return new AbortNonOfflineTasksCommand();
    }

    /**
     * Builds a RunTaskAction from the arguments, with an empty string before id and "0" after
     * className.
     */
    public static CommandMarker createDataCommand(String id,
                                                  ArgumentList argList,
                                                  FieldDefinition localFieldPointer,
                                                  boolean isRemoteEvent,
                                                  String modalType,
                                                  String objectName,
                                                  int line,
                                                  String className) {
        return new RunTaskAction("",
                            id,
                            argList,
                            localFieldPointer,
                            isRemoteEvent,
                            modalType,
                            objectName,
                            line,
                            className,
                            "0");
    }
}
