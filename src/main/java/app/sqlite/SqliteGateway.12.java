package app.sqlite;

import app.common.Logger;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.QueryContext;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * SQL3 (SQLite3) implementation of {@link DatabaseApi}.
 */
public class SqliteGateway implements DatabaseApi {

    /** SQL statement built by the latest call to buildSql. */
    public String sql;

    /** Error message of latest operation. */
    public String errorMessage;

    /** Result code of latest operation. */
    public long resultCode;

    public HashMap<String, DbHandle> databasesByName = new HashMap<>();

    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();

    public SqliteLib executor = new SqliteLib(this);

    /*-------------------------------------------------------------------------------------------
     * FUNCTION: buildSql
     */
    /**Function converts all fields to strings, puts them in place of the placeholders of the
     * prepared statement and stores the complete SQL statement in the handle.
     *
     * @param preparedSql String SQL with {@code ?} placeholders, no data included
     * @param table Table to provide schema information
     * @param sqlda Sqlda values
     * @param handle handle that receives the statement
     * @param updateOnly if true then rowid columns are skipped and null values are written as NULL
     */
    public final void buildSql(String preparedSql, Table table, Sqlda sqlda,
                               CursorHandle handle, boolean updateOnly) {

        if (sqlda == null || sqlda.size == 0) {
            // LOGIC: Nothing to build. Just exit.
            if (handle.columnRef != null) {
                if (preparedSql != handle.columnRef) {
                    // LOGIC: keep the handle pointing at the prepared statement.
                    handle.columnRef = preparedSql;
                }
            }
            return;
        }

        Logger.getInstance().logDev("SQL3StmtBuildWithValues(): >>>>>");

        sql = "";
        int i = 0;
        // split for ? and append between segments all values
        String[] segments = preparedSql.split("[?]", -1);
        for (short col = 0; col < sqlda.size; col++) {
            if (updateOnly && sqlda.sqlvars.get(col).sqlVarType == SqlType.SQL3TYPE_ROWID) {
                // rowid columns are not written when updateOnly is set
                continue;
            }
            if (sqlda.sqlvars.get(col).indicator == -2) {
                // columns with indicator -2 are skipped
                continue;
            }

            sql += segments[i];
            if (sqlda.sqlvars.get(col).nullInd == 1 && updateOnly) {
                // null values are written as NULL
                sql += "NULL";
            } else {
                DbField field = sqlda.sqlvars.get(col).rangeVar;

                // blob fields are written as empty strings
                if (field != null && field.isBlob()) {
                    sql += "''";
                } else if (sqlda.sqlvars.get(col).indicator > 0 && sqlda.sqlvars.get(col).indicator < sqlda.size) {
                    Holder<String> fieldSegment = new Holder<>(sql);
                    appendValue(fieldSegment, table, sqlda.sqlvars.get(col).sqlVarType, field,
                            sqlda.sqlvars.get(col).dataValue.toString(), 1,
                            sqlda.sqlvars.get(sqlda.sqlvars.get(col).indicator).dataValue.toString());
                    sql = fieldSegment.value;
                } else {

                    // LOGIC: We use a Holder<String> to provide a mock-up of a pointer to a string
                    Holder<String> fieldSegment = new Holder<>(sql);
                    appendValue(fieldSegment, table, sqlda.sqlvars.get(col).sqlVarType, field,
                            sqlda.sqlvars.get(col).dataValue.toString(), 1,
                            null);
                    sql = fieldSegment.value;
                }

            }
            i++;
        }

        if (i < segments.length) {
            // append the text after the last placeholder
            sql += segments[segments.length - 1];
        }

        handle.columnRef = sql;

        Logger.getInstance().logDev("SQL3StmtBuildWithValues(): <<<<<");
    }

    public final boolean containsInTextValue(DbField field, String ti) {
        String isClause = field.getHint();
        return (TextUtils.isNullOrEmpty(isClause) && isClause.toUpperCase().contains(ti));
    }

