/*
 * Maps message names to default English texts in two parts: public static String fields that each
 * hold one message name, and the messages array of MessageEntry pairs that gives each listed name
 * its text. Every field's value appears as a key in messages, but messages also holds many keys
 * with no field here. Both parts are filled by static initializers when the class loads, so they
 * are ready before any code reads them. No map or lookup method is built here, so a text is
 * reached by comparing a name with MessageEntry.key. The fields and the entries spell the names as
 * separate literals, so renaming a message means changing both.
 */
package app.common;

/**
 * Holds only static data and declares no methods, so every member is reached through the class
 * name and nothing here needs an instance.
 */
public class MessageCatalog
{
  /**
   * Each field holds a message name in upper case with underscores, and the field name is that
   * name in camel case, so FMERROR_STR_DB_PROT becomes fmerrorStrDbProt. The fields are static but
   * not final, so they are not compile-time constants. They cannot be switch case labels, they are
   * read at run time rather than inlined, and any code can reassign one, after which it no longer
   * equals its entry's key in messages.
   */
  public static String fmerrorStrDbProt = "FMERROR_STR_DB_PROT";
  public static String browserOptInfoServerStr = "BROWSER_OPT_INFO_SERVER_STR";
  /**
   * Like most FMERROR texts in messages, the default text for this key ends in "data source:" with
   * no trailing space, so anything put after it, such as a source name, needs its own separator.
   */
  public static String fmerrorStrInvalidOwnr = "FMERROR_STR_INVALID_OWNR";
  /**
   * strErrPicJ, strErrPicS and strErrPicT name three separate rejections: J forbids single byte
   * characters, S forbids double byte characters, and T forbids a mix of the two.
   */
  public static String strErrPicJ = "STR_ERR_PIC_J";
  public static String fmerrorStrClrOwnrFail = "FMERROR_STR_CLR_OWNR_FAIL";
  public static String strErrPicS = "STR_ERR_PIC_S";
  public static String fmerrorStrNoDatabase = "FMERROR_STR_NO_DATABASE";
  public static String strErrPicT = "STR_ERR_PIC_T";
  public static String fmerrorStrDbmsAlterFail = "FMERROR_STR_DBMS_ALTER_FAIL";
  public static String taskruleStrApplication = "TASKRULE_STR_APPLICATION";
  public static String fmerrorStrExtuseMuluCnflct = "FMERROR_STR_EXTUSE_MULU_CNFLCT";
  public static String ditdefStrErrWindowType = "DITDEF_STR_ERR_WINDOW_TYPE";
  public static String fmerrorStrDbGwVersionCnflct = "FMERROR_STR_DB_GW_VERSION_CNFLCT";
  public static String rcStrF7UnexpectedErr = "RC_STR_F7_UNEXPECTED_ERR";
  public static String fmerrorStrDbCanotRemove = "FMERROR_STR_DB_CANOT_REMOVE";
  /**
   * The four STR_RC_RECENT_ACTIVITY keys give pieces rather than sentences: a header ending in a
   * colon, the label At, and the units KB. and ms. Each piece carries its own period and has no
   * leading or trailing space.
   */
  public static String strRcRecentActivityTooltipHdr = "STR_RC_RECENT_ACTIVITY_TOOLTIP_HDR";
  public static String fmerrorStrDbCanotRename = "FMERROR_STR_DB_CANOT_RENAME";
  public static String strRcRecentActivityTimeLbl = "STR_RC_RECENT_ACTIVITY_TIME_LBL";
  public static String fmerrorStrDbBadSqlCmd = "FMERROR_STR_DB_BAD_SQL_CMD";
  /**
   * The text is the unit alone with no number in it, so whoever joins it to an amount supplies the
   * space; 12 and KB. joined with a space read "12 KB.".
   */
  public static String strRcRecentActivityDataUnit = "STR_RC_RECENT_ACTIVITY_DATA_UNIT";
  public static String fmerrorStrRecLockedNobuf = "FMERROR_STR_REC_LOCKED_NOBUF";
  public static String strRcRecentActivityTimeUnit = "STR_RC_RECENT_ACTIVITY_TIME_UNIT";
  public static String fmerrorStrReopen = "FMERROR_STR_REOPEN";
  /**
   * Its text ends with a colon and one space, "Inaccessible URL: ", so a URL appended directly
   * reads correctly, unlike the data source texts that stop at the colon.
   */
  public static String strErrInaccessibleUrl = "STR_ERR_INACCESSIBLE_URL";
  public static String fmerrorStrRecLockedNow = "FMERROR_STR_REC_LOCKED_NOW";
  /**
   * Two keys cover a closed session: this one for a close by the server, and
   * strErrSessionClosedInactivity for a close after an inactivity timeout. Their texts differ only
   * in the reason given.
   */
  public static String strErrSessionClosed = "STR_ERR_SESSION_CLOSED";
  public static String fmerrorStrDbmsSortFail = "FMERROR_STR_DBMS_SORT_FAIL";
  public static String strErrSessionClosedInactivity = "STR_ERR_SESSION_CLOSED_INACTIVITY";
  public static String fmerrorStrBadLogin = "FMERROR_STR_BAD_LOGIN";
  /**
   * Its text is the bare word minutes, a unit with no number. messages also has STR_HOURS with the
   * word hours, which has no field in this class.
   */
  public static String strMinutes = "STR_MINUTES";
  public static String fmerrorStrErrExecSql = "FMERROR_STR_ERR_EXEC_SQL";
  public static String strErrAuthorizationFailure = "STR_ERR_AUTHORIZATION_FAILURE";
  public static String fmerrorStrErrUpdateFail = "FMERROR_STR_ERR_UPDATE_FAIL";
  public static String dnErrMdiFrameIsnotOpened = "DN_ERR_MDI_FRAME_ISNOT_OPENED";
  public static String fmerrorStrErrInsertFail = "FMERROR_STR_ERR_INSERT_FAIL";
  public static String chkErrOfflineNotSupportFrameInterface = "CHK_ERR_OFFLINE_NOT_SUPPORT_FRAME_INTERFACE";
  public static String fmerrorStrErrDeleteFail = "FMERROR_STR_ERR_DELETE_FAIL";
  /**
   * The text has one %d placeholder, so formatting it takes exactly one integer. With
   * String.format and code 42 it reads "An error occurred (42). Please contact your system
   * administrator."
   */
  public static String strGenericErrorMessage = "STR_GENERIC_ERROR_MESSAGE";
  public static String fmerrorStrFilNotExist = "FMERROR_STR_FIL_NOT_EXIST";
  /**
   * Unlike most FMERROR texts, this one is a full sentence with no trailing colon, so nothing is
   * meant to be appended to it.
   */
  public static String fmerrorStrTransOpenFailed = "FMERROR_STR_TRANS_OPEN_FAILED";
  public static String fmerrorStrCacheTooBig = "FMERROR_STR_CACHE_TOO_BIG";
  public static String rcErrorIncompatibleDatasources = "RC_ERROR_INCOMPATIBLE_DATASOURCES";
  public static String fmerrorStrNoRowsAffected = "FMERROR_STR_NO_ROWS_AFFECTED";
  public static String rcErrorInvalidSources = "RC_ERROR_INVALID_SOURCES";
  public static String fmerrorStrTargetFileExist = "FMERROR_STR_TARGET_FILE_EXIST";
  public static String rcErrorOfflineNextExecutionInvalidSources = "RC_ERROR_OFFLINE_NEXT_EXECUTION_INVALID_SOURCES";
  public static String fmerrorStrFileIsView = "FMERROR_STR_FILE_IS_VIEW";
  public static String strClientDbDelOperationFailed = "STR_CLIENT_DB_DEL_OPERATION_FAILED";
  public static String fmerrorStrDbCanotCopy = "FMERROR_STR_DB_CANOT_COPY";
  public static String strDataviewToDatasourceOperationFailed = "STR_DATAVIEW_TO_DATASOURCE_OPERATION_FAILED";
  public static String fmerrorStrUnusableFile = "FMERROR_STR_UNUSABLE_FILE";
  /**
   * The two disconnect keys split one failure by cause: this one when the data source is still
   * open, and strClientDbDisconnectDatasourceNotExist when the database does not exist.
   */
  public static String strClientDbDisconnectDatasourceOpen = "STR_CLIENT_DB_DISCONNECT_DATASOURCE_OPEN";
  /**
   * strErrNum, strErrDate and strErrTime hold keys whose texts are the short phrases Invalid
   * number, Invalid date and Invalid time, one for each kind of input value.
   */
  public static String strErrNum = "STR_ERR_NUM";
  /** A character the control's picture does not accept at its position. */
  public static String strInvalidValue = "STR_ERR_INVALID_VALUE";
  public static String fmerrorStrDbBadQuery = "FMERROR_STR_DB_BAD_QUERY";
  public static String strClientDbDisconnectDatasourceNotExist = "STR_CLIENT_DB_DISCONNECT_DATASOURCE_NOT_EXIST";
  public static String strErrDate = "STR_ERR_DATE";
  public static String fmerrorStrNoHdls = "FMERROR_STR_NO_HDLS";
  public static String fmerrorStrInvalidPassword = "FMERROR_STR_INVALID_PASSWORD";
  public static String strErrTime = "STR_ERR_TIME";
  public static String fmerrorStrMaxConnsReached = "FMERROR_STR_MAX_CONNS_REACHED";
  public static String strMobileTabControlCannotBeUsed = "STR_MOBILE_TAB_CONTROL_CANNOT_BE_USED";
  /**
   * The text for this key packs the twelve month names, January first, into ten-character slots
   * padded with spaces, and the last name has no padding. Month index i starts at offset 10*i, so
   * March at index 2 fills offsets 20 to 29 and reads March once trailing spaces are dropped. The
   * whole text is 11*10+8 = 118 characters long.
   */
  public static String monthsPtr = "MONTHS_PTR";
  public static String fmerrorStrConstraintFail = "FMERROR_STR_CONSTRAINT_FAIL";
  public static String strMobileControlsCannotBeOutsideTab = "STR_MOBILE_CONTROLS_CANNOT_BE_OUTSIDE_TAB";
  /**
   * The same ten-character slot layout holds the seven day names, Sunday first, with the last
   * unpadded. Day index d starts at offset 10*d, so Wednesday at index 3 spans offsets 30 to 39
   * with one pad space, and the text is 6*10+8 = 68 characters long.
   */
  public static String daysPtr = "DAYS_PTR";
  public static String fmerrorStrTriggerFail = "FMERROR_STR_TRIGGER_FAIL";
  public static String strMobileTabControlLayer0 = "STR_MOBILE_TAB_CONTROL_LAYER_0";
  /**
   * Its text stops at the colon with no trailing space, so the range values put after it need
   * their own leading space.
   */
  public static String strRngTxt = "STR_RNG_TXT";
  public static String fmerrorStrModifyWithinTrans = "FMERROR_STR_MODIFY_WITHIN_TRANS";
  /**
   * The text describes a length check: the number of characters in an argument type string must
   * equal the total argument count, so three arguments need a three-character type string.
   */
  public static String rcErrorArgTypeStringNumberMismatch = "RC_ERROR_ARG_TYPE_STRING_NUMBER_MISMATCH";
  /**
   * The text holds two %d placeholders, so formatting it takes two integers in order; with
   * String.format, 5 and 2 give "Numeric format is limited to 5.2 digits".
   */
  public static String edtErrStr1 = "EDT_ERR_STR_1";
  /**
   * The default text is one comma-separated list of twelve labels, from &Modify to By &Exp, with a
   * trailing space after the last. Each label has an ampersand before one letter, as the &OK and
   * &Cancel button texts do. Splitting on commas keeps the ampersands and leaves the trailing
   * space on the last label.
   */
  public static String exptabTskModeRt = "EXPTAB_TSK_MODE_RT";
  public static String rcErrorIllegalArgAttrType = "RC_ERROR_ILLEGAL_ARG_ATTR_TYPE";
  /**
   * The text ends in "Process ID " with a trailing space, so a process number appended directly,
   * such as 4120, reads "Process ID 4120".
   */
  public static String strErrPipeConnection = "STR_ERR_PIPE_CONNECTION";
  /**
   * The text reports two facts at once: the record was not found, and the position moved back to
   * the beginning.
   */
  public static String locateStrErrEof = "LOCATE_STR_ERR_EOF";
  public static String rcErrorIllegalReturnValAttrType = "RC_ERROR_ILLEGAL_RETURN_VAL_ATTR_TYPE";
  public static String fmerrorStrBadName = "FMERROR_STR_BAD_NAME";
  public static String rtStrNoRecsInRng = "RT_STR_NO_RECS_IN_RNG";
  public static String fmerrorStrBadDamaged = "FMERROR_STR_BAD_DAMAGED";
  public static String rtStrFldMustUpdated = "RT_STR_FLD_MUST_UPDATED";
  public static String fmerrorStrBadBadcreate = "FMERROR_STR_BAD_BADCREATE";
  public static String rtStrCrsrCantPark = "RT_STR_CRSR_CANT_PARK";
  public static String fmerrorStrFileLocked = "FMERROR_STR_FILE_LOCKED";
  public static String rtStrModeNotallowed = "RT_STR_MODE_NOTALLOWED";
  public static String fmerrorStrUnlocked = "FMERROR_STR_UNLOCKED";
  public static String rtStrNonModifiable = "RT_STR_NON_MODIFIABLE";
  public static String fmerrorStrBadDbInitFailed = "FMERROR_STR_BAD_DB_INIT_FAILED";
  /**
   * Its text begins with "Warning - ", as the DBMS alter and sort failure texts do, which sets it
   * apart from the plain error texts.
   */
  public static String rtStrUpdateInQuery = "RT_STR_UPDATE_IN_QUERY";
  public static String fmerrorStrBadLockOpen = "FMERROR_STR_BAD_LOCK_OPEN";
  public static String rtStrNoCreateOnTree = "RT_STR_NO_CREATE_ON_TREE";
  public static String fmerrorStrBadBadopen = "FMERROR_STR_BAD_BADOPEN";
  public static String cstioStrErr2 = "CSTIO_STR_ERR2";
  public static String fmerrorStrBadBaddef = "FMERROR_STR_BAD_BADDEF";
  public static String confirmStrDelete = "CONFIRM_STR_DELETE";
  public static String fmerrorStrDupKey = "FMERROR_STR_DUP_KEY";
  public static String confirmStrCancel = "CONFIRM_STR_CANCEL";
  public static String fmerrorStrReadonly = "FMERROR_STR_READONLY";
  /**
   * confirmStrDelete and confirmStrCancel name the prompt texts, and this key names the title
   * Confirmation; warningStrWindowTitle and brktabStrError give the titles Warning and Error.
   */
  public static String confirmStrWindowTitle = "CONFIRM_STR_WINDOW_TITLE";
  public static String fmerrorStrBadBadclose = "FMERROR_STR_BAD_BADCLOSE";
  public static String warningStrWindowTitle = "WARNING_STR_WINDOW_TITLE";
  /**
   * Three REC_LOCKED keys split the locked-row case: waiting for the row (this one), waiting to
   * fetch it (fmerrorStrRecLockedNobuf), and reporting it locked now (fmerrorStrRecLockedNow).
   */
  public static String fmerrorStrRecLocked = "FMERROR_STR_REC_LOCKED";
  public static String brktabStrError = "BRKTAB_STR_ERROR";
  public static String fmerrorStrTransOpen = "FMERROR_STR_TRANS_OPEN";
  /**
   * messages also has web server and proxy server variants of this key with their own texts, but
   * only this application variant has a field here.
   */
  public static String usrinpStrBadpassw = "USRINP_STR_BADPASSW";
  public static String fmerrorStrCommit = "FMERROR_STR_COMMIT";
  public static String crfStrConfUpd = "CRF_STR_CONF_UPD";
  public static String fmerrorStrRsrcLocked = "FMERROR_STR_RSRC_LOCKED";
  public static String menuStrErrorEnable = "MENU_STR_ERROR_ENABLE";
  public static String fmerrorStrNodef = "FMERROR_STR_NODEF";
  /**
   * The default text is two titles, Error and Warning, joined by one comma with no space, so
   * splitting on the comma gives exactly two entries.
   */
  public static String brktabStopModeTitle = "BRKTAB_STOP_MODE_TITLE";
  public static String fmerrorStrDeadlock = "FMERROR_STR_DEADLOCK";
  public static String brktabStrErrForm = "BRKTAB_STR_ERR_FORM";

