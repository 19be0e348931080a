/*
 * Carries a database error code plus optional arguments and turns it into display text. A static
 * table maps each ErrorCode to a MessageCatalog message. describeCode looks the code up, passes
 * the message through ClientManager's resolveValue, and falls back to a generated text when the
 * result is null or empty. getResolved appends the first two arguments when any are set. A fresh
 * instance holds ErrorCode.ANY, which isDefault reports, so a caller can create one up front and
 * set a real code only on failure.
 */
package app.db.session;

import app.client.ClientManager;
import app.command3.ConfigNode;
import app.common.MessageCatalog;
import app.db.cursor.model.ErrorCode;
import com.prirara.java.elemnts.TextUtils;

import java.util.HashMap;

public class DatabaseError extends ConfigNode
{
    private static String                          emptyString = "";
    /**
     * Filled once by the static block and only read afterwards, through lookupMessage; a code that
     * was never put here returns null from get.
     */
    private static HashMap<ErrorCode, String> messages    = new HashMap<ErrorCode, String>();
    private ErrorCode                              code;
    private Object[]                               args;

    static
    {
        messages.put(ErrorCode.BAD_INI, MessageCatalog.fmerrorStrBadDbInitFailed);
        messages.put(ErrorCode.BAD_NAME, MessageCatalog.fmerrorStrBadName);
        messages.put(ErrorCode.BAD_CREATE, MessageCatalog.fmerrorStrBadBadcreate);
        messages.put(ErrorCode.DAMAGED, MessageCatalog.fmerrorStrBadDamaged);
        messages.put(ErrorCode.RECORD_LOCKED, MessageCatalog.fmerrorStrRecLocked);
        messages.put(ErrorCode.RECORD_LOCKED_NOW, MessageCatalog.fmerrorStrRecLockedNow);
        messages.put(ErrorCode.RECORD_LOCKED_NO_BUF, MessageCatalog.fmerrorStrRecLockedNobuf);
        messages.put(ErrorCode.UNLOCKED, MessageCatalog.fmerrorStrUnlocked);
        messages.put(ErrorCode.BAD_OPEN, MessageCatalog.fmerrorStrBadBadopen);
        messages.put(ErrorCode.BAD_CLOSE, MessageCatalog.fmerrorStrBadBadclose);
        messages.put(ErrorCode.FILE_LOCKED, MessageCatalog.fmerrorStrFileLocked);
        messages.put(ErrorCode.RESOURCE_LOCKED, MessageCatalog.fmerrorStrRsrcLocked);
        messages.put(ErrorCode.NO_DEF, MessageCatalog.fmerrorStrNodef);
        messages.put(ErrorCode.DUPLICATE_KEY, MessageCatalog.fmerrorStrDupKey);
        messages.put(ErrorCode.READ_ONLY, MessageCatalog.fmerrorStrReadonly);
        messages.put(ErrorCode.DEAD_LOCK, MessageCatalog.fmerrorStrDeadlock);
        messages.put(ErrorCode.TRANSACTION_COMMIT, MessageCatalog.fmerrorStrCommit);
        messages.put(ErrorCode.TRANSACTION_OPEN, MessageCatalog.fmerrorStrTransOpen);
        messages.put(ErrorCode.BAD_DEF, MessageCatalog.fmerrorStrBadBaddef);
        messages.put(ErrorCode.INVALID_OWNER, MessageCatalog.fmerrorStrInvalidOwnr);
        messages.put(ErrorCode.CLEAR_OWNER_FAIL, MessageCatalog.fmerrorStrClrOwnrFail);
        messages.put(ErrorCode.ALTER_TABLE, MessageCatalog.fmerrorStrDbmsAlterFail);
        messages.put(ErrorCode.SORT_TABLE, MessageCatalog.fmerrorStrDbmsSortFail);
        messages.put(ErrorCode.CANNOT_REMOVE, MessageCatalog.fmerrorStrDbCanotRemove);
        messages.put(ErrorCode.CANNOT_RENAME, MessageCatalog.fmerrorStrDbCanotRename);
        messages.put(ErrorCode.BAD_SQL_COMMAND, MessageCatalog.fmerrorStrDbBadSqlCmd);
        messages.put(ErrorCode.BAD_QUERY, MessageCatalog.fmerrorStrDbBadQuery);
        // Several codes share one message: STOP and EXEC_SQL here, and likewise BAD_NAME with
        // STRING_BAD_NAME and NOT_EXIST with FILE_NOT_EXIST.
        messages.put(ErrorCode.STOP, MessageCatalog.fmerrorStrErrExecSql);
        messages.put(ErrorCode.EXEC_SQL, MessageCatalog.fmerrorStrErrExecSql);
        messages.put(ErrorCode.UPDATE_FAIL, MessageCatalog.fmerrorStrErrUpdateFail);
        messages.put(ErrorCode.INSERT_FAIL, MessageCatalog.fmerrorStrErrInsertFail);
        messages.put(ErrorCode.DELETE_FAIL, MessageCatalog.fmerrorStrErrDeleteFail);
        messages.put(ErrorCode.NOT_EXIST, MessageCatalog.fmerrorStrFilNotExist);
        messages.put(ErrorCode.WARN_CACHE_TOO_BIG, MessageCatalog.fmerrorStrCacheTooBig);
        messages.put(ErrorCode.NO_ROWS_AFFECTED, MessageCatalog.fmerrorStrNoRowsAffected);
        messages.put(ErrorCode.TARGET_FILE_EXIST, MessageCatalog.fmerrorStrTargetFileExist);
        messages.put(ErrorCode.FILE_IS_VIEW, MessageCatalog.fmerrorStrFileIsView);
        messages.put(ErrorCode.FILE_NOT_EXIST, MessageCatalog.fmerrorStrFilNotExist);
        messages.put(ErrorCode.CANNOT_COPY, MessageCatalog.fmerrorStrDbCanotCopy);
        messages.put(ErrorCode.STRING_BAD_NAME, MessageCatalog.fmerrorStrBadName);
        messages.put(ErrorCode.MAX_CONNECTION, MessageCatalog.fmerrorStrMaxConnsReached);
        messages.put(ErrorCode.CONSTRAINT_FAIL, MessageCatalog.fmerrorStrConstraintFail);
        messages.put(ErrorCode.TRIGGER_FAIL, MessageCatalog.fmerrorStrTriggerFail);
        messages.put(ErrorCode.MODIFY_WITHIN_TRANSACTION, MessageCatalog.fmerrorStrModifyWithinTrans);
        messages.put(ErrorCode.LOGIN_PASSWORD, MessageCatalog.fmerrorStrBadLogin);
        // Most codes from here on map to emptyString rather than a catalog entry, so the text
        // shown for them depends on what resolveValue and the null-or-empty check in describeCode
        // make of it.
        messages.put(ErrorCode.RECORD_UPDATED, emptyString);
        messages.put(ErrorCode.UNMAPPED, emptyString);
        messages.put(ErrorCode.WARN_RETRY, emptyString);
        messages.put(ErrorCode.RECORD_LOCKED_MAGIC, emptyString);
        messages.put(ErrorCode.WARN_CREATED, emptyString);
        messages.put(ErrorCode.CAPACITY, emptyString);
        messages.put(ErrorCode.TRANSACTION_ABORT, emptyString);
        messages.put(ErrorCode.WARN_LOG_ACTIVE, emptyString);
        messages.put(ErrorCode.INSERT_INTO_ALL, emptyString);
        messages.put(ErrorCode.FILTER_AFTER_INSERT, emptyString);
        messages.put(ErrorCode.GET_USER_PASSWORD_DST, emptyString);
        messages.put(ErrorCode.LOST_RECORD, emptyString);
        messages.put(ErrorCode.INDEX_CREATE_FAIL, emptyString);
        messages.put(ErrorCode.CONNECT_FAIL, emptyString);
        messages.put(ErrorCode.FATAL, emptyString);
        messages.put(ErrorCode.IN_ERROR_ZONE, emptyString);
        messages.put(ErrorCode.NO_RECORD, emptyString);
        // Among the emptyString entries, GET_USER_PASSWORD and the two datasource codes below
        // carry catalog messages.
        messages.put(ErrorCode.GET_USER_PASSWORD, MessageCatalog.fmerrorStrInvalidPassword);
        messages.put(ErrorCode.WARN_CANCEL, emptyString);
        messages.put(ErrorCode.NOT_SUPPORTED_FUNCTION, emptyString);
        messages.put(ErrorCode.DATASOURCE_OPEN, MessageCatalog.strClientDbDisconnectDatasourceOpen);
        messages.put(ErrorCode.DATASOURCE_NOT_EXIST, MessageCatalog.strClientDbDisconnectDatasourceNotExist);
        messages.put(ErrorCode.ANY, emptyString);
    }

