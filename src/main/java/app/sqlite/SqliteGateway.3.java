package app.sqlite;

import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import app.common.FieldType2;
import app.common.Logger;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SQLite gateway: cursors, ranges and the statements built for them.
 */
public class SqliteGateway implements DatabaseApi {
    public String sql;
    public String extraSql;
    public long lastErr;
    public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
    public HashMap<String, DatabaseInfo> databasesByName = new HashMap<>();
    public ArrayList<CursorBinding> cursorSlots = new ArrayList<>();
    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
    public ArrayList<CursorHandle> statements = new ArrayList<>();
    public SqlExecutor executor = new SqlExecutor(this);
    public boolean useTransaction = false;

    /**
     * Counts the fields that have to be selected in addition to the cursor's own fields.
     *
     * @param cursor Cursor For Query
     * @return number of extra fields
     */
    public final int countExtraFields(QueryContext cursor) {
        Table table = cursor.getOptions().table;
        Holder<CursorState> cursorStateWrapper = new Holder<>(cursorStates.get(cursor));
        CursorState cursorState = cursorStateWrapper.value;
        Holder<SqlColumn> infoHolder = new Holder<>(tableInfos.get(table));
        SqlColumn dbInfo = infoHolder.value;
        Logger.getInstance().logDev("CountExtraFlds(): >>>>>");
        cursorState.extraFieldCount = 0;
        int count;
        if (cursor.getOptions().keyIndex != null) {
            Logger.getInstance().logDev("CountExtraFlds(): key_idx is not null");
            if (dbInfo != null && dbInfo.nullable) {
                Index keyIndex = cursor.getOptions().keyIndex;
                count = 0;
                for (int i = 0; i < keyIndex.segments.size(); i++) {
                    DbField field = keyIndex.segments.get(i).getField();
                    if ((field.getType() != FieldType2.TIME_STRING || field.getLength() == 0L) && !isFieldSelected(cursor, field)) {
                        count++;
                    }
                }
            } else {
                count = 0;
            }
            // Stored before the segment pass below, because makeDbposSegArray places unselected
            // segments after the cursor values plus this many extra fields.
            cursorState.extraFieldCount = count;
            Logger.getInstance().logDev("CountExtraFlds(): meanwhile cnt = %1$s", Integer.valueOf(count));
        } else {
            count = 0;
        }
        // dbInfo is dereferenced here without the null check used above, so a table missing from
        // tableInfos throws at this point.
        if (dbInfo.nullable) {
            // segArray is built lazily and then kept; it is never rebuilt here, so positions
            // computed with an older extraFieldCount stay in use.
            if (cursorState.segArray == null) {
                makeDbposSegArray(cursor);
            }
            Index index = cursorState.index;
            int extraSegs = 0;
            for (int i = 0; i < index.segments.size(); i++) {
                // A position at or beyond the number of cursor values means the segment is not one
                // of the cursor's own columns and must be selected as well.
                if (cursorState.segArray.get(i).intValue() >= cursor.getOptions().getValues().size()) {
                    count++;
                    extraSegs++;
                }
            }
            cursorState.extraSegCount = extraSegs;
        } else {
            // Tables without the nullable flag get exactly one extra column, which matches the
            // rowid the range statement selects for them.
            count++;
        }
        Logger.getInstance().logDev("CountExtraFlds(): <<<<< count = %1$s", Integer.valueOf(count));
        return count;
    }

    /**
     * Returns the state of a cursor, creating it on first use, and initializes it.
     *
     * @param cursor Cursor For Query
     * @return the cursor's state
     */
    public final CursorState obtainCursorState(QueryContext cursor) {
        Holder<CursorState> holder = new Holder<>(null);
        // The existing state is reused, but init runs on every call, so callers get a freshly
        // initialized state each time.
        boolean isNew = (holder.value = cursorStates.get(cursor)) == null;
        CursorState cursorState = holder.value;
        if (isNew) {
            cursorState = new CursorState();
            cursorStates.put(cursor, cursorState);
        }
        cursorState.init(cursor, this);
        return cursorState;
    }