  // default message texts, keyed by message name
  public static MessageEntry[] messages = new MessageEntry[]
  {
    new MessageEntry("STR_ERR_NUM", "Invalid number"),
    new MessageEntry("STR_ERR_DATE", "Invalid date"),
    new MessageEntry("STR_ERR_TIME", "Invalid time"),
    new MessageEntry("STR_ERR_INVALID_VALUE", "Invalid value"),
    new MessageEntry("MONTHS_PTR", "January   February  March     April     May       June      July      August    September October   November  December"),
    new MessageEntry("DAYS_PTR", "Sunday    Monday    Tuesday   Wednesday Thursday  Friday    Saturday"),
    new MessageEntry("STR_ERR_NEGETIVE", "Control value must be non-negative"),
    new MessageEntry("STR_RNG_TXT", "Valid control input range is:"),
    new MessageEntry("EDT_ERR_STR_1", "Numeric format is limited to %d.%d digits"),
    new MessageEntry("STR_ERR_PIPE_CONNECTION", "The connection to the runtime engine was lost. Process ID "),
    new MessageEntry("FMERROR_STR_BAD_NAME", "Invalid data source name:"),
    new MessageEntry("FMERROR_STR_BAD_DAMAGED", "Damaged data source:"),
    new MessageEntry("FMERROR_STR_BAD_BADCREATE", "Create error:"),
    new MessageEntry("FMERROR_STR_FILE_LOCKED", "Unable to lock the data source:"),
    new MessageEntry("FMERROR_STR_BAD_UNEXPECTED", "Unexpected error, data source:"),
    new MessageEntry("FMERROR_STR_BAD_SERVER_NOTFOUND", "Server not found, data source:"),
    new MessageEntry("FMERROR_STR_BAD_SERVER_INIT_FAILED", "Server initialization failed, data source:"),
    new MessageEntry("FMERROR_STR_UNLOCKED", "Releasing failed, data source:"),
    new MessageEntry("FMERROR_STR_BAD_DB_INIT_FAILED", "Database initialization error, data source:"),
    new MessageEntry("FMERROR_STR_BAD_LOCK_OPEN", "Failed to open lock file, data source:"),
    new MessageEntry("FMERROR_STR_BAD_BADOPEN", "Failed to open, data source:"),
    new MessageEntry("FMERROR_STR_BAD_BADDEF", "Definition mismatch, data source:"),
    new MessageEntry("FMERROR_STR_DUP_KEY", "Duplicate index, data source:"),
    new MessageEntry("FMERROR_STR_COMM_LOADED", "Communication Gateway not loaded, data source:"),
    new MessageEntry("FMERROR_STR_COMM_CONNECT", "Failed to connect to server, data source:"),
    new MessageEntry("FMERROR_STR_READONLY", "Cannot modify Read Only, data source:"),
    new MessageEntry("FMERROR_STR_BAD_BADCLOSE", "Failed to close, data source:"),
    new MessageEntry("FMERROR_STR_REC_LOCKED", "Waiting for locked row, data source:"),
    new MessageEntry("FMERROR_STR_TRANS_OPEN", "Failed to open transaction, data source:"),
    new MessageEntry("FMERROR_STR_COMMIT", "Failed to commit transaction"),
    new MessageEntry("FMERROR_STR_ABORT", "Failed to abort transaction"),
    new MessageEntry("FMERROR_STR_RSRC_LOCKED", "Waiting for lock in database:"),
    new MessageEntry("FMERROR_STR_NODEF", "Database definition cannot be loaded, data source:"),
    new MessageEntry("FMERROR_STR_DEADLOCK", "Deadlock error, data source:"),
    new MessageEntry("FMERROR_STR_DB_PROT", "Exceeded database protection limits, data source:"),
    new MessageEntry("FMERROR_STR_OWNR_ALRDY_SET", "Access Key already set, data source:"),
    new MessageEntry("FMERROR_STR_INVALID_OWNR", "Invalid Access Key, data source:"),
    new MessageEntry("FMERROR_STR_CLR_OWNR_FAIL", "Failed to clear Access Key, data source:"),
    new MessageEntry("FMERROR_STR_NO_DATABASE", "Unknown database, data source:"),
    new MessageEntry("FMERROR_STR_DBMS_ALTER_FAIL", "Warning - Database failed to alter, data source:"),
    new MessageEntry("FMERROR_STR_TRANS_LOCK", "Waiting to open transaction"),
    new MessageEntry("FMERROR_STR_EXTUSE_MULU_CNFLCT", "Access External Use Database when MultiUser flag is No, data source:"),
    new MessageEntry("FMERROR_STR_DB_GW_VERSION_CNFLCT", "Database gateway version mismatch, data source:"),
    new MessageEntry("FMERROR_STR_DB_CANOT_REMOVE", "Failed to delete, data source:"),
    new MessageEntry("FMERROR_STR_DB_CANOT_RENAME", "Failed to rename, data source:"),
    new MessageEntry("FMERROR_STR_DB_BAD_SQL_CMD", "Invalid SQL command, database:"),
    new MessageEntry("FMERROR_STR_REC_LOCKED_NOBUF", "Waiting to fetch locked row, data source:"),
    new MessageEntry("FMERROR_STR_REOPEN", "Failed to reopen, data source:"),
    new MessageEntry("FMERROR_STR_REC_LOCKED_NOW", "Row locked in data source:"),
    new MessageEntry("FMERROR_STR_DBMS_SORT_FAIL", "Warning - Database failed to sort, data source:"),
    new MessageEntry("FMERROR_STR_NO_OLD_DATABASE_DBMS", "Warning - Previous DBMS or database unknown, data source:"),
    new MessageEntry("FMERROR_STR_BAD_LOGIN", "Server login failed. Invalid user/password, data source:"),
    new MessageEntry("FMERROR_STR_ERR_EXEC_SQL", "Error in executing SQL command:"),
    new MessageEntry("FMERROR_STR_ERR_UPDATE_FAIL", "Update operation failed, data source:"),
    new MessageEntry("FMERROR_STR_ERR_INSERT_FAIL", "Insert operation failed, data source:"),
    new MessageEntry("FMERROR_STR_ERR_DELETE_FAIL", "Delete operation failed, data source:"),
    new MessageEntry("FMERROR_STR_PRINTER", "Incorrect printer setup"),
    new MessageEntry("FMERROR_STR_FIL_NOT_EXIST", "Data source does not exist:"),
    new MessageEntry("FMERROR_STR_COMM_GWY_COMPTABILITY", "Communication gateways are not compatible:"),
    new MessageEntry("FMERROR_STR_CACHE_TOO_BIG", "Not enough memory - Cache not started, data source:"),
    new MessageEntry("FMERROR_STR_NO_ROWS_AFFECTED", "Operation failed. Record has been changed by another user or process, data source:"),
    new MessageEntry("FMERROR_STR_TARGET_FILE_EXIST", "Target data source exists. Create failed for data source:"),
    new MessageEntry("FMERROR_STR_FILE_IS_VIEW", "Cannot create/drop/copy a view, view:"),
    new MessageEntry("FMERROR_STR_DB_CANOT_COPY", "Failed to copy, data source:"),
    new MessageEntry("FMERROR_STR_HLP_NOT_EXIST", "Failed to open, file:"),
    new MessageEntry("FMERROR_STR_UNUSABLE_FILE" , "Team Development: Data source inaccessible due to maintenance:"),
    new MessageEntry("FMERROR_STR_DB_BAD_QUERY", "Bad Open Query Selection Expression:"),
    new MessageEntry("FMERROR_STR_NO_HDLS", "Reached maximum Magic xpa file handlers. No available handlers left."),
    new MessageEntry("FMERROR_STR_MAX_CONNS_REACHED", "Unable to connect to Server: Maximum connections reached."),
    new MessageEntry("FMERROR_STR_CONSTRAINT_FAIL", "Constraint failure, data source:"),
    new MessageEntry("FMERROR_STR_TRIGGER_FAIL", "Trigger failure, data source:"),
    new MessageEntry("FMERROR_STR_MODIFY_WITHIN_TRANS", "Data source can be modified only from within a transaction, data source:"),
    new MessageEntry("EXPTAB_TSK_MODE_RT",  "&Modify,&Create,&Delete,&Query,As &Parent,&Locate,&Range,&Key,&Sort,&Files,&Options,By &Exp "),
    new MessageEntry("EXPTAB_ERR_CALL_MAIN_PRG_1", "Cannot call Main Program"),
    new MessageEntry("LOCATE_STR_ERR_EOF", "Record not found - positioned at beginning"),
    new MessageEntry("RT_STR_REC_NOTFOUND", "Row not found in data source:"),
    new MessageEntry("RT_STR_PRG_NOTFOUND", "Program not found"),
    new MessageEntry("RT_STR_NO_RECS_IN_RNG", "No records within defined range"),
    new MessageEntry("RT_STR_FLD_MUST_UPDATED", "Control must be updated"),
    new MessageEntry("RT_STR_TSK_NO_SCREEN", "Task without screen"),
    new MessageEntry("RT_STR_CRSR_CANT_PARK", "Cursor cannot park on any control"),
    new MessageEntry("RT_STR_MODE_NOTALLOWED", "Initial Task mode not allowed"),
    new MessageEntry("RT_STR_NON_MODIFIABLE", "Non-modifiable control"),
    new MessageEntry("RT_STR_UPDATE_IN_QUERY", "Warning - Modify operation canceled due to task Query mode"),
    new MessageEntry("RT_STR_LOAD_RES_FAIL", "Failed to load resident data source, data source:"),
    new MessageEntry("RT_STR_NO_CREATE_ON_TREE", "Cannot open a task having a tree control with no data to display."),
    new MessageEntry("TSKR_ERR_NOTEXIST_COMP", "Component used by the task does not exist or could not be opened"),
    new MessageEntry("TSK_ERR_BCSUBFORM_WRONG_EXP", "a cached sub-form has server side expression in Range/Locate/SqlWhere"),
    new MessageEntry("TSK_ERR_NESTED_BCSUBFORM", "A cached sub-form can not have a non-cached nested sub-form"),
    new MessageEntry("TSK_ERR_CHANGE_CACHED_NESTED_BCSUBFORM", "A cached sub-form can not have a non-cached nested sub-form. The nested subform cache was changed since it uses server side range expression"),
    new MessageEntry("TSK_ERR_SUBFORM_DSQL","DSQL task is not supported as a sub-form"),
    new MessageEntry("TSK_ERR_DSQL_SELECT_ONLY","Only statements that retrieve data are allowed in a DSQL deferred transaction task"),
    new MessageEntry("CSTIO_STR_ERR2", "User not authorized for this operation"),
    new MessageEntry("CONFIRM_STR_DELETE", "Confirm Delete operation"),
    new MessageEntry("CONFIRM_STR_CANCEL", "Confirm Cancel operation"),
    new MessageEntry("CONFIRM_STR_WINDOW_TITLE", "Confirmation"),
    new MessageEntry("WARNING_STR_WINDOW_TITLE", "Warning"),
    new MessageEntry("BRKTAB_STR_ERROR", "Error"),
    new MessageEntry("USRINP_STR_BADPASSW", "The application could not log you on. Make sure your user ID and password are correct"),
    new MessageEntry("USRINP_STR_BADPASSW_WEBSERVER", "The Web Server could not log you on. Make sure your user ID and password are correct"),
    new MessageEntry("USRINP_STR_BADPASSW_PROXYSERVER", "The Proxy Server could not log you on. Make sure your user ID and password are correct"),
    new MessageEntry("STR_ERR_WEBCLIENT_PROGRAM_RELOADED", "Changes were done at the server side. Browser will be refreshed in order to get the latest changes."),
    new MessageEntry("STR_ERR_EXECUTED_PROGRAM_CHANGED", "Executed program changed at the server side. Browser will be refreshed in order to get the latest changes."),
    new MessageEntry("CRF_STR_CONF_UPD", "Confirm update"),
    new MessageEntry("MENU_STR_ERROR_ENABLE","Enable/Disable of system action is not allowed"),
    new MessageEntry("GUI_OK_BUTTON", "&OK"),
    new MessageEntry("GUI_CANCEL_BUTTON", "&Cancel"),
    new MessageEntry("BRKTAB_STOP_MODE_TITLE","Error,Warning"),
    new MessageEntry("BRKTAB_STR_ERR_FORM", "Invalid form"),
    new MessageEntry("BROWSER_OPT_INFO_SERVER_STR","Server"),
    new MessageEntry("STR_ERR_PIC_J", "Single byte characters are not allowed"),
    new MessageEntry("STR_ERR_PIC_S", "Double byte characters are not allowed"),
    new MessageEntry("STR_ERR_PIC_T", "Mixed data of double byte and single byte are not allowed"),
    new MessageEntry("TASKRULE_STR_APPLICATION","Application"),
      new MessageEntry("DITDEF_STR_ERR_WINDOW_TYPE", "Invalid Window Type."),
    new MessageEntry("DITDEF_STR_ERR_SUBFORM_PROG_PARALLEL", "A parallel program cannot be used as subform or frame program."),
    new MessageEntry("DATEHEB_MONTH_STR", "\u05ea\u05e9\u05e8\u05d9 \u05d7\u05e9\u05d5\u05df \u05db\u05e1\u05dc\u05d5 \u05d8\u05d1\u05ea  \u05e9\u05d1\u05d8  \u05d0\u05d3\u05e8  \u05e0\u05d9\u05e1\u05df \u05d0\u05d9\u05d9\u05e8 \u05e1\u05d9\u05d5\u05df \u05ea\u05de\u05d5\u05d6 \u05d0\u05d1   \u05d0\u05dc\u05d5\u05dc \u05d0\u05d3\u05e8 \u05d1\u05d0\u05d3\u05e8 \u05d0"),
    new MessageEntry("DATEHEB_DOW_STR", "\u05e8\u05d0\u05e9\u05d5\u05df\u05e9\u05e0\u05d9  \u05e9\u05dc\u05d9\u05e9\u05d9\u05e8\u05d1\u05d9\u05e2\u05d9\u05d7\u05de\u05d9\u05e9\u05d9\u05e9\u05d9\u05e9\u05d9 \u05e9\u05d1\u05ea  "),
    new MessageEntry("CHK_ERR_CALL_FROM_RICH_CLIENT", "Rich Client task/program can only call a Rich Client or batch task/program"),
    new MessageEntry("RC_STR_F7_UNEXPECTED_ERR", "Unexpected error, Rich client could not be started"),
    new MessageEntry("STR_ERR_MAX_VAR_SIZE", "Rich client task supports up to 2147483647 bytes variables"),
    new MessageEntry("STR_RC_RECENT_ACTIVITY_TOOLTIP_HDR", "Recent Network Activities:"),
    new MessageEntry("STR_RC_RECENT_ACTIVITY_TIME_LBL", "At"),
    new MessageEntry("STR_RC_RECENT_ACTIVITY_DATA_UNIT", "KB."),
    new MessageEntry("STR_RC_RECENT_ACTIVITY_TIME_UNIT", "ms."),
    new MessageEntry("STR_PAGE_LOADING_IN_PROGRESS", "The loading of the page is still in progress. Press OK to wait for its completion or Cancel to abort."),
    new MessageEntry("STR_CANNOT_PARK", "Cannot park on control:"),
    new MessageEntry("STR_RESTART_SESSION", "Would you like to start a new session?"),
    new MessageEntry("STR_ERR_INACCESSIBLE_URL", "Inaccessible URL: "),
    new MessageEntry("STR_ERR_SESSION_CLOSED", "This session was closed by the server"),
    new MessageEntry("STR_ERR_SESSION_CLOSED_INACTIVITY", "This session was closed due to inactivity timeout"),
    new MessageEntry("STR_MINUTES", "minutes"),
    new MessageEntry("STR_HOURS", "hours"),
    new MessageEntry("STR_ERR_AUTHORIZATION_FAILURE", "You do not have access rights to the application. Please contact your system administrator."),
    new MessageEntry("STR_WARN_UNLOAD_TIMEOUT", "This session was closed due to unload timeout"),
    new MessageEntry("STR_WARN_PARALLEL_NOT_SUPPORTED", "Parallel program is not supported on mobile. Property ignored"),
    new MessageEntry("DN_ERR_MDI_FRAME_ISNOT_OPENED", "MDI frame is not opened"),
    new MessageEntry("ERR_CANNOT_HANDLE_RC_REQUEST", "Rich client requests cannot be handled when the online MDI is open"),
    new MessageEntry("STR_MDI_FRAME_MISMATCH", "The selected MDI Frame form cannot be used for the current task"),
    new MessageEntry("CHK_ERR_OFFLINE_NOT_SUPPORT_FRAME_INTERFACE", "Frames interface is not supported in an offline task"),
    new MessageEntry("STR_USER_ID", "User ID:"),
    new MessageEntry("STR_PASSWORD", "Password:"),
    new MessageEntry("STR_LOGON_PARAMETERS", "Logon Parameters"),
    new MessageEntry("STR_LOGON_CAPTION", "Logon"),
    new MessageEntry("STR_LOGON_INSTRUCTION", "Please enter your user ID and password."),
    new MessageEntry("STR_GENERIC_ERROR_MESSAGE", "An error occurred (%d). Please contact your system administrator."),
    new MessageEntry("STR_GENERIC_ERROR_CONNECTION_PROBLEM_TITLE", "Connection problem:"),
    new MessageEntry("STR_GENERIC_ERROR_CONNECTION_PROBLEM_MESSAGE", "Try to reconnect?"),
    new MessageEntry("FMERROR_STR_TRANS_OPEN_FAILED", "The transaction was already opened by another task"),
    new MessageEntry("STR_ERR_CANNOT_CALL_OFFLINE_BYNAME_OR_BYEXP", "Offline programs cannot be called using the Call By Name or Call By Expression operations"),
    new MessageEntry("RT_STR_DELETE_MODE_WITHOUT_MAINSOURCE_NOTALLOWED", "Deleted task mode is not allowed without main source"),
    new MessageEntry("RC_ERROR_INCOMPATIBLE_DATASOURCES", "Failed to update the local data. Please clear the application cache or reinstall the application."),
    new MessageEntry("RC_ERROR_INVALID_SOURCES", "Failed to update the application."),
    new MessageEntry("RC_ERROR_OFFLINE_NEXT_EXECUTION_INVALID_SOURCES", "Failed to start the application. Please restart while the application is connected to the server."),
    new MessageEntry("RC_ERR_ANDROID_LOAD_FROM_URL", "Cannot access the server."),
    new MessageEntry("STR_CLIENT_DB_DEL_OPERATION_FAILED", "ClientDbDel opeartion failed."),
    new MessageEntry("STR_DATAVIEW_TO_DATASOURCE_OPERATION_FAILED", "DataViewToDataSource operation failed."),
    new MessageEntry("STR_CLIENT_DB_DISCONNECT_DATASOURCE_OPEN", "Failed to disconnect, data source is open."),
    new MessageEntry("STR_CLIENT_DB_DISCONNECT_DATASOURCE_NOT_EXIST", "Failed to disconnect, database does not exist."),
    new MessageEntry("FMERROR_STR_INVALID_PASSWORD", "Invalid Password, data source:"),
    new MessageEntry("STR_MOBILE_TAB_CONTROL_CANNOT_BE_USED", "Tab control cannot be used in a container control."),
    new MessageEntry("STR_MOBILE_CONTROLS_CANNOT_BE_OUTSIDE_TAB", "Controls cannot be placed outside a tab control."),
    new MessageEntry("STR_MOBILE_TAB_CONTROL_LAYER_0", "Controls cannot be linked to layer 0 of the tab control."),
    new MessageEntry("STR_MOBILE_TAB_DISPLAY_LIST_ERROR", "The number of entries in the Display List property must be zero or match the number of entries in the Items List property."),
    new MessageEntry("RC_ERROR_ARG_TYPE_STRING_NUMBER_MISMATCH", "The number of characters in the argument type string does not match the number of total arguments"),
    new MessageEntry("RC_ERROR_ILLEGAL_ARG_ATTR_TYPE", "Illegal argument attribute type"),
    new MessageEntry("RC_ERROR_ILLEGAL_RETURN_VAL_ATTR_TYPE", "Illegal return value attribute type"),
    new MessageEntry("STR_FREEZE", "&Freeze"),
    new MessageEntry("STR_UNFREEZE", "&Un-Freeze"),
    new MessageEntry("ERR_CANNOT_HANDLE_WEB_REQUEST", "Web client requests cannot be handled when the online MDI is open")
  };

  /**
   * Static nested, so the static messages initializer can create entries with no enclosing
   * MessageCatalog instance. Both fields are public and not final, so any code holding an entry
   * can change its key or text. Because messages is one shared static array, that change is seen
   * by every reader.
   */
  static public class MessageEntry
  {
    /**
     * Stores both references as given with no checks, so a null key or text stays null and an
     * empty string stays empty.
     */
    public MessageEntry( String key, String text )
    {
      this.key = key;
      this.text = text;
    }

    /**
     * Equals the value held in one of MessageCatalog's String fields when the message has a field.
     * Comparing with equals is what links a field to its text, since the two spell the name as
     * separate literals.
     */
    public String key;
    /**
     * The default English text, used as written. Some texts have %d placeholders, trailing colons
     * or spaces, or packed fixed-width lists, so every character matters, spaces included.
     */
    public String text;
  };
}
