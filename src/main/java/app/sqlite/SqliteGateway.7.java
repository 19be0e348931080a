package app.sqlite;

import app.common.FieldType2;
import app.common.Logger;
import app.common.RecoveryMode;
import app.common.ValueKind;
import app.common.FieldType;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps tables, database names and query contexts to per-cursor state and builds SQL text in the
 * shared sql field, so methods that append to sql depend on the caller having reset it first.
 */
public class SqliteGateway implements DatabaseApi {
    public String sql;
    public String errorMessage;
    public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
    public HashMap<String, DbHandle> databasesByName = new HashMap<>();
    public ArrayList<CursorBinding> cursorSlots = new ArrayList<>();
    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
    public ArrayList<CursorHandle> statements = new ArrayList<>();
    public SqliteLib executor = new SqliteLib(this);
    public int defaultFieldIndex = 0;

    /**
     * Fills keyE with one variable per index segment, plus a trailing rowid variable when the key
     * alone cannot identify a row, so keyE must hold at least segments + 1 entries in that case.
     */
    public final void buildSqlDaKey(QueryContext qctx, Index idx, ArrayList<SqlVar> keyE, boolean isStart) {
        Table table    = qctx.getOptions().table;
        SqlField     sqlnperg   = new SqlField();
        Holder<CursorState> h = new Holder<>(null);
        CursorState       crsr   = cursorStates.get(qctx);

        h.value = crsr;
        Holder<SqlColumn> t1 = new Holder<>(null);
        SqlColumn         table_info     = tableInfos.get(table);

        t1.value = table_info;
        Logger.getInstance().logDev("SQL3SqldaGetKey(): >>>>> ");

        // isUniqueKey comes from the index flag, while IdxUnique comes from the key nullability
        // check; both feed the rowid decision after the loop.
        boolean isUniqueKey = idx.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK);
        boolean IdxUnique   = isKeyNullable(qctx, true);

        // Null indicators are initialised only when building a start key; the examined result is
        // not used further here.
        if(isStart){
            Holder<Boolean> examined = new Holder<>(false);
            initCursorNullIndicators(crsr, qctx, false, examined);
            boolean totalCheck = examined.value;
        }
        short i = 0;
        String convertedValue = null;
        IndexSegment   currentKeySegment;