    public final boolean containsInNonTextValue(Table table, DbField field, String ti) {
        String isClause = field.getHint();
        return ((!TextUtils.isNullOrEmpty(isClause) && isClause.toUpperCase().contains(ti)));
    }

    /*-------------------------------------------------------------------------------------------
     * FUNCTION: Connect
     */
    /**Function connects to a database and establishes a connection.
     *
     * @param model database model with database alias
     */
    public final int connect(Annotation model) {
        Logger.getInstance().logDev("ConnectDb(): >>>>> database = %1$s SQL3 connection cnt = %2$s", model.getAlias(), this.databasesByName.size());

        int ret;

        if (!TextUtils.isNullOrEmpty(model.getAlias())) {
            boolean addConnection = true;

            for (Map.Entry<String, DbHandle> entry : databasesByName.entrySet()) {
                DbHandle exists = entry.getValue();

                if (exists.name.equals(model.getAlias()) && exists.path.equals(model.getComment())) {
                    addConnection = false;
                    break;
                }
            }

            if (addConnection) {
                Logger.getInstance().logDev("ConnectDb(): Allocating a new DB_CONNECTION");

                DbHandle newConnection = new DbHandle(model.getAlias(), model.getComment());

                ret = executor.open(newConnection);
                if (ret == 0) {
                    databasesByName.put(model.getAlias(), newConnection);
                }
            } else {
                ret = 0;
            }

        } else { //Logic: No name, no connection.
            ret = 9998;
        }

        Logger.getInstance().logDev("ConnectDb(): <<<<< database = %1$s", model.getAlias());

        return ret;
    }

    /*-------------------------------------------------------------------------------------------
     * FUNCTION: countNullFields
     */
    /**Function counts how many columns of this particular context have a zero indicator.
     *
     * @param context QueryContext of the cursor
     * @param data bound data
     *
     * @return int
     */
    public final int countNullFields(QueryContext context, BinaryValue data) {
        Holder<CursorState> state = new Holder<>(null);
        state.value = cursorStates.get(context);

        // each column has a 2 byte indicator
        Index index = state.value.segment;
        int nullCols = 0;

        int offset = 0;
        for (int col = 0; col < index.segments.size(); col++) {
            byte[] colData;
            colData = copyRange(state.value.rawBytes, offset, 2);
            short isNull = ByteBuffer.wrap(colData).getShort(0);
            offset += 2;

            if (isNull == 0) {
                nullCols++;
            }
        }

        return nullCols;
    }

    /*-------------------------------------------------------------------------------------------
     * FUNCTION: mapErrorCode
     */
    /**Function maps the result code and error message of the latest operation to an error code.
     *
     * @return DUPLICATE_KEY or CONSTRAINT_FAIL for constraint errors, else the code for 0
     */
    public ErrorCode mapErrorCode() {
        ErrorCode errcode = ErrorCode.fromCode(0);
        switch (ResultCode.fromCode((int) this.resultCode)) {
            case Constraint: {
                errcode = errorMessage.contains("UNIQUE constraint") ? ErrorCode.DUPLICATE_KEY : ErrorCode.CONSTRAINT_FAIL;
                break;
            }
            default: {
                // other result codes keep the default
            }
        }

        return errcode;
    }

    private boolean extractAssignedValue(String errmsg, String column, Holder<String> upper) {
        boolean result = false;

        StringBuilder out = new StringBuilder(2);
        String errupcase = errmsg.toUpperCase();
        String colupcase = column.toUpperCase();

        if (errupcase.contains(colupcase)) {
            String tip = errupcase.substring(errupcase.indexOf(colupcase) + colupcase.length());
            tip = tip.substring(tip.indexOf('=') + 1);
            for (int i1 = 0; i1 < tip.length(); i1++) {
                if (tip.charAt(i1) != ' ') {
                    out.append(tip.charAt(i1));
                    break;
                }
            }
        } else {
            out = null;
        }

        upper.value = out != null ? out.toString() : null;
        return result;
    }
}
