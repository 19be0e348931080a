package app.sqlite;

import app.common.FieldType2;
import app.common.Logger;
import app.common.SortOrder;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

public class SqliteGateway implements DatabaseApi {
    public String sql;
    public String errorMessage;
    public long resultCode;
    public long lastInsertRowId;
    public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
    public HashMap<String, DbHandle> databasesByName = new HashMap<>();
    public ArrayList<CursorBinding> cursorSlots = new ArrayList<>();
    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
    public ArrayList<CursorHandle> statements = new ArrayList<>();
    public SqliteLib executor = new SqliteLib(this);
    public boolean checkLocks = false;

    @Override
    public final ErrorCode fetchRow(QueryContext dbCursor) {
        ErrorCode anyCode = ErrorCode.ANY;
        // Range and rowSpec fetches use their own statement slot (posA), and plain reads use posZ,
        // so the two kinds of cursor never share a prepared statement.
        int rangeMode = dbCursor.getRanges().size() > 0 || dbCursor.rowSpec != null ? 1 : 0;
        boolean hasKey = !dbCursor.getOptions().getKeyBuffer().isZero();
        BinaryValue newKey = new BinaryValue(true);
        DbHandle handle = null;
        CursorState state = cursorStates.get(dbCursor);
        Logger.getInstance().logSupport(true, "CrsrFetch(): >>>>> lock = %1$s",
                dbCursor.getOptions().hasFlag(CursorFlag.CURSOR_LOCK) ? "TRUE" : "FALSE");
        SqlColumn column = tableInfos.get(dbCursor.getOptions().table);
        if (column != null) {
            handle = databasesByName.get(column.sqlName);
        }
        resultCode = 0L;
        state.hasRows = false;
        state.isOpen = false;
        CursorBinding binding;
        if (rangeMode != 0) {
            state.posA = allocCursor("Range", state.posA);
            binding = cursorSlots.get(state.posA);
        } else {
            state.posZ = allocCursor("Read", state.posZ);
            binding = cursorSlots.get(state.posZ);
        }
        CursorHandle cursorHandle = statements.get(binding.statementIndex);
        // A pending dummy fetch runs no SQL. It hands back the saved start range as the row key
        // once, then clears itself so the next call really fetches.
        if (binding.dummyPending) {
            dbCursor.getOptions().getRowKey().setBytes(state.startRange.getBytes());
            binding.dummyPending = false;
            state.hasRows = true;
            dbCursor.getOptions().setFlag(CursorFlag.DUMMY_FETCH);
            Logger.getInstance().logSupport(true, "CrsrFetch(): <<<<< done dummy fetch\n");
            return ErrorCode.fromCode(0);
        }
        // Forward unless the sort order and DIR_REVERSED cancel out: ASCENDING with DIR_REVERSED,
        // or DESCENDING without it, reads backward. Every other combination, including other sort
        // orders, reads forward.
        boolean forward = (dbCursor.getOptions().sortOrder != SortOrder.ASCENDING
                || !dbCursor.getOptions().hasFlag(CursorFlag.DIR_REVERSED))
                && (dbCursor.getOptions().sortOrder != SortOrder.DESCENDING
                || dbCursor.getOptions().hasFlag(CursorFlag.DIR_REVERSED));
        int sqlResult;
        if (!cursorHandle.isClosed) {
            Index savedIndex = dbCursor.getOptions().index;
            // When the context has no index, the segment remembered in the state is lent for
            // positioning only. The original index is put back straight after, even if it was
            // null.
            if (savedIndex == null && state.segment != null) {
                dbCursor.getOptions().index = state.segment;
            }
            startPosOpen(dbCursor, true, forward);
            dbCursor.getOptions().index = savedIndex;
            // startPosOpen may reallocate the slot, so the binding is looked up again rather than
            // reusing the one taken before.
            if (rangeMode != 0) {
                binding = cursorSlots.get(state.posA);
            } else {
                binding = cursorSlots.get(state.posZ);
            }
            sqlResult = executor.fetch(binding, state.keyA);
        } else {
            sqlResult = 0;
        }
        // The transaction is begun only once per handle. After a successful begin, handle.failed
        // is set so later calls skip it. A failed begin forces -4, which bypasses the fetch below
        // and reaches the result mapping.
        if (checkLocks && !handle.failed) {
            if (executor.beginTransaction(handle) != 0) {
                sqlResult = -4;
            } else {
                handle.failed = true;
            }
        }
        if (sqlResult == 0) {
            sqlResult = executor.fetch(binding, state.keyA);
            // With no key buffer and outside a join, the first fetch only sets isFirst. Later
            // fetches build the row's key, and if it equals the last returned key (startRange),
            // that row is skipped with one extra fetch, so a repositioned cursor does not return
            // the same row twice.
            if (!hasKey && sqlResult == 0 && dbCursor.getJoinType() != JoinType.JOIN) {
                if (!state.isFirst) {
                    state.isFirst = true;
                } else {
                    buildKeyValue(newKey, dbCursor, state.keyA);
                    if (newKey.equals(state.startRange)) {
                        sqlResult = executor.fetch(binding, state.keyA);
                    }
                }
            }
            // A -2 result means the statement lost its position. The key buffer is reloaded from
            // the last returned key, the cursor is reopened there, and the fetch is retried once.
            if (sqlResult == -2) {
                dbCursor.getOptions().getKeyBuffer().setBytes(state.startRange.getBytes());
                startPosOpen(dbCursor, true, forward);
                if (rangeMode != 0) {
                    binding = cursorSlots.get(state.posA);
                } else {
                    binding = cursorSlots.get(state.posZ);
                }
                sqlResult = executor.fetch(binding, state.keyA);
            }
            if (sqlResult == 0) {
                if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0
                        && Logger.getInstance().getLevel() != Logger.LogLevel.BASIC) {
                    SqlLog.logSqlda(state.keyA, "crsr->output - output of fetch");
                }
                state.keyA.toBuffer(dbCursor);
                state.keyA.indicatorsToBuffer(dbCursor, true);
                buildKeyValue(dbCursor.getOptions().getRowKey(), dbCursor, state.keyA);
                // The key of the row just returned is kept in startRange. Both the duplicate check
                // and the -2 reposition depend on it, so it must be updated only after a
                // successful fetch.
                state.startRange.setBytes(dbCursor.getOptions().getRowKey().getBytes());
                // With a single segment the statement is closed as soon as one row is read. Its
                // close code replaces the fetch result only when the fetch succeeded.
                if (dbCursor.getOptions().getSegmentCount() == 1) {
                    if (sqlResult == 0) {
                        sqlResult = executor.closeStatement(databasesByName.get(column.sqlName), cursorHandle);
                    } else {
                        executor.closeStatement(databasesByName.get(column.sqlName), cursorHandle);
                    }
                }
            } else {
                // On any failed fetch the row key is zeroed so the caller cannot see a stale
                // position.
                dbCursor.getOptions().getRowKey().setZero();
            }
        }
        Logger.getInstance().logDev("CrsrFetch(): Sql3Cursor.isStartPos = %1$s", binding.isStartPos);
        ErrorCode result;
        switch (ResultCode.fromCode(sqlResult)) {
            case Full:
                result = ErrorCode.UPDATE_FAIL;
                errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
                break;
            case Ok:
                result = ErrorCode.ANY;
                break;
            case Busy:
            case Locked:
                result = ErrorCode.FILE_LOCKED;
                break;
            case Error:
                executor.recordError(handle);
                result = ErrorCode.BAD_OPEN;
                break;
            default:
                // 101 is SQLite's SQLITE_DONE: the statement has no more rows. doOpen is set so
                // the next call reopens instead of stepping a finished statement.
                if (sqlResult == 101) {
                    binding.doOpen = true;
                    Logger.getInstance().logDev("CrsrFetch(): no more records, do_open = TRUE, results pending = FALSE");
                    if (binding.isStartPos) {
                        Logger.getInstance().logDev("CrsrFetch(): sql3Cursor.StartPosLevel = %1$s,  crsr.StrtposCnt = %2$s",
                                binding.startPosLevel, state.startPosCount);
                        // Current start position is exhausted: reopen at the next one and fetch again
                        if (++binding.startPosLevel < state.startPosCount) {
                            Index savedIndex = dbCursor.getOptions().index;
                            if (savedIndex == null && state.segment != null) {
                                dbCursor.getOptions().index = state.segment;
                            }
                            // Reopens at the next start position. A 0 result recurses into
                            // fetchRow with doOpen cleared, so several start positions read as one
                            // stream. The recursion depth is bounded by startPosCount.
                            int posResult = reopenAtPosition(dbCursor, forward);
                            dbCursor.getOptions().index = savedIndex;
                            if (posResult == 0) {
                                binding.doOpen = false;
                                result = fetchRow(dbCursor);
                                break;
                            } else if (posResult == 101) {
                                result = ErrorCode.NO_RECORD;
                                break;
                            } else {
                                result = ErrorCode.FATAL;
                                break;
                            }
                        } else {
                            result = ErrorCode.NO_RECORD;
                            break;
                        }
                    } else {
                        result = ErrorCode.NO_RECORD;
                        break;
                    }
                } else {
                    result = ErrorCode.BAD_OPEN;
                    break;
                }
        }
        Logger.getInstance().logSupport(true, "CrsrFetch(): <<<<< returnCode = %1$s\n", result);
        return result;
    }

    @Override
    public final ErrorCode insertRow(QueryContext dbCursor) {
        ErrorCode anyCode = ErrorCode.ANY;
        Boolean flag = false;
        SqlColumn column = tableInfos.get(dbCursor.getOptions().table);
        CursorState state = cursorStates.get(dbCursor);
        Logger.getInstance().logSupport(true, "CrsrInsert(): >>>>>");
        DbHandle handle = databasesByName.get(column.sqlName);
        Logger.getInstance().logSupport(true, "CrsrInsert(): database = %1$s, table name = %2$s", handle.name, column.sqlType);
        if (dbCursor.getOptions().getFields().size() == 0) {
            return ErrorCode.ANY;
        }
        if (!checkSegments(dbCursor)) {
            Logger.getInstance().logSupport(true, "CrsrInsert(): Not all position key segments in data view, insert not allowed !!!");
            state.isDone = false;
        } else {
            state.isDone = true;
        }
        if (!state.isDone) {
            errorMessage = "";
            errorMessage = "SQLite: Insert failed, not all position key segments in magic data view";
            Logger.getInstance().logSupport(true, "CrsrInsert(): <<<<< Not all position key segments in magic data view, insert failed\n");
            return ErrorCode.UPDATE_FAIL;
        }
        state.posM = allocStmt("sInsert", state.posM, column.sqlName);
        CursorHandle cursorHandle = statements.get(state.posM);
        int sqlCode;
        if (checkLocks && !handle.failed) {
            if (executor.beginTransaction(handle) != 0) {
                sqlCode = -4;
            } else {
                handle.failed = true;
                sqlCode = 0;
            }
        } else {
            sqlCode = 0;
        }
        // The INSERT text and parameter area are built and prepared only on first use. Afterwards
        // the open statement is reused and only the values are rebound.
        if (!cursorHandle.isOpenK) {
            int fieldCount = buildInsertStmt(dbCursor);
            String sqlText = sql;
            state.viewName = sqlText;
            cursorHandle.sql = "";
            cursorHandle.sql = sqlText;
            Sqlda old = state.keyB;
            if (old != null) {
                old.free();
            }
            state.keyB = new Sqlda(this);
            // A table that is not nullable gets one extra parameter slot. The last slot receives
            // the new rowid after the insert, and the row key is built from it.
            if (column.nullable) {
                state.keyB.allocate(fieldCount);
            } else {
                state.keyB.allocate(fieldCount + 1);
            }
            Holder holder = new Holder<>(flag);
            // Null indicators must be set before bindInput, since binding reads them.
            initCursorNullIndicators(state, dbCursor, true, holder);
            ((Boolean) holder.value).booleanValue();
            state.keyB.bindInput(dbCursor, cursorHandle.isOpenK);
            sqlCode = executor.prepare(databasesByName.get(column.sqlName), cursorHandle, null);
        } else {
            dbCursor.getOptions().clearValues();
            Holder holder = new Holder<>(flag);
            initCursorNullIndicators(state, dbCursor, true, holder);
            ((Boolean) holder.value).booleanValue();
            state.keyB.bindInput(dbCursor, cursorHandle.isOpenK);
        }
        Holder holder;
        long insertId;
        if (sqlCode == 0) {
            holder = new Holder<>(0L);
            sqlCode = insertValuesAndExec(dbCursor, cursorHandle, state.keyB, holder);
            insertId = (Long) holder.value;
            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0
                    && Logger.getInstance().getLevel() != Logger.LogLevel.BASIC) {
                SqlLog.logSqlda(state.keyB, "parameter sqlda for Insert");
            }
            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                buildSql(state.viewName, dbCursor.getOptions().table, state.keyB, cursorHandle, true);
                Logger.getInstance().logSupport(true, "\tSTMT: %1$s", cursorHandle.expandedSql);
            }
        } else {
            insertId = 0L;
        }
        // FILTER_AFTER_INSERT counts as success here, so the row key is still built for it.
        if ((sqlCode == ResultCode.Ok.getCode() || sqlCode == ErrorCode.FILTER_AFTER_INSERT.getCode()) && resultCode == 0L) {
            if (!column.nullable) {
                lastInsertRowId = executor.lastInsertId(databasesByName.get(column.sqlName));
                Sqlda keys = state.keyB;
                keys.sqlvars.get(keys.size - 1).dataValue = lastInsertRowId;
                // Row key: little-endian length (4) followed by the new rowid
                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // copyInto returns the next free offset. The row key is 8 bytes: length 4, then
                // the rowid, both little-endian. For example, rowid 42 gives 04 00 00 00 2A 00 00
                // 00.
                int nextOffset = copyInto(buffer.putInt(4).array(), state.rawBytes, 0);
                Sqlda idKeys = state.keyB;
                // Integer.parseInt throws NumberFormatException if the rowid does not fit in an
                // int, so rowids are limited to the int range here.
                int idValue = Integer.parseInt(idKeys.sqlvars.get(idKeys.size - 1).dataValue.toString());
                ByteBuffer idBuffer = ByteBuffer.allocate(4);
                idBuffer.order(ByteOrder.LITTLE_ENDIAN);
                copyInto(idBuffer.putInt(idValue).array(), state.rawBytes, nextOffset);
                dbCursor.getOptions().getRowKey().setBytes(state.rawBytes);
                // Identity handling runs only when the table info carries valueB.
                if (column.valueB != null) {
                    setNewIdentity(dbCursor);
                }
            } else {
                // For nullable tables the row key is built from the inserted values and insertId
                // instead of the rowid.
                buildDbpos(dbCursor.getOptions().getRowKey(), dbCursor, insertId, true);
            }
        }
        ErrorCode result;
        // The final status comes from the gateway-wide resultCode, not from sqlCode. sqlCode only
        // splits Ok into failure (1) or success. resultCode is then cleared so the next call
        // starts from 0.
        switch (ResultCode.fromCode((int) resultCode)) {
            case Full:
                result = ErrorCode.UPDATE_FAIL;
                errorMessage = "";
                errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
                break;
            case Ok:
                if (sqlCode == 1) {
                    result = ErrorCode.UPDATE_FAIL;
                    break;
                } else {
                    result = ErrorCode.fromCode(0);
                    break;
                }
            case Constraint:
                result = mapErrorCode();
                break;
            case ReadOnly:
                result = ErrorCode.READ_ONLY;
                break;
            case Busy:
            case Locked:
                result = ErrorCode.FILE_LOCKED;
                break;
            default:
                result = ErrorCode.UPDATE_FAIL;
                break;
        }
        resultCode = 0L;
        // A successful insert whose code was FILTER_AFTER_INSERT is reported as that code, so the
        // caller knows the row may fall outside the view.
        if (result == ErrorCode.ANY && sqlCode == ErrorCode.FILTER_AFTER_INSERT.getCode()) {
            result = ErrorCode.FILTER_AFTER_INSERT;
        }
        Logger.getInstance().logSupport(true, "CrsrInsert(): <<<<< retcode = %1$s\n", result);
        return result;
    }

    @Override
    public final ErrorCode deleteRow(QueryContext dbCursor) {
        ErrorCode.fromCode(0);
        Logger.getInstance().logSupport(true, "CrsrDelete() >>>>>");
        CursorState state = cursorStates.get(dbCursor);
        SqlColumn column = tableInfos.get(dbCursor.getOptions().table);
        DbHandle handle = databasesByName.get(column.sqlName);
        Logger.getInstance().logSupport(true, "CrsrDelete() : database = %1$s, table = %2$s", handle.name, column.sqlType);
        int deleteResult;
        if (checkLocks && !handle.failed) {
            if (executor.beginTransaction(handle) != 0) {
                deleteResult = -4;
            } else {
                handle.failed = true;
                deleteResult = 0;
            }
        } else {
            deleteResult = 0;
        }
        state.posO = allocStmt("sDelete", state.posO, column.sqlName);
        CursorHandle cursorHandle = statements.get(state.posO);
        int[] flags = new int[dbCursor.getOptions().getFields().size()];
        for (int idx = 0; idx < dbCursor.getOptions().getFields().size(); idx++) {
            flags[idx] = 1;
        }
        int bindCount = buildDeleteStmt(dbCursor);
        int rebuild;
        if (!TextUtils.isNullOrEmpty(state.alias) && state.alias == sql) {
            rebuild = 0;
        } else {
            rebuild = 1;
        }
        int varCount;
        // If the statement is open and its SQL text is kept, only the row key is rebound.
        // Otherwise an open statement is reset before the text is replaced and prepared again.
        if (cursorHandle.isOpenK && rebuild == 0) {
            varCount = state.keyD.fromDbpos(dbCursor, 0, dbCursor.getOptions().getRowKey(), false, false);
        } else {
            if (cursorHandle.isOpenK) {
                executor.resetStatement(cursorHandle);
            }
            if (rebuild != 0) {
                cursorHandle.sql = state.alias = sql;
            }
            Sqlda oldKeys = state.keyD;
            if (oldKeys != null) {
                oldKeys.free();
            }
            // The old parameter area is freed before a new one sized to the WHERE clause's bind
            // count is made, so the count always matches the placeholders of the current DELETE.
            state.keyD = new Sqlda(this);
            state.keyD.allocate(bindCount);
            varCount = state.keyD.fromDbpos(dbCursor, 0, dbCursor.getOptions().getRowKey(), false, false);
            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) {
                SqlLog.logSqlda(state.keyD, "parameter sqlda for delete");
            }
            deleteResult = executor.prepare(databasesByName.get(column.sqlName), cursorHandle, null);
        }
        Logger.getInstance().logDev("CrsrDelete(): sqlvars = %1$s", varCount);
        ErrorCode result;
        if (deleteResult == 0) {
            Holder holder = new Holder<>(0);
            deleteResult = executor.executeQuery(state.keyD, cursorHandle, databasesByName.get(column.sqlName), holder, false);
            int changed = (Integer) holder.value;
            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                buildSql(cursorHandle.sql, dbCursor.getOptions().table, state.keyD, cursorHandle, false);
                Logger.getInstance().logSupport(true, "\tSTMT: %1$s", cursorHandle.expandedSql);
            }
            if (deleteResult == ResultCode.Ok.getCode() && changed > 0) {
                Logger.getInstance().logSupport(true, "CrsrDelete() : deleted 0 records, the record has been changed by another user\n");
            }
        } else {
            dbCursor.getOptions().getRowKey().getBytes();
            Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT);
        }
        switch (ResultCode.fromCode((int) resultCode)) {
            case Full:
                result = ErrorCode.UPDATE_FAIL;
                errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
                break;
            case Ok:
                // Inside an Ok resultCode, deleteResult 1 maps to UPDATE_FAIL and 10 to
                // NO_ROWS_AFFECTED. Anything else is success.
                if (deleteResult == 1) {
                    result = ErrorCode.UPDATE_FAIL;
                } else if (deleteResult == 10) {
                    result = ErrorCode.NO_ROWS_AFFECTED;
                } else {
                    result = ErrorCode.fromCode(0);
                }
                break;
            case Constraint:
                result = mapErrorCode();
                break;
            case ReadOnly:
                result = ErrorCode.READ_ONLY;
                break;
            case Busy:
            case Locked:
                result = ErrorCode.FILE_LOCKED;
                break;
            default:
                result = ErrorCode.UPDATE_FAIL;
                break;
        }
        Logger.getInstance().logSupport(true, "CrsrDelete(): <<<<< retcode = %1$s\n", result);
        return result;
    }

    public final int buildDeleteStmt(QueryContext dbCursor) {
        CursorState state = cursorStates.get(dbCursor);
        SqlColumn column = tableInfos.get(dbCursor.getOptions().table);
        sql = "";
        Logger.getInstance().logDev("BuildDeleteStmt(): >>>>>");
        int count;
        // Nullable tables match the row by the view's key columns. The rest match by rowid with
        // exactly one parameter.
        if (column.nullable) {
            count = buildWhereView(dbCursor, dbCursor.getOptions().getRowKey(), 0);
        } else {
            sql += String.format(" %1$s = ?", "rowid");
            count = 1;
        }
        // The WHERE text is kept in typeName before sql is overwritten with the full statement.
        state.typeName = sql;
        sql = String.format("DELETE FROM %1$s WHERE %2$s", column.label, state.typeName);
        Logger.getInstance().logDev("SQL3StmtBuildDelete(): <<<<<\n\tSQL: %1$s", sql);
        return count;
    }

    public final int buildInsertStmt(QueryContext dbCursor) {
        SqlColumn column = tableInfos.get(dbCursor.getOptions().table);
        Logger.getInstance().logDev("BuildInsertStmt(): >>>>> dbCrsr.getDefinition().FieldsDefinition.Count = %1$s", dbCursor.getOptions().getFields().size());
        sql = "";
        sql += String.format("INSERT INTO %1$s (", column.label);
        int firstColumn = 1;
        short count = 0;
        for (int idx = 0; idx < dbCursor.getOptions().getFields().size(); idx++) {
            DbField field = (DbField) dbCursor.getOptions().getFields().get(idx);
            // This filter must stay identical to the one in the VALUES loop. Otherwise the column
            // list and the placeholders go out of step. It drops TIME_STRING fields with an
            // offset, INTEGER PRIMARY KEY and TIMESTAMP columns, and fields whose flag is false.
            if ((field.getType() != FieldType2.TIME_STRING || field.getOffset() == 0L)
                    && !isExcludedField(field, "INTEGER PRIMARY KEY")
                    && (Boolean) dbCursor.getOptions().getFlags().get(idx)
                    && !isExcludedField(field, "TIMESTAMP")) {
                String columnName = field.getTitle();
                if (firstColumn != 0) {
                    firstColumn = 0;
                } else {
                    sql += ", ";
                }
                sql += String.format("%1$s ", columnName);
                // The returned count is the number of listed columns, which is also the number of
                // ? placeholders.
                count = (short) (count + 1);
            }
        }
        sql += ") VALUES (";
        int firstValue = 1;
        for (int idx2 = 0; idx2 < dbCursor.getOptions().getFields().size(); idx2++) {
            DbField field = (DbField) dbCursor.getOptions().getFields().get(idx2);
            if ((field.getType() != FieldType2.TIME_STRING || field.getOffset() == 0L)
                    && !isExcludedField(field, "INTEGER PRIMARY KEY")
                    && (Boolean) dbCursor.getOptions().getFlags().get(idx2)
                    && !isExcludedField(field, "TIMESTAMP")) {
                if (firstValue == 0) {
                    sql += ",";
                }
                // Dates not stored as SQL chars, and times mapped DATE_TO_DATE, are wrapped in
                // SQLite date functions. A field with an offset is treated as a combined date and
                // time, giving DATETIME(?).
                if (field.getType() == FieldType2.DATE_STRING && mapSqlType((Table) null, field) != ConvertType.DATE_TO_SQLCHAR
                        || field.getType() == FieldType2.TIME_STRING && mapSqlType((Table) null, field) == ConvertType.DATE_TO_DATE) {
                    if (field.getOffset() != 0L) {
                        sql += "DATETIME (?)";
                    } else if (field.getType() == FieldType2.TIME_STRING) {
                        sql += "TIME (?)";
                    } else {
                        sql += "DATE (?)";
                    }
                } else {
                    sql += "?";
                }
                firstValue = 0;
            }
        }
        sql += ")";
        Logger.getInstance().logDev("BuildInsertStmt(): <<<<< Stmt = %1$s", sql);
        return count;
    }

    public final int buildUpdateStmt(QueryContext dbCursor) {
        Table table = dbCursor.getOptions().table;
        Logger.getInstance().logDev("BuildUpdateStmt(): >>>>>");
        CursorState state = cursorStates.get(dbCursor);
        SqlColumn column = tableInfos.get(table);
        sql = "";
        sql += String.format("UPDATE %1$s SET ", column.label);
        int paramCount = 0;
        int nullFlag = 0;
        int first = 1;
        for (int idx = 0; idx < dbCursor.getOptions().getFields().size(); idx++) {
            DbField field = (DbField) dbCursor.getOptions().getFields().get(idx);
            if (!(Boolean) dbCursor.getOptions().getFlags().get(idx)) {
                field.isBlob();
            } else if (!isExcludedField(field, "INTEGER PRIMARY KEY")) {
                String colName = field.getTitle();
                // A TIME_STRING field with an offset writes no SET clause of its own, but still
                // counts a parameter unless it is a nullable field whose start value is null.
                if (field.getType() == FieldType2.TIME_STRING && field.getOffset() != 0L) {
                    if (!field.getNullable() || !dbCursor.getStartValues().isNull(idx)) {
                        paramCount++;
                    }
                } else {
                    field.isBlob();
                    if (first != 0) {
                        first = 0;
                    } else {
                        sql += ", ";
                    }
                    String valueSql;
                    // A nullable field whose start value is null is written as a literal NULL with
                    // no parameter. nullFlag makes sure the WHERE clause is still added even when
                    // no parameter was counted.
                    if (field.getNullable() && dbCursor.getStartValues().isNull(idx)) {
                        valueSql = String.format("%1$s", "NULL");
                        nullFlag = 1;
                    } else {
                        if (field.getType() == FieldType2.DATE_STRING && mapSqlType(table, field) != ConvertType.DATE_TO_SQLCHAR
                                || field.getType() == FieldType2.TIME_STRING && mapSqlType(table, field) == ConvertType.DATE_TO_DATE) {
                            if (field.getOffset() != 0L) {
                                valueSql = String.format("%1$s", "DATETIME(?)");
                            } else if (field.getType() == FieldType2.TIME_STRING) {
                                valueSql = String.format("%1$s", " TIME(?)");
                            } else {
                                valueSql = String.format("%1$s", " DATE(?)");
                            }
                        } else {
                            valueSql = String.format("%1$s", "?");
                        }
                        paramCount++;
                    }
                    // Delimiter 'Y' makes the column accumulate: the new value is added to the
                    // current one, and a NULL current value counts as 0.
                    if (field.getDelimiter() == 'Y') {
                        sql += String.format("%1$s = IFNULL(%2$s, 0) + %3$s", colName, colName, valueSql);
                    } else {
                        sql += String.format("%1$s = %2$s", colName, valueSql);
                    }
                }
            }
        }
        // The WHERE clause is added only when something was set. Its parameters are added to the
        // count, so the return value is the total number of binds.
        if (paramCount > 0 || nullFlag != 0) {
            if (column.nullable) {
                sql += " WHERE ";
                paramCount += buildWhereView(dbCursor, dbCursor.getOptions().getRowKey(), 0);
            } else {
                sql += String.format(" WHERE %1$s = ?", "rowid");
                paramCount++;
            }
        }
        Logger.getInstance().logDev("BuildUpdateStmt(): <<<<<\n\tSQL: %1$s", sql);
        return paramCount;
    }

}