        for (int j = 0; j < idx.segments.size(); j++) {

            currentKeySegment = idx.segments.get(j);
            sqlnperg.fieldName = currentKeySegment.getField().getTitle();

            /* set data area to key for sorting */
            DbField    keyperg;
            keyperg = currentKeySegment.getField();

            Logger.getInstance().logDev("SQL3SqldaGetKey(): " +
                    "fld_idx = %1$s, name = %2$s", qctx.indexOfColumn(currentKeySegment.getField()),sqlnperg.fieldName);

            // Zero-terminated types store their terminator in the display length, so the key size
            // drops by 1 for ALPHA_ZSTRING and by 2 for UNICODE_ZSTRING, e.g. a display length of
            // 11 gives a size of 10 or 9.
            sqlnperg.sizeA = keyperg.getDisplayLength();
            if (keyperg.getType() == FieldType2.ALPHA_ZSTRING) {
                sqlnperg.sizeA--;  /* remove the NULL */
            }

            if (keyperg.getType() == FieldType2.UNICODE_ZSTRING) {
                sqlnperg.sizeA -= 2;  /* remove the NULL */
            }

            // i runs one ahead of the segment being filled, so keyE.get(i - 1) is the current
            // segment's variable and, after the loop, i is the slot for the rowid.
            i++;

            sqlnperg.column = keyE.get(i - 1);
            sqlnperg.range = currentKeySegment.getField();
            sqlnperg.cursorRef = qctx;
            sqlnperg.dataType = qctx.getOptions().table;
            sqlnperg.blobKind = keyperg.getType();
            sqlnperg.sizeD = keyperg.getPosition();
            sqlnperg.sizeE = keyperg.getOrder();
            sqlnperg.nullFlag = keyperg.getNullable();
            // sizeC holds the position of the segment whose field number equals this field's
            // offset, -1 when there is no offset or no such segment, and -2 for a time kept in a
            // text field.
            if (keyperg.getOffset() != 0) {
                if (keyperg.getType() != FieldType2.TIME_STRING) {

                    int k = 0;

                    // find the segment whose field number matches the offset
                    while ((k < idx.segments.size()) && (idx.segments.get(k).getField().getNumber() != keyperg.getOffset())) {
                        k++;
                    }

                    if (k < idx.segments.size()) {
                        sqlnperg.sizeC = k;
                    } else {
                        sqlnperg.sizeC = -1;

                    }
                } else {
                    sqlnperg.sizeC = -2;    // time saved in text field at pos->offset

                }
            } else {
                sqlnperg.sizeC = -1;
            }

            // Only the start key carries real values; otherwise only the type and length mapping
            // is filled in.
            if (isStart) {
                /* only if varchar convert date internal value to sql convert type*/
                boolean convertDateString =
                        ((keyperg.getType() == FieldType2.DATE_STRING) && (mapSqlType(table, currentKeySegment.getField()) != ConvertType.DATE_TO_SQLCHAR)) ||
                                ((keyperg.getType() == FieldType2.TIME_STRING) && (mapSqlType(table, currentKeySegment.getField()) == ConvertType.DATE_TO_DATE));

                getCursorIndex(qctx, currentKeySegment.getField());
                // sizeB takes the length slot of this field's column in the cursor, not its
                // segment position.
                sqlnperg.sizeB = crsr.lengths.get(qctx.indexOfColumn(currentKeySegment.getField()));

                sqlnperg.value = qctx.getStartValues().setValue(qctx.indexOfColumn(keyperg));

                if (convertDateString) {
                    Holder<SqlField> e = new Holder<>(sqlnperg);
                    fillSqlVar(e, true, true, false);
                    // fillSqlVar may change type mapping on the field, so the holder's value is
                    // copied back before it is used again.
                    sqlnperg = e.value;   /* write back changes (type mapping) */

                    Holder<String> comp = new Holder<>(convertedValue);

                    // With a non-zero offset even a time field goes through the date conversion,
                    // since its time part lives elsewhere.
                    if (keyperg.getOffset() != 0) {
                        dateToInternal((String) sqlnperg.value, comp, keyperg.getFormat());
                        convertedValue = comp.value;
                    } else {
                        if (keyperg.getType() == FieldType2.TIME_STRING) {
                            timeToInternal((String) sqlnperg.value, comp);
                            convertedValue = comp.value;
                        } else {
                            dateToInternal((String) sqlnperg.value, comp, keyperg.getFormat());
                            convertedValue = comp.value;
                        }
                    }
                    sqlnperg.column.dataValue = convertedValue;
                } else {
                    // i - 1 is the current segment's position, matching the keyE entry that was
                    // assigned above.
                    fillSqlVarValue(sqlnperg.column, sqlnperg, i - 1, false, 3);
                }
            } else {
                Holder<SqlField> e = new Holder<>(sqlnperg);
                fillSqlVar(e, false, false, false);
                sqlnperg = e.value;   /* write back changes (type mapping) */

            }
        }