    /**
     * Checks whether every segment of the cursor's index is covered by the cursor's fields.
     *
     * @param cursor Cursor For Query
     * @return false if a segment is missing or one of its fields is not flagged
     */
    public final boolean isKeyComplete(QueryContext cursor) {
        Holder<CursorState> cursorStateWrapper = new Holder<>(cursorStates.get(cursor));
        CursorState cursorState = cursorStateWrapper.value;
        Holder<SqlColumn> infoHolder = new Holder<>(tableInfos.get(cursor.getOptions().table));
        SqlColumn dbInfo = infoHolder.value;
        Index index = cursorState.index;
        boolean complete = true;
        if (index != null) {
            // Segment positions are needed below to tell selected segments from appended ones.
            if (cursorState.segArray == null) {
                makeDbposSegArray(cursor);
            }
            // The cast to short does not change the index for any realistic segment count; it only
            // keeps the counter in short range.
            for (int i = 0; i < index.segments.size(); i++, i = (short) i) {
                IndexSegment segment = index.segments.get(i);
                // An unselected segment makes the key incomplete, unless it is the generated or
                // identity field, which the database supplies itself.
                if (cursorState.segArray.get(i).intValue() >= cursor.getOptions().getValues().size()
                        && segment.getField() != dbInfo.generatedField && segment.getField() != dbInfo.identityField) {
                    return false;
                }
                if (segment.getField() != dbInfo.generatedField && segment.getField() != dbInfo.identityField) {
                    for (int j = 0; j < cursor.getOptions().getValues().size(); j++) {
                        // Fields are compared by reference, so the match requires the same DbField
                        // object that the index segment holds.
                        if (cursor.getOptions().getValues().get(j) == segment.getField()
                                && !(Boolean) cursor.getOptions().getFieldFlags().get(j)) {
                            complete = false;
                            break;
                        }
                    }
                }
                if (!complete) {
                    return complete;
                }
            }
            return complete;
        }
        return complete;
    }

    public final ArrayList<Integer> createSegmentList(QueryContext cursor) {
        return new ArrayList<>();
    }

    /**
     * Maps every segment of the cursor's index to its position in the selected columns.
     *
     * @param cursor Cursor For Query
     * @return positions of the index segments
     */
    public ArrayList<Integer> makeDbposSegArray(QueryContext cursor) {
        Holder<CursorState> cursorStateWrapper = new Holder<>(cursorStates.get(cursor));
        CursorState cursorState = cursorStateWrapper.value;
        Index index = cursorState.index;
        // The first free column comes after the cursor's values and the extra key fields; with 5
        // values and 2 extra fields, unselected segments get positions 7, 8 and so on.
        int nextPos = cursor.getOptions().getValues().size() + cursorState.extraFieldCount;
        Logger.getInstance().logDev("Sql3MakeDbpoSegArray(): >>>>> segs - %1$s", Integer.valueOf(index.segments.size()));
        // The array is built once per cursor state; later calls return the cached list unchanged.
        if (cursorState.segArray == null) {
            cursorState.segArray = new ArrayList<>();
            for (int i = 0; i < index.segments.size(); i++) {
                DbField field = index.segments.get(i).getField();
                if (isFieldSelected(cursor, field)) {
                    cursorState.segArray.add(Integer.valueOf(getFieldPosition(cursor, field)));
                } else {
                    // fields outside the cursor are appended after the extra fields
                    cursorState.segArray.add(Integer.valueOf(nextPos));
                    nextPos++;
                }
            }
        }
        Logger.getInstance().logDev("Sql3MakeDbpoSegArray(): <<<<< ");
        return cursorState.segArray;
    }

    public final void setNewIdentity(QueryContext cursor) {
        Table table = cursor.getOptions().table;
        Holder<CursorState> cursorStateWrapper = new Holder<>(cursorStates.get(cursor));
        CursorState cursorState = cursorStateWrapper.value;
        Holder<SqlColumn> infoHolder = new Holder<>(tableInfos.get(table));
        SqlColumn dbInfo = infoHolder.value;
        Logger.getInstance().logDev("SQL3SetNewIdentity(): >>>>> ");
        Index index = cursorState.index;
        if (index != null) {
            if (cursorState.segArray == null) {
                makeDbposSegArray(cursor);
            }
            for (int i = 0; i < index.segments.size(); i++) {
                IndexSegment segment = index.segments.get(i);
                DbField field = segment.getField();
                // isFieldSelected is called for the identity segment, but its result is discarded.
                if (segment.getField() == dbInfo.identityField) {
                    isFieldSelected(cursor, field);
                }
            }
        }
        Logger.getInstance().logDev("SQL3SetNewIdentity(): <<<<< ");
    }