    public DatabaseError()
    {
        // Starting at ANY makes isDefault true until a caller sets another code.
        this.setCode(ErrorCode.ANY);
    }

    private String describeCode()
    {
        // Resolution goes from the code to its catalog text in the static map, then through
        // ClientManager's resolveValue. A null or empty result gives, for code FATAL, "No error
        // string defined for error FATAL".
        String retval = ClientManager.getInstance().resolveValue(lookupMessage(this.getCode()));

        if (TextUtils.isNullOrEmpty(retval))
            return "No error string defined for error " + this.getCode().toString();
        else
            return retval;
    }

    public final void setCode(ErrorCode value)
    {
        this.code = value;
    }

    @Override
    public String getResolved()
    {
        // Without args only the code's text is returned. With args, the array needs at least two
        // entries, since indexes 0 and 1 are both read. For example, args {"orders", "id"} give
        // the text, a space, "orders", a space, a CRLF, a space, "id" and a trailing space.
        return this.getArgs() == null ? describeCode() : String.format("%1$s %2$s \r\n %3$s ", describeCode(), this.getArgs()[0], this.getArgs()[1]);
    }

    @Override
    public boolean isDefault()
    {
        // True only for ErrorCode.ANY, the value the constructor sets, so an error that was never
        // given a code counts as default.
        return this.getCode() == ErrorCode.ANY;
    }

    public final ErrorCode getCode()
    {
        return this.code;
    }

    public final Object[] getArgs()
    {
        return this.args;
    }

    private String lookupMessage(ErrorCode code)
    {
        return messages.get(code);
    }

    public final void setArgs(Object[] value)
    {
        // Stores the array reference as given; getResolved reads it at resolution time, so later
        // changes to its entries show up in the text.
        this.args = value;
    }

    public final void setArg(Object value, int index)
    {
        // Writes into the array stored by setArgs, so setArgs must come first and index must lie
        // within that array's length.
        this.args[index] = value;
    }

    @Override
    public Object getValue()
    {
        // Exposes the ErrorCode itself, not the resolved text, as the node's value.
        return code;
    }
}