        // A rowid is appended when the index is not unique, or is unique but its key can be null,
        // and the table itself is not nullable.
        if (((!isUniqueKey) || (isUniqueKey && IdxUnique)) && (!table_info.nullable))  /* ROWID only if nessecary */ {
            /* TID as unique rowid ( if not already a unique key or nullable ) */
            Logger.getInstance().logDev("SQL3SqldaGetKey(): using sqlvar[%1$s] for TID", i);

            // keyE.get(i) is the slot right after the last segment, so keyE must have room for it.
            sqlnperg.column = keyE.get(i);
            sqlnperg.fieldName = "rowid";
            sqlnperg.blobKind = FieldType2.fromCode(0);
            sqlnperg.sizeD = 0;
            sqlnperg.sizeE = 0;
            sqlnperg.cursorRef = qctx;
            sqlnperg.dataType = qctx.getOptions().table;
            sqlnperg.nullFlag = false;
            sqlnperg.sizeA = 4;   /* rowid */
            sqlnperg.sizeC = -1;  /* no ind for tid */
            // For a part of an outer join, the length slot is taken by position i; otherwise the
            // gateway-wide defaultFieldIndex is used.
            if (qctx.getJoinType() == JoinType.PART_OF_OUTER) {
                sqlnperg.sizeB = crsr.lengths.get(i);
            } else {
                sqlnperg.sizeB = defaultFieldIndex;
            }

            // The rowid type is set before fillSqlVar so that it skips column type mapping for
            // this variable.
            sqlnperg.column.sqlVarType = SqlType.SQL3TYPE_ROWID;
            sqlnperg.column.isNullable = false;
            sqlnperg.column.varName = "SQL3TYPE_ROWID";
            sqlnperg.column.affinity = AffinityType.TYPE_AFFINITY_INTEGER;

            Holder<SqlField> e = new Holder<>(sqlnperg);
            fillSqlVar(e, false, false, false);
            sqlnperg = e.value;   /* write back changes (type mapping) */

            Logger.getInstance().logDev("SQL3SqldaGetKey():  table with non unique sort key - " +
                    "using TID as unique rowid");
        }
        Logger.getInstance().logDev("SQL3SqldaGetKey(): <<<<< ");
    }

    /**
     * Sets column type, length, indicator and value on e.value.column; MondoMapping and sizeValue
     * only pass through to mapColumnType, and name selects blob type naming.
     */
    public final void fillSqlVar(Holder<SqlField> e, boolean MondoMapping, boolean sizeValue, boolean name) {
        /*
         * fills the sql variable of the field with column type, length and value
         */

        String varName   = "";

        int length = e.value.sizeA;


        Holder<CursorState> h = new Holder<>(null);
        CursorState       crsr   = cursorStates.get(e.value.cursorRef);

        h.value = crsr;

        Logger.getInstance().logDev("SqlvarFill(): >>>>> sql3Field.Name = %1$s, " +
                "sql3Field.getStorage() = %2$s, sql3Field.FieldLen = %3$s", e.value.fieldName, e.value.blobKind, e.value.sizeA);

        e.value.column.sqlNameVar = e.value.fieldName;

        if (name && e.value.isBlob()) {
            /* if nametype is set and field is of type blob */

            Holder<String> blobTypeName = new Holder<>(null);
            Holder<Integer> blobLength = new Holder<>(length);
            Holder<SqlType> blobSqlType = new Holder<>(e.value.column.sqlVarType);
            Holder<ConvertType> blobMondoType = new Holder<>(e.value.column.typeMode);
            Holder<AffinityType> blobAffinity = new Holder<>(e.value.column.affinity);

            getBlobType(e.value.range, blobTypeName, blobLength, blobSqlType, blobMondoType, blobAffinity);

            length  = blobLength.value;

            e.value.column.sqlVarType = blobSqlType.value;
            e.value.column.typeMode = blobMondoType.value;
            e.value.column.affinity = blobAffinity.value;

            e.value.column.isNullable = true;   // allow null for all blob cols

            // name is always true inside this branch, so the length from getBlobType is replaced
            // by the field's own sizeA.
            if (name) {
                length = e.value.sizeA;
            }
        } else {
            if (e.value.column.sqlVarType != SqlType.SQL3TYPE_ROWID) { /* not rowid handling */

                Holder<String> mappedColumnName = new Holder<>(null);
                Holder<Integer> mappedColumnLength = new Holder<>(length);
                Holder<String> mappedVarName = new Holder<>("");
                Holder<SqlType> sqlProjectType = new Holder<>(e.value.column.sqlVarType);
                Holder<ConvertType> MondoTypeM = new Holder<>(e.value.column.typeMode);
                Holder<AffinityType> dbTypeM = new Holder<>(e.value.column.affinity);

                mapColumnType(e.value.dataType, e.value.range,
                        mappedColumnName, mappedColumnLength, sqlProjectType, MondoTypeM, mappedVarName,
                        sizeValue, MondoMapping, dbTypeM);

                length  = mappedColumnLength.value;
                varName = mappedVarName.value;

                e.value.column.sqlVarType = sqlProjectType.value;
                e.value.column.typeMode = MondoTypeM.value;
                e.value.column.affinity = dbTypeM.value;

            }
        }

        // Decimal and numeric columns get one extra byte, plain strings one for the 0 byte, and
        // wide strings two.
        if ((e.value.column.sqlVarType == SqlType.SQL3TYPE_DECIMAL) || (e.value.column.sqlVarType == SqlType.SQL3TYPE_NUMERIC)) {
            length += 1;
        }

        if (e.value.column.sqlVarType == SqlType.SQL3TYPE_STR) {
            length++;   /* extra space for 0 byte */
        }

        if (e.value.column.sqlVarType == SqlType.SQL3TYPE_WSTR) {
            length += 2;
        }

        // For non-rowid numeric fields, sizeA is position + order and sizeB is order, e.g. 7 and 2
        // give 9 and 2.
        if ((e.value.column.sqlVarType != SqlType.SQL3TYPE_ROWID) && (e.value.range.getKind() == FieldType.NUMERIC.getCode())) {
            e.value.column.sizeA = e.value.sizeD + e.value.sizeE;
            e.value.column.sizeB = e.value.sizeE;
        }
        e.value.column.dataValue = e.value.value;

        // Numeric strings of normal kind are forced to character type; the length bumped here is
        // overwritten by the final length assignment.
        if ((e.value.blobKind == FieldType2.NUMERIC_STRING) && (e.value.range.getConstraint() == ValueKind.NORMAL)) {
            e.value.column.sqlVarType = SqlType.SQL3TYPE_STR;  // force SQLCHAR

            e.value.column.length++;  // add terminating 0

        }
        // A time held in a text field starts as length spaces so that the text is fully padded
        // before the time is written into it.
        if ((e.value.blobKind == FieldType2.TIME_STRING) && (e.value.sizeC == -2)) {
            char[] itsHundzGaul = new char[length];

            for (int i = 0; i < length; i++) {
                itsHundzGaul[i] = ' ';
            }

            e.value.column.dataValue = new String(itsHundzGaul);  // init text val with ' '
        }
        e.value.column.length = length;

        e.value.column.nullInd = e.value.sizeB;
        e.value.column.varName = varName;
        e.value.column.sourceField = e.value.range;
        e.value.column.indicator = e.value.sizeC;
        Logger.getInstance().logDev("SqlvarFill(): <<<<<");
    }

    /*
     * builds a number mask of '#' digits, a point and '#' decimals
     */
    private String buildNumericMask(int decimals, int digits) {
        String mask = "";
        for (int k = 1; k <= digits; k++) {
            mask = mask + "#";
        }
        mask = mask + ".";
        for (int k = 1; k <= decimals; k++) {
            mask = mask + "#";
        }
        return mask;
    }

    /**
     * When copy is false the field's variable is first re-filled with full mapping; the value is
     * then written into col's buffer using col's own length and type.
     */
    public final void fillSqlVarValue(SqlVar col, SqlField sql3Fld, int i, boolean copy, int len) {
        Logger.getInstance().logDev("SqlvarValFill(): >>>>>");

        if (!copy) {
            Holder<SqlField> e = new Holder<>(sql3Fld);
            fillSqlVar(e, true, true, false);

            sql3Fld = e.value;
        }

        // The variable is logged only at development level or above, and never at BASIC.
        if ((Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) && (Logger.getInstance().getLevel() != Logger.LogLevel.BASIC)) {
            SqlLog.logNumber(col);
        }
        Holder<Object> buffer = new Holder<>(col.dataValue);

        appendSqldataValue(buffer, col.length, col.sqlVarType, col.length,
                sql3Fld.range, sql3Fld.value.toString(), 3, col.isNull);

        col.dataValue = buffer.value;   /* return new buffer */

        Logger.getInstance().logDev("SqlvarValFill(): <<<<< ind - %1$s", sql3Fld.column.nullInd);
    }

    /*
     *adds index defined for database
     */

    public final int addIndexes(SqlColumn table_info, ReindexMode isrepair, boolean isCreateConstraint) {
        int ret;

        Logger.getInstance().logDev("AddIndexes(): >>>>> number = %1$s", table_info.valueA.indexes.size());

        int i;
        // 9999 marks that no clustered index was found, so no index position matches it.
        int internalKey = 9999;

        // first real clustered index
        for (i = 0; i < table_info.valueA.indexes.size(); i++) {
            if (!table_info.valueA.indexes.get(i).hasFlag(Index.IndexFlag.KEY_TYPE_REAL)) {
                continue;
            }

            if (table_info.valueA.indexes.get(i).hasFlag(Index.IndexFlag.KEY_CLUSTERED_MASK)) {
                internalKey = i;
                break;
            }
        }

        ret = 0;   /* OK  */

        for (i = 0; i < table_info.valueA.indexes.size(); i++) {
            if (!(table_info.valueA.indexes.get(i).hasFlag(Index.IndexFlag.KEY_TYPE_REAL))) {
                continue;
            }
            // When building constraints the text is appended to the existing CREATE TABLE
            // statement in sql, so sql is cleared only for standalone index creation.
            if (!isCreateConstraint) {
                sql = "";
            }

            ret = addIndex(table_info, i, i == internalKey, isrepair, isCreateConstraint);

            if (ret != 0) {
                break;
            }
        }

        Logger.getInstance().logDev("AddIndexes(): <<<<< errorCode = %1$s", ret);
        return ret;

    }

    /*
    * adds index
    */
    public final int addIndex(SqlColumn table_info, int nArea, boolean isPrimary, ReindexMode isrepair, boolean isCreateConstraint) {
        int ret;
        Index index = table_info.valueA.indexes.get(nArea);
        DbHandle dbc = databasesByName.get(table_info.sqlName);

        Logger.getInstance().logDev("AddIndex(): >>>>> number = %1$s", nArea);

        if (((index.hasFlag(Index.IndexFlag.KEY_DROP_REINDEX)) && (isrepair == ReindexMode.REINDEX_CLOSE_MODE)) || (!index.hasFlag(Index.IndexFlag.KEY_DROP_REINDEX) && (isrepair == ReindexMode.REINDEX_OPEN_MODE)) ||
                (isrepair == ReindexMode.CREATE_MODE)) {
            if ((index.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK)) && (isCreateConstraint)) {
                String keyName = buildKeyName(table_info.valueA.getName(), index);

                sql += String.format(", CONSTRAINT %1$s PRIMARY KEY (", keyName);
                ret = 0;

                for (int j = 0; j < index.segments.size(); j++) {
                    /* get segments */
                    IndexSegment currentSegment = index.segments.get(j);
                    // Time fields stored at an offset have no column of their own and are left out
                    // of the key list.
                    if ((currentSegment.getField().getType() == FieldType2.TIME_STRING) && (currentSegment.getField().getOffset() != 0)) {
                        continue;
                    }
                    // The separator check uses j, so a skipped first segment would leave a leading
                    // comma.
                    if (j > 0) {
                        sql += ", ";
                    }
                    String key = currentSegment.getField().getTitle();  // use field name

                    sql += key;

                    // The primary key path tests the ascending flag before writing DESC, while the
                    // index path tests the descending flag.
                    if (currentSegment.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK)) {
                        sql += " DESC";
                    }
                }
                sql += ")";
            } else {
                if ((!index.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK)) && (!isCreateConstraint)) {
                    String unique = index.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK) ? "UNIQUE" : "";
                    String keyName = buildKeyName(table_info.valueA.getName(), index);

                    sql += String.format("CREATE %1$s INDEX %2$s ", unique, keyName);
                    sql += String.format("ON %1$s (", table_info.label);

                    for (int j = 0; j < index.segments.size(); j++) {
                        /* get segments */
                        IndexSegment currentSegment = index.segments.get(j);
                        if ((currentSegment.getField().getType() == FieldType2.TIME_STRING) && (currentSegment.getField().getOffset() != 0)) {
                            continue;
                        }
                        if (j > 0) {
                            sql += ", ";
                        }
                        String key = currentSegment.getField().getTitle();  // use field name

                        sql += key;

                        if (currentSegment.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_DESCENDING_MASK)) {
                            sql += " DESC";
                        }
                    }
                    sql = sql + ")";

                    ret = executor.executeSql(sql, dbc);


                    // Result code 101 means no next row, which for a DDL statement is success.
                    if (ret == 101) // no next rec
                    {
                        ret = 0;
                    }
                } else {
                    ret = 0;   /* OK */

                }               // primary key 

            }                   // indexes

        } else {
            Logger.getInstance().logDev("AddIndex(): found CONSTRAINT - not added");
            ret = 0;

        }

        Logger.getInstance().logDev("AddIndex(): <<<<< errorCode = %d", ret);

        return ret;
    }   // addindex

    /*
     * drops indexes defined for database
     */
    public final int dropIndexes(SqlColumn table_info) {
        int ret = 0;

        Logger.getInstance().logDev("DropIndexes(): >>>>> number of indexes to drop : %1$s", table_info.valueA.indexes.size());

        for (short i = 0; i < table_info.valueA.indexes.size(); i++) {
            if (!table_info.valueA.indexes.get(i).hasFlag(Index.IndexFlag.KEY_TYPE_REAL)) {
                continue;
            }
            ret = dropIndex(table_info, i);

            if (ret != 0) {
                break;
            }
        }

        Logger.getInstance().logDev("DropIndexes(): <<<<< errorCode = %1$s", ret);
        return ret;
    }

    /*
     * drop index
     */
    public final int dropIndex(SqlColumn table_info, short nArea) {
        Logger.getInstance().logDev("DropIndex(): >>>>> key to drop = %1$s", nArea);

        // Only indexes flagged drop-on-reindex, or any index when the table is not in REINDEX
        // recovery, go past this check; the method always returns 0.
        if ((table_info.valueA.indexes.get(nArea).hasFlag(Index.IndexFlag.KEY_DROP_REINDEX)) ||
                (!(table_info.meta == RecoveryMode.REINDEX))) {
            String keyName = table_info.valueA.indexes.get(nArea).getName();

            Holder<String> prefix = new Holder<>("");
            String getSqlText;
            setResultString(table_info.sqlType, prefix);
            getSqlText = prefix.value;

            TextUtils.isNullOrEmpty(keyName);
            table_info.valueA.indexes.get(nArea).hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK);
        }

        Logger.getInstance().logDev("DropIndex(): <<<<< errorCode = %1$s", 0);
        return 0;
    }

    /* STARTPOS Handler
     * opens appropriate statements for cursor
     */
    public final int startPosOpen(QueryContext qctx, boolean isEndBound, boolean reOpen) {
        int handle;
        int StrtCnt1;       /* select row length */

        boolean hasRanges = (qctx.getRanges().size() > 0) || qctx.rowSpec != null;
        boolean hasFilter = qctx.getOptions().filter != null;

        Holder<CursorState> h = new Holder<>(null);
        CursorState       crsr   = cursorStates.get(qctx);

        h.value = crsr;
        Holder<SqlColumn> t1 = new Holder<>(null);
        SqlColumn         table_info     = tableInfos.get(qctx.getOptions().table);

        t1.value = table_info;
        Logger.getInstance().logDev("StartPosOpen(): >>>>> " +
                "crsr.StrtposCnt = %1$s, lastPos = %2$s", crsr.startCount, isEndBound);

        if (hasRanges) {
            crsr.posA = allocCursor(("Range"), crsr.posA);
        } else {
            crsr.posZ = allocCursor(("Read"), crsr.posZ);
        }

        // -1 asks buildRanges for a new column set when the cursor is not ready yet; 0 reuses the
        // existing one.
        StrtCnt1 = crsr.isReady ? 0 : -1;

        if (hasRanges && qctx.getJoinType() == JoinType.JOIN) {

            /* Build join-columns and table from ranges*/
            handle = buildRanges(qctx, true, StrtCnt1);

            if (!crsr.isReady) {
                crsr.posS = handle;    /* new column set */
            }

            crsr.joinTable = "";

            // buildRanges leaves its SQL in the shared sql field, which is copied here before
            // later builders overwrite it.
            if (!TextUtils.isNullOrEmpty(sql)) {
                crsr.joinTable = sql;   /*joined table with range-where clause*/
            }
        } else {
            handle = 0;
        }

        int ret = 0;
        // A start key is needed only with a filter or a nullable table; otherwise ret stays 0.
        if ((hasFilter || table_info.nullable)) {
            /* Create Key for STARTPOS access */
            ret = getKeyForStartPos(qctx, isEndBound);
        }
        if (ret == 101) { /* no more rows */
            return ret;
        }

        CursorBinding idx;
        if (hasRanges) {
            idx = cursorSlots.get(crsr.posA);
        } else {
            idx = cursorSlots.get(crsr.posZ);
        }
        idx.isActive = true;

        /* build Statement and DB-SQL buffer*/
        int pint;
        if (reOpen) {
            pint = buildStartPosStmt(qctx, false);
        } else {
            pint = buildStartPosStmt(qctx, true);
        }

        if (qctx.rowSpec == null) {
            crsr.posQ = 0;
        } else {   /* query buffer */
            closeHandle(qctx);

            crsr.posQ = buildSqlWithRanges(qctx, sql);

            // The joinAlias check compares references, so any other string object holding the same
            // text is also replaced.
            if (TextUtils.isNullOrEmpty(crsr.joinAlias) || crsr.joinAlias != sql) {
                crsr.joinAlias = "";
                crsr.joinAlias = sql;
            }
        }

        if (hasRanges) {
            crsr.posP = buildRanges(qctx, false, StrtCnt1);
            if (crsr.posP == -1) {
                /* error */
                Logger.getInstance().logDev("StartPosOpen(): <<<<< range statement error");
            } else {
                crsr.sqlText = "";
                if (!TextUtils.isNullOrEmpty(sql)) {
                    crsr.sqlText = sql;
                }
            }

            // Reuses the existing variable set by freeing it, or creates one on first use.
            if (crsr.next != null) {
                crsr.next.free();
            } else {
                crsr.next = new Sqlda(this);
            }

            // Without a filter and with a non-nullable table, the position comes from the stored
            // db position, so one extra slot follows the range and query variables.
            if ((!hasFilter) && (!table_info.nullable)) {
                // Range variables come first, then query variables starting at index posP, so posP
                // must be set before rangeByVar reads its slot.
                crsr.next.allocate(crsr.posP + crsr.posQ + 1);

                if (crsr.posP > 0) {  /* Build Cursor variables */
                    handle = crsr.next.rangeByJoin(qctx, crsr, false);
                }

                if (crsr.posQ > 0) {  /* fill dynamic variables */
                    handle += crsr.next.rangeByVar(qctx, crsr.next.sqlvars.get(crsr.posP), false);
                }

                if (ret == 0) {
                    // An end-bound read starts from the cursor's saved start range instead of the
                    // options' start position.
                    if (isEndBound) {
                        crsr.next.fromDbpos(qctx, handle, crsr.startRange, false, false);
                    } else {
                        crsr.next.fromDbpos(qctx, handle, qctx.getOptions().getStartDbPos(), false, false);
                    }
                }
            } else {
                // Key and/or Join required

                crsr.next.allocate(crsr.posP + crsr.posQ + pint);

                if (crsr.posP > 0) {
                    // Build Cursor variables

                    handle = crsr.next.rangeByJoin(qctx, crsr, false);
                }

                if (crsr.posQ > 0) {
                    // fill dynamic variables

                    handle += crsr.next.rangeByVar(qctx, crsr.next.sqlvars.get(crsr.posP), false);
                }

                if (pint > 0) {
                    if (ret == 0) {
                        // Key values go after the range and query variables at offset handle, and
                        // only when building the key succeeded.
                        crsr.keyE.copyNonNull(crsr.next.sqlvars, handle);
                    }
                }
            }
        } else if (pint > 0) {
            if (crsr.next != null) {
                crsr.next.free();
            } else {
                crsr.next = new Sqlda(this);
            }

            if ((!hasFilter) && (!table_info.nullable)) {
                crsr.next.allocate(1);
                if (isEndBound) {
                    crsr.next.fromDbpos(qctx, 0, crsr.startRange, false, false);
                } else {
                    crsr.next.fromDbpos(qctx, 0, qctx.getOptions().getStartDbPos(), false, false);
                }
            } else {
                crsr.next.allocate(pint);
                crsr.keyE.copyNonNull(crsr.next.sqlvars, 0);
            }
        }
        // The slot is marked OK before reopening even when reopening fails afterwards.
        idx.state = 0;  /* OK */

        if (ret == 0) {
            ret = reopenAtPosition(qctx, reOpen);
        }

        Logger.getInstance().logDev("StartPosOpen(): <<<<< errcode = %1$s", ret);
        return ret;
    }

}