    /**
     * CrsrGetCurr
     * <p>
     * This routine reads a single record from a table considering existing
     * cursor filters.
     * </p>
     *
     * @param cursor Cursor For Query
     * @return result code
     */
    @Override
    public final ErrorCode fetchNext(QueryContext cursor) {
        CursorBinding cursorBinding;
        CursorState cursorState;
        ErrorCode retEvent = ErrorCode.ANY;
        int prepareRcode;
        DatabaseInfo activeDb = null;
        Sqlda ddaOutput;
        int length;
        CursorHandle sqlCsr;
        Holder<CursorState> cursorStateWrapper = new Holder<>(cursorStates.get(cursor));
        cursorState = cursorStateWrapper.value;

        int intData;
        Logger.getInstance().logSupport(true, "CrsrGetCurr(): >>>>>");

        // The parameter and output descriptors are created once per cursor state and reused across
        // calls.
        if (cursorState.keyH == null) {
            cursorState.keyH = new Sqlda(this);
        }

        if (cursorState.keyG == null) {
            cursorState.keyG = new Sqlda(this);
        }

        Holder<SqlColumn> infoHolder = new Holder<>(tableInfos.get(cursor.getOptions().table));
        SqlColumn dbInfo = infoHolder.value;
        // hasInfo only guards the database lookup; dbInfo and activeDb are dereferenced right
        // after regardless, so a table without info fails here.
        boolean hasInfo = dbInfo != null;

        if (hasInfo) {
            activeDb = databasesByName.get(dbInfo.sqlName);
        }

        Logger.getInstance().logSupport(true, "CrsrGetCurr(): database = %1$s, table name = %2$s, lock = %3$s",
                activeDb.name, dbInfo.sqlType,
                cursor.getOptions().hasFlag(CursorFlag.CURSOR_LOCK) ? "TRUE" : "FALSE");

        lastErr = 0L;
        // The returned slot index is written back into cursor state, so the same slot is reused on
        // the next call.
        int cursorIndex = cursorState.posB = allocCursor("Gcurr", cursorState.posB);
        cursorBinding = cursorSlots.get(cursorIndex);
        // Locking and non-locking reads use separately cached statements, because their SQL
        // differs.
        if (cursor.getOptions().hasFlag(CursorFlag.CURSOR_LOCK)) {
            cursorIndex = cursorState.posK = allocStmt("sGcurrlock", cursorState.posK, dbInfo.sqlName);
            sqlCsr = statements.get(cursorIndex);
        } else {
            cursorIndex = cursorState.posJ = allocStmt("sGcurr", cursorState.posJ, dbInfo.sqlName);
            sqlCsr = statements.get(cursorIndex);
        }

        cursorState.endRange = cursor.getOptions().isLockRequested();

        // A transaction is opened at most once per database, and only when useTransaction is set;
        // a failed begin leaves prepareRcode at -4, so nothing is executed.
        if (useTransaction && !activeDb.inTransaction) {
            int result = executor.beginTransaction(activeDb);
            if (result != 0) {
                prepareRcode = -4;
            } else {
                activeDb.inTransaction = true;
                prepareRcode = 0;
            }
        } else {
            prepareRcode = 0;
        }

        // Statements are closed after the fetch only when no transaction is in use.
        boolean isTransactionPending = !useTransaction;
        String schemaName = "";
        int rangesApplied;

        if (cursor.getJoinType() == JoinType.JOIN && cursor.getRanges().size() > 0) {
            // The bias is -1 until the cursor has been readied or prepared, and 0 after that.
            rangesApplied = buildRanges(cursor, true, !cursorState.isReady && !cursorState.isPrepared ? -1 : 0);
            // This compares references, not contents, so a string with equal text that is a
            // different object still counts as a change and replaces joinTable.
            boolean joinChanged = TextUtils.isNullOrEmpty(cursorState.joinTable) || cursorState.joinTable != sql;
            if (joinChanged) {
                cursorState.joinTable = "";
                if (!TextUtils.isNullOrEmpty(sql)) {
                    cursorState.joinTable = sql;
                }
            }
        } else {
            rangesApplied = 0;
        }

        if (dbInfo.nullable) {
            // buildRanges leaves its WHERE text in the sql field, and that text is captured just
            // below as typeName.
            intData = buildRanges(cursor, cursor.getOptions().isLockRequested(), 0);
        } else {
            intData = 1;
        }

        String oldValue = cursorState.typeName;
        // This also uses a reference test: any new sql object forces the statement to be rebuilt
        // and prepared again.
        boolean tnWasChanged = !(oldValue != null && oldValue == sql);
        if (tnWasChanged) {
            cursorState.typeName = sql;
        }

        // The statement is reused only if it is already open and the range text object is the same
        // one as before.
        if (sqlCsr.isOpenK && !tnWasChanged) {
            // the prepared statement is still valid: only rebind the parameters
            if (rangesApplied > 0) {
                cursorBinding.input.range(cursor, 1, true);
            }
            cursorBinding.input.fromDbpos(cursor, rangesApplied, cursor.getOptions().isLockRequested(), false, true);
            if (!sqlCsr.isClosed) {
                prepareRcode = executor.prepare(databasesByName.get(dbInfo.sqlName), sqlCsr, cursorBinding);
            }
        } else {
            if (sqlCsr.isClosed) {
                executor.closeStatement(databasesByName.get(dbInfo.sqlName), sqlCsr);
            }
            if (cursorBinding.output != null) {
                cursorBinding.output.free();
            }
            if (cursorBinding.input != null) {
                cursorBinding.input.free();
            }
            if (dbInfo.nullable) {
                // The output descriptor has one entry per cursor value; the input descriptor holds
                // the range parameters plus the extra position parameters.
                cursorState.keyH.allocate(cursor.getOptions().getValues().size());
                ddaOutput = cursorBinding.output = cursorState.keyH;
                ddaOutput.currOutput(cursor);
                cursorState.isOpen = cursor.getOptions().hasFlag(CursorFlag.CURSOR_LOCK);
                length = (intData + rangesApplied);
                if (length > 0) {
                    if (cursorState.keyG == null) {
                        cursorState.keyG = new Sqlda(this);
                    }
                    cursorState.keyG.allocate(length);
                }

                cursorBinding.input = cursorState.keyG;

                if (!TextUtils.isNullOrEmpty(cursorState.filter)) {
                    if (cursor.getJoinType() == JoinType.JOIN) {
                        sql = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", cursorState.defaultValue, cursorState.filter, cursorState.orderBy);
                    } else {
                        sql = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", cursorState.defaultValue, cursorState.filter, cursorState.groupBy);
                    }
                } else {
                    // With no filter, the %2$s placeholder inserts the empty or null filter
                    // directly, with no comma in front of it.
                    sql = String.format("SELECT %1$s%2$s FROM %3$s WHERE", cursorState.defaultValue, cursorState.filter, cursorState.groupBy);
                }
                if (cursor.getJoinType() == JoinType.JOIN && cursorState.joinTable != null) {
                    sql = sql + String.format(" (%1$s) AND (%2$s)", cursorState.joinTable, cursorState.typeName);
                } else {
                    sql = sql + String.format(" (%1$s)", cursorState.typeName);
                }
                if (cursor.getJoinType() == JoinType.JOIN && cursorState.joinKey != null) {
                    sql = sql + String.format(" AND (%1$s)", cursorState.joinKey);
                }
            } else {
                if (cursor.getJoinType() == JoinType.JOIN) {
                    length = cursor.getOptions().getValues().size();
                    cursorState.keyH.allocate(length);
                } else {
                    length = cursor.getOptions().getValues().size();
                    cursorState.keyH.allocate(length);
                }
                ddaOutput = cursorBinding.output = cursorState.keyH;
                ddaOutput.currOutput(cursor);
                // For non-nullable tables the row is found by rowid: one parameter follows the
                // range parameters and is reset to hold the rowid.
                cursorState.keyG.allocate(rangesApplied + 1);
                ddaOutput = cursorBinding.input = cursorState.keyG;
                ddaOutput.sqlvars.get(rangesApplied).resetToRowid();
                if (cursor.getJoinType() == JoinType.JOIN) {
                    schemaName = String.format("%1$s.", cursorState.fieldIndexes.get(0));
                }
                if (!TextUtils.isNullOrEmpty(cursorState.filter)) {
                    if (cursor.getJoinType() == JoinType.JOIN) {
                        sql = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", cursorState.defaultValue, cursorState.filter, cursorState.orderBy);
                    } else {
                        sql = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", cursorState.defaultValue, cursorState.filter, cursorState.groupBy);
                    }
                } else {
                    // The format has only two placeholders, so schemaName is passed but never
                    // inserted into the text.
                    sql = String.format("SELECT %1$s FROM %2$s WHERE", cursorState.defaultValue, cursorState.groupBy, schemaName);
                }
                if (cursor.getJoinType() == JoinType.JOIN && cursorState.joinTable != null) {
                    sql = sql + String.format(" (%1$s) AND %2$srowid = ?", cursorState.joinTable, schemaName);
                } else {
                    sql = sql + String.format(" %1$srowid = ?", schemaName);
                }
                if (cursor.getJoinType() == JoinType.JOIN && cursorState.joinKey != null) {
                    sql = sql + String.format(" AND (%1$s)", cursorState.joinKey);
                }
            }
            // The new text is stored only when the statement is not yet open or the range text has
            // changed.
            if (!sqlCsr.isOpenK || tnWasChanged) {
                sqlCsr.sql = sql;
            }
            cursorBinding.index = sqlCsr.cursorId;
            ddaOutput = cursorBinding.input = cursorState.keyG;
            if (rangesApplied > 0) {
                ddaOutput.range(cursor, 1, false);
            }
            cursorBinding.input.fromDbpos(cursor, rangesApplied, cursor.getOptions().isLockRequested(), false, false);
            prepareRcode = executor.prepare(databasesByName.get(dbInfo.sqlName), sqlCsr, cursorBinding);
        }

        if (prepareRcode == 0) {
            if (cursor.getOptions().hasFlag(CursorFlag.CURSOR_LOCK)) {
                // The binding is pointed back at the statement slot chosen above, not at the
                // statement's cursorId.
                cursorBinding.index = cursorState.posK;
            } else {
                cursorBinding.index = cursorState.posJ;
            }

            Holder<Integer> length2Holder = new Holder<>(0);
            prepareRcode = executor.executeQuery(cursorBinding.input, sqlCsr, databasesByName.get(dbInfo.sqlName), length2Holder, false);
            length2Holder.value.intValue();
            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                // The expanded statement is built only for logging, and only at SUPPORT level or
                // higher.
                buildSql(sqlCsr.sql, cursor.getOptions().table, cursorBinding.input, sqlCsr, false);
                Logger.getInstance().logSupport(true, "\tSTMT: %s", sqlCsr.statement);
            }
        } else {
            retEvent = ErrorCode.BAD_SQL_COMMAND;
        }

