package b.a.e.s.i.l.factory;

import app.client.ClientManager;
import app.cache.store.CacheManager;
import app.session.SessionHolder;
import app.session.StateHolder;
import app.db.session.DatabaseError;
import app.db.session.SessionCache;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.FieldValueList;
import app.db.cursor.model.QueryContext;
import app.db.schema.Annotation;
import app.db.schema.DataSourceId;
import app.db.schema.DbField;
import app.db.schema.Table;
import app.db.schema.TypedValue2;
import app.query.build.QueryResult;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

/**
 * Common actions for executing database requests.
 */
public abstract class AbstractDbCommand {
    /**
     * Session object state.
     */
    private StateHolder session;
    /**
     * Raw field values.
     */
    protected boolean rawValues;
    /**
     * Cache object of the current cursor.
     **/
    private SessionCache tableHandle;
    /**
     * Context of query to database.
     */
    private QueryResult context;
    /**
     * Contains additional information about database source.
     */
    private Annotation row;
    /**
     * Cursor identifier for a current context.
     */
    private int cursorId = -1;
    /**
     * The table metadata.
     */
    private Table table;
    /**
     * Is enabled auto format of row values.
     */
    private boolean autoFormat;

    /**
     * Auto format is on by default, so annotation aliases are resolved through the request queue
     * unless a caller turns it off.
     */
    public AbstractDbCommand() {
        setAutoFormat(true);
    }

    /**
     * Sets the annotation for the database metadata.
     *
     * @param table the annotation for the database metadata.
     */
    public final void setTable(final Table table) {
        this.table = table;
        // A null table passes a null source id rather than failing.
        onStateChange(table == null ? null : table.getSourceId());
    }

    /**
     * Returns the annotation for the database metadata.
     *
     * @return the annotation for the database metadata.
     */
    public final Table getRecord() {
        return table;
    }

    /**
     * Checks and returns the cursor id.
     *
     * @return the cursor id.
     */
    public final int getCursorId() {
        // The cursor id is resolved lazily on first use from the owner's annotation, which is also
        // cached in row as a side effect; -1 means not yet resolved.
        if (cursorId == -1) {
            row = getConnection().getMarker().getAnnotation(getRecord().getOwner());
            cursorId = row.getCount();
        }
        return cursorId;
    }

    /**
     * Checks and returns metadata row.
     *
     * @return metadata row.
     */
    protected final Annotation getRow() {
        // Lazily loads the owner's annotation; requires a table to be set, otherwise getRecord()
        // is null and this throws.
        if (row == null) {
            row = getConnection().getMarker().getAnnotation(getRecord().getOwner());
        }
        return row;
    }

    /**
     * Checks and returns a handle of a database table.
     *
     * @return a handle of a database table.
     */
    protected final SessionCache getTable() {
        // The handle depends on getCursorId(), so setCursorId must be called before the first call
        // here to take effect; later changes to the id do not refresh the cached handle.
        if (tableHandle == null) {
            tableHandle = getSession().getLogger().getSession(getCursorId());
        }
        return tableHandle;
    }

    /**
     * Returns the session state.
     *
     * @return the session state.
     */
    public final StateHolder getSession() {
        return session;
    }

    /**
     * Returns the query context.
     *
     * @return the query context.
     */
    public final QueryResult getContext() {
        return context;
    }

    /**
     * Checks is enabled auto format of row values.
     *
     * @return <code>true</code> if format is enabled and <code>false</code> otherwise.
     */
    public boolean isAutoFormat() {
        return autoFormat;
    }

    /**
     * Enables or disables auto format of row values.
     *
     * @param autoFormat <code>true</code> if format is enabled and <code>false</code> otherwise.
     */
    public void setAutoFormat(final boolean autoFormat) {
        this.autoFormat = autoFormat;
    }

    /**
     * Sets the flag for raw values. If the flag is enabled then values are passed without conversion.
     *
     * @param rawValues
     */
    public void setRawValues(final boolean rawValues) {
        this.rawValues = rawValues;
    }

    /**
     * Sets the query context.
     *
     * @param context the query context.
     */
    public final void setQueryResult(final QueryResult context) {
        this.context = context;
        // Only a non-null statement table replaces the current table, so a context without one
        // keeps any table set earlier. The context itself must not be null.
        if (this.context.getStatement().table != null) {
            setTable(this.context.getStatement().table);
        }
    }