        if (prepareRcode == 0) {
            long savedCount;
            // keyA's count is shrunk to the output's column count only for the duration of the
            // fetch, then restored so later range fetches see the full width.
            if (!dbInfo.nullable) {
                // fetch only as many columns as the output describes
                Sqlda keyA = cursorState.keyA;
                savedCount = keyA.count;
                keyA.count = cursorBinding.output.count;
            } else {
                savedCount = 0L;
            }
            prepareRcode = executor.fetch(cursorBinding, cursorState.keyA);
            if (!dbInfo.nullable) {
                cursorState.keyA.count = (int) savedCount;
            }
            // A failed fetch means the current row could not be read again, so it is reported as a
            // lost record.
            if (prepareRcode != 0) {
                executor.closeStatement(databasesByName.get(dbInfo.sqlName), sqlCsr);
                retEvent = ErrorCode.LOST_RECORD;
            }
            if (prepareRcode == 0) {
                cursorState.keyA.toBuffer(cursor);
                cursorState.keyA.indicatorsToBuffer(cursor, true);
            }
            if (isTransactionPending && sqlCsr.isClosed) {
                prepareRcode = executor.closeStatement(databasesByName.get(dbInfo.sqlName), sqlCsr);
            }
        } else if (sqlCsr.isClosed) {
            prepareRcode = executor.closeStatement(databasesByName.get(dbInfo.sqlName), sqlCsr);
        }

        // Busy and Locked results recorded in lastErr override the result code with FILE_LOCKED,
        // even after a row was fetched successfully.
        switch (ResultCode.fromCode((int) lastErr)) {
            case Busy:
            case Locked:
                retEvent = ErrorCode.FILE_LOCKED;
                break;
            default:
                break;
        }
        if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0
                && Logger.getInstance().getLevel() != Logger.LogLevel.BASIC && prepareRcode == 0) {
            SqlLog.logSqlda(cursorState.keyA, " output sqlda for get current");
        }
        Logger.getInstance().logSupport(true, "CrsrGetCurr(): <<<<< returnCode = %d\n", Integer.valueOf(retEvent.getCode()));
        return retEvent;
    }

    /**
     * CrsrClose
     *
     * <pre>
     * Close a cursor: closes the range statement of the cursor if it is still open.
     * </pre>
     *
     * @param cursor Cursor object to close
     * @return the result code 0
     */
    @Override
    public final ErrorCode closeCursor(QueryContext cursor) {
        // Only cursor ranges that do not come from the view range option use slot posA; the rest
        // use posZ, mirroring how ranges were opened.
        boolean isViewRange = !cursor.getOptions().getRange().isEmpty();
        boolean xBit = (cursor.getRanges().size() > 0) && !isViewRange;
        ErrorCode retcode = ErrorCode.fromCode(0);
        int csrIndex;
        CursorHandle sqlCsr;
        CursorState cursorState;
        CursorBinding cursorBinding;

        Logger.getInstance().logSupport(true, "CrsrClose(): >>>>>");

        Holder<CursorState> cursorStateWrapper = new Holder<>(cursorStates.get(cursor));
        cursorState = cursorStateWrapper.value;

        Holder<SqlColumn> infoHolder = new Holder<>(tableInfos.get(cursor.getOptions().table));
        SqlColumn dbInfo = infoHolder.value;
        boolean nullable = dbInfo != null;

        // The slot is looked up only when the range count is exactly 1; in every case the method
        // returns code 0.
        if (nullable && cursor.getOptions().getRangeCount() == 1) {
            if (xBit) {
                csrIndex = cursorState.posA = allocCursor("Range", cursorState.posA);
                cursorBinding = cursorSlots.get(csrIndex);
            } else {
                csrIndex = cursorState.posZ = allocCursor("Range", cursorState.posZ);
                cursorBinding = cursorSlots.get(csrIndex);
            }
            csrIndex = cursorBinding.index;
            // Slot index 0 is treated as "no statement", so only positive indexes are closed.
            if (csrIndex > 0) {
                sqlCsr = statements.get(csrIndex);
                if (sqlCsr.isClosed) {
                    executor.closeStatement(databasesByName.get(dbInfo.sqlName), sqlCsr);
                }
            }
        }
        Logger.getInstance().logSupport(true, "CrsrClose(): <<<<< retcode = RET_OK\n");
        return retcode;
    }

    /**
     * RangeOpen
     * <pre>
     * Open a cursor for a set a filters.
     * </pre>
     *
     * @param cursor    Cursor to open
     * @param ascending Ascending direction
     * @return result code of executing the range statement, 0 if the range statement could not be built
     */
    public final int openRange(QueryContext cursor, boolean ascending) {
        int prepareRcode;
        CursorHandle sqlCsr;
        String columnBuffer;
        boolean firsttime;
        CursorState cursorState;
        CursorBinding cursorBinding;

        Holder<CursorState> cursorStateWrapper = new Holder<>(cursorStates.get(cursor));
        cursorState = cursorStateWrapper.value;
        Holder<SqlColumn> infoHolder = new Holder<>(tableInfos.get(cursor.getOptions().table));
        SqlColumn dbInfo = infoHolder.value;

        Logger.getInstance().logDev("RangeOpen(): >>>>> Sql3Dbd.isView = %1$s, crsr->rngs = %2$s",
                Boolean.valueOf(dbInfo.nullable), Integer.valueOf(cursorState.posP));
        int csrIndex = cursorState.posA = allocCursor("Range", cursorState.posA);
        cursorBinding = cursorSlots.get(csrIndex);
        cursorBinding.done = true;
        // Without a filter there are no extra parameters; otherwise the count comes from the
        // filter SQL in the sql field.
        if (cursor.filter == null) {
            cursorState.posQ = 0;
            firsttime = false;
        } else {
            closeHandle(cursor);
            cursorState.posQ = countParameters(cursor, sql);
            // Again a reference comparison: a new sql object marks the statement for a rebuild.
            if (TextUtils.isNullOrEmpty(cursorState.joinAlias) || cursorState.joinAlias != sql) {
                cursorState.joinAlias = sql;
                firsttime = true;
            } else {
                firsttime = false;
            }
        }
        int rbias;
        // The bias passed to buildRanges is 0 once the cursor is ready, and -1 before that.
        if (cursorState.isReady) {
            rbias = 0;
        } else {
            rbias = -1;
        }
        if (cursor.getJoinType() == JoinType.JOIN) {
            int extraPos = buildRanges(cursor, true, rbias);
            if (!cursorState.isReady) {
                // The join parameter count is recorded only on the first open, before the cursor
                // is ready.
                cursorState.posS = extraPos;
            }
            cursorState.joinTable = "";
            if (!TextUtils.isNullOrEmpty(sql)) {
                cursorState.joinTable = sql;
            } else {
                cursorState.joinTable = "";
            }
        }
        // A result of -1 from buildRanges means the range SQL could not be built; the method
        // returns 0 and does not execute anything.
        if ((cursorState.posP = buildRanges(cursor, false, rbias)) == -1) {
            Logger.getInstance().logDev("RangeOpen(): <<<<< range statement error");
            return 0;
        }
        String oldSqlText = cursorState.sqlText;
        // The statement is rebuilt when the stored range text differs by reference or when the
        // first name entry is not empty.
        if (oldSqlText != null && (oldSqlText != sql || !TextUtils.isNullOrEmpty(cursorState.names.get(0)))) {
            firsttime = true;
        }
        // Ascending and descending ranges keep separate statements, each with its own ORDER BY
        // column list.
        if (ascending) {
            csrIndex = cursorState.posG = allocStmt("sRngA", cursorState.posG, dbInfo.sqlName);
            sqlCsr = statements.get(csrIndex);
            columnBuffer = cursorState.tableName;
        } else {
            csrIndex = cursorState.posH = allocStmt("sRngD", cursorState.posH, dbInfo.sqlName);
            sqlCsr = statements.get(csrIndex);
            columnBuffer = cursorState.indexName;
        }
        // The open check uses the statement found through cursorId, not sqlCsr directly; the two
        // differ only if that id points at another slot.
        if (!firsttime && statements.get(sqlCsr.cursorId).isOpenK) {
            // the prepared statement is reused: only rebind the range parameters
            cursorBinding.index = sqlCsr.cursorId;
            Sqlda rangeSqlda = cursorBinding.input = cursorState.keyC;
            if (cursorState.posP > 0) {
                rangeSqlda.rangeByJoin(cursor, cursorState, true);
            }
            if (cursorState.posQ > 0) {
                Sqlda keyC = cursorState.keyC;
                // Filter parameters are stored right after the posP range parameters.
                keyC.reserved(cursor, keyC.sqlvars.get(cursorState.posP), true);
            }
        } else {
            if (sqlCsr.isClosed) {
                executor.closeStatement(databasesByName.get(dbInfo.sqlName), sqlCsr);
            } else {
                boolean isPrepared = sqlCsr.isOpenK;
            }
            cursorBinding.index = sqlCsr.cursorId;
            String qual;
            boolean hasQual;
            // WHERE is left out only when there is no range text and there is either no join or a
            // join with an empty joinKey.
            if (TextUtils.isNullOrEmpty(sql) && (cursor.getJoinType() != JoinType.JOIN
                    || cursor.getJoinType() == JoinType.JOIN && TextUtils.isNullOrEmpty(cursorState.joinKey))) {
                qual = "";
                hasQual = false;
            } else {
                qual = "WHERE";
                hasQual = true;
            }

            Logger.getInstance().logDev("RangeOpen(): crsr->rngs = %1$s", Integer.valueOf(cursorState.posP));
            cursorState.sqlText = sql;
            String joineingWord = ((!TextUtils.isNullOrEmpty(cursorState.joinKey)) && !TextUtils.isNullOrEmpty(sql)) ? "AND" : "";
            if (TextUtils.isNullOrEmpty(cursorState.joinKey)) {
                cursorState.joinKey = "";
            }
            String joinQual;
            if (cursor.getJoinType() == JoinType.JOIN) {
                joinQual = "";
            } else {
                joinQual = "rowid";
            }
            sql = String.format("SELECT %1$s", cursorState.defaultValue);
            if (!TextUtils.isNullOrEmpty(cursorState.filter)) {
                if (cursor.getOptions().getValues().size() == 0) {
                    sql = sql + String.format("%1$s", cursorState.filter);
                } else {
                    sql = sql + String.format(", %1$s ", cursorState.filter);
                }
            }
            // Non-nullable tables also select rowid, which is later used to fetch the current row
            // again.
            if (!dbInfo.nullable) {
                if (cursor.getOptions().getValues().size() == 0 && cursorState.filter.length() == 0) {
                    sql = sql + String.format(" %1$s ", "rowid");
                } else {
                    sql = sql + String.format(" %1$s%2$s ", joinQual.isEmpty() ? "" : ",", joinQual);
                }
            }
            sql = sql + String.format("FROM %1$s ", cursorState.hint);
            if (hasQual) {
                sql = sql + String.format("%1$s %2$s %3$s %4$s ", qual, cursorState.sqlText, joineingWord, cursorState.joinKey);
            }
            if (!TextUtils.isNullOrEmpty(cursorState.joinAlias) && cursorState.joinAlias.trim().length() != 0) {
                if (hasQual) {
                    sql = sql + String.format(" AND (%1$s) ", cursorState.joinAlias);
                } else {
                    sql = sql + String.format(" WHERE (%1$s) ", cursorState.joinAlias);
                }
            }
            if (columnBuffer != null) {
                sql = sql + String.format(" ORDER BY %1$s", columnBuffer);
            }

            if (TextUtils.isNullOrEmpty(cursorState.joinKey)) {
                cursorState.joinKey = "";
            }
            sqlCsr.sql = sql;
            // The parameter descriptor holds the range parameters followed by the filter
            // parameters, for example 2 + 1 = 3 entries.
            int length = cursorState.posP + cursorState.posQ;
            if (length > 0) {
                cursorState.keyC.allocate(length);
            }
            if (cursorState.posP > 0) {
                cursorState.keyC.rangeByJoin(cursor, cursorState, false);
            }
            if (cursorState.posQ > 0) {
                Sqlda keyC = cursorState.keyC;
                keyC.reserved(cursor, keyC.sqlvars.get(cursorState.posP), false);
            }
            if (cursorState.keyC != null && Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0
                    && Logger.getInstance().getLevel() != Logger.LogLevel.BASIC) {
                SqlLog.logSqlda(cursorState.keyC, "parameter sqlda for ranges");
            }

            cursorBinding.input = cursorState.keyC;
            cursorBinding.output = cursorState.keyA;
            int tablePos = dbInfo.position;
        }
        // The statement is executed on both paths, whether it was reused or rebuilt; the value
        // returned by executeQuery becomes the method's result.
        Holder<Integer> length2Holder = new Holder<>(0);
        prepareRcode = executor.executeQuery(cursorBinding.input, sqlCsr, databasesByName.get(dbInfo.sqlName), length2Holder, false);
        length2Holder.value.intValue();
        if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
            buildSql(sqlCsr.sql, cursor.getOptions().table, cursorBinding.input, sqlCsr, false);
            Logger.getInstance().logSupport(true, "\tSTMT: %1$s", sqlCsr.statement);
        }
        Logger.getInstance().logDev("RangeOpen(): <<<<<");
        return prepareRcode;
    }
}