    /**
     * Sets the session state.
     *
     * @param session the session state.
     */
    public final void setStateHolder(final StateHolder session) {
        this.session = session;
    }

    /**
     * Returns the current session.
     *
     * @return the current session.
     */
    public final SessionHolder getConnection() {
        return getSession().getSession();
    }

    /**
     * Sets the cursor id.
     *
     * @param cursorId the cursor id.
     */
    public final void setCursorId(final int cursorId) {
        this.cursorId = cursorId;
    }

    /**
     * Called when the table's data source is set; does nothing here.
     */
    public final void onStateChange(final DataSourceId sourceId) {
    }

    /**
     * Binds values for prepared statement
     *
     * @param queryContext query context.
     */
    protected final void bindValues(final QueryContext queryContext) {
        // Copies plan start values into the query context by position, so both lists and the field
        // list must have at least list.getSize() entries with matching order.
        FieldValueList list = queryContext.getStartValues();
        FieldValueList values;
        values = getContext().getPlan().getStartKey();
        for (int t = 0; t < list.getSize(); t++) {
            list.getItem(t).setNullFlag(values.isNullAt(t));
            if (list.getItem(t).isNullFlag()) {
                list.getItem(t).setValue(null);
            } else {
                DbField column = queryContext.getOptions().getColumns().get(t);
                // In raw mode values pass unconverted; otherwise each value must be a String,
                // trailing whitespace is trimmed, then converted per column.
                if (rawValues) {
                    // Blob columns are wrapped in a TypedValue2
                    if (column.isBlob()) {
                        TypedValue2 blobValue = new TypedValue2();
                        blobValue.value = values.getValueAt(t);
                        list.getItem(t).setValue(blobValue);
                    } else
                        list.getItem(t).setValue(values.getValueAt(t));
                } else {
                    String value = (String) values.getValueAt(t);
                    value = TextUtils.trimTrailing((String) value);
                    list.getItem(t).setValue(getTable().getErrorCodes().convertValue(column, value));
                }
            }
        }
    }

    /**
     * Fills the error arguments with the table name and the error location when the request failed.
     */
    protected void reportError(final DatabaseError error) {
        // Only failed requests get arguments; a default (success) error is left untouched.
        if (!error.isDefault()) {
            Annotation info = null;
            try {
                // A clone is formatted so the cached row keeps its unformatted alias. If cloning
                // or formatting throws, info stays null and is still passed on.
                info = (Annotation) this.getRow().clone();
                applyFormat(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Holder<Integer> line = new Holder<>(0);
            final Holder<String> symbol = new Holder<>("");
            getTable().getDatabase().getErrorLocation(info, false, line, symbol);
            int lineNum = line.value;
            String symbolStr = symbol.value;
            // The first argument is always the table name and the second the symbol found; the
            // line number is not used.
            error.setArgs(new Object[]{this.getRecord().getName(), symbolStr});
        }
    }

    /**
     * Prepares command to execution.
     */
    protected final void beforeExecute() {

    }

    /**
     * Runs after command execution.
     */
    protected final void afterExecute() {

    }

    /**
     * Checks access mode for the given flag.
     * @param flag
     */
    protected DatabaseError checkAccess(final CursorFlag flag) {
        DatabaseError err = new DatabaseError();
        // On failure the code is READ_ONLY and the args are the statement table name and an empty
        // string; otherwise the returned error is the default one.
        if (!getContext().getStatement().hasFlag(flag)) {
            err.setCode(ErrorCode.READ_ONLY);
            err.setArgs(new String[]{getContext().getStatement().table.getName(), ""});
        }
        return err;
    }

    /**
     * Applies format.
     * @param info
     */
    protected void applyFormat(final Annotation info) {
        if (isAutoFormat()) {
            // An empty or missing queue entry clears the alias; otherwise the alias becomes the
            // cached path of the entry.
            final String entry = ClientManager.getInstance().getEnvironmentSettings().expand(info.getAlias());
            if (TextUtils.isNullOrEmpty(entry)) {
                info.setAlias(null);
            } else {
                info.setAlias(CacheManager.getCachedPath(entry));
            }
        }
    }
}
