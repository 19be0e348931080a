package app.sqlite;

import app.common.FieldType2;
import app.common.Logger;
import app.common.RecoveryMode;
import app.common.FieldType;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gateway that builds SQLite statements from table metadata; the sql field carries the statement
 * under construction between calls, so methods that write it must not interleave.
 */
public class SqliteGateway implements DatabaseApi {
    public String sql;
    public String lastStatement;
    public String aliasPrefix;
    public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
    public HashMap<String, DbHandle> databasesByName = new HashMap<>();
    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
    public ArrayList<StatementInfo> statements = new ArrayList<>();
    public SqlExecutor executor = new SqlExecutor(this);

    /**
     * Builds and runs CREATE TABLE for sqlColumn.table; returns the executor's result code, which
     * is what callers see even when index or file validation failed.
     */
    public final int createTable(SqlColumn sqlColumn, List<Table> list, Annotation annotation) {
        Table table = sqlColumn.table;
        Logger.getInstance().logDev("FilCreate(): >>>>> table name - %1$s", sqlColumn.sqlType);
        DbHandle dbHandle = this.databasesByName.get(sqlColumn.sqlName);
        String str = String.format("CREATE TABLE %1$s (", sqlColumn.label);
        // precision records the full field count, including time fields that the loop below skips.
        sqlColumn.precision = table.fields.size();
        String str2 = null;
        SqlType sqlType = null;
        ConvertType convertType = null;
        String str3 = null;
        AffinityType affinityType = null;
        // first is 1 until a column has been written, so the comma goes before every column except
        // the first that is actually emitted.
        int first = 1;
        // i, str2, sqlType, convertType, str3 and affinityType carry over from one field to the
        // next, so a field sees the previous field's values until mapColumnType overwrites them.
        int i = 0;
        for (int i2 = 0; i2 < table.fields.size(); i2++) {
            DbField dbField = table.fields.get(i2);
            // time fields with an offset are not stored as a column of their own
            if (dbField.getType() != FieldType2.TIME_STRING || dbField.getOffset() == 0L) {
                String title = table.fields.get(i2).getTitle();
                int displayLength = dbField.getDisplayLength();
                if (first == 0) {
                    str = str + ",";
                } else {
                    first = 0;
                }
                Logger.getInstance().logDev("FilCreate(): idx = %1$s, field_type[0] = %2$s,len = %3$s", Integer.valueOf(i2), dbField.getType(), Integer.valueOf(displayLength));
                String format2 = String.format("%1$s ", title);
                String hint = dbField.getHint();
                StringBuilder append = new StringBuilder().append(str);
                // A non-empty hint is used verbatim as the column type and skips type mapping
                // entirely.
                if (TextUtils.isNullOrEmpty(hint)) {
                    // The Holders act as out-parameters; their values are copied back right after
                    // the call so later iterations start from them.
                    Holder holder = new Holder(str2);
                    Holder holder2 = new Holder(i);
                    Holder holder3 = new Holder(sqlType);
                    Holder holder4 = new Holder(convertType);
                    Holder holder5 = new Holder(str3);
                    Holder holder6 = new Holder(affinityType);
                    mapColumnType(table, dbField, holder, holder2, holder3, holder4, holder5, false, false, holder6);
                    str2 = (String) holder.value;
                    i = ((Integer) holder2.value).intValue();
                    sqlType = (SqlType) holder3.value;
                    convertType = (ConvertType) holder4.value;
                    str3 = (String) holder5.value;
                    affinityType = (AffinityType) holder6.value;
                    str = append.append(format2).append(str2).toString();
                } else {
                    str = append.append(format2).append(hint).toString();
                }
                // Every column gets an explicit NULL or NOT NULL clause.
                if (!dbField.getNullable()) {
                    str = str + " NOT NULL";
                } else {
                    str = str + " NULL";
                }
                // The alias text serves as the column default; an empty or null alias adds no
                // DEFAULT clause.
                int length = !TextUtils.isNullOrEmpty(dbField.getAlias()) ? dbField.getAlias().length() : 0;
                if (length > 0) {
                    String alias = dbField.getAlias();
                    // The literal NO DEFAULT, in any case and only when it is at most 10
                    // characters long, suppresses the DEFAULT clause.
                    if (!TextUtils.isNullOrEmpty(alias) && !(length <= 10 && alias.toUpperCase().equals("NO DEFAULT"))) {
                        if (dbField.getKind() == FieldType.UNICODE.getCode()) {
                            // Unicode defaults are quoted unless the text already contains a
                            // quote, which is then taken as already written in SQL form; for
                            // example abc becomes DEFAULT 'abc', while 'x' is left as DEFAULT 'x'.
                            str = alias.contains("'") ? str + String.format(" DEFAULT %1$s", alias) : str + String.format(" DEFAULT '%1$s'", alias);
                        } else {
                            str = str + String.format(" DEFAULT %1$s", alias);
                        }
                    }
                }
            }
        }
        // addIndexes and validateFile run while this.sql still lacks the closing parenthesis, so
        // they see the column list as it stands and may append to it.
        this.sql = str;
        // Tables opened in REINDEX recovery mode add indexes in reopen mode instead of create
        // mode.
        int i5 = sqlColumn.meta != RecoveryMode.REINDEX ? addIndexes(sqlColumn, ReindexMode.CREATE_MODE, true) : addIndexes(sqlColumn, ReindexMode.REINDEX_OPEN_MODE, true);
        // Any nonzero result from addIndexes skips validateFile and is reduced to BAD_CREATE.
        if (i5 != 0) {
            i5 = ErrorCode.BAD_CREATE.getCode();
        } else {
            i5 = validateFile(sqlColumn, list, annotation);
        }
        if (i5 != 0) {
            i5 = ErrorCode.BAD_CREATE.getCode();
        }
        // The closing parenthesis is added only after index and validation steps have had the
        // chance to extend the statement.
        this.sql += ")";
        Logger.getInstance().logDev("FilCreate(): <<<<< sql3_stmt = %1$s", this.sql);
        if (i5 != 0) {
            ErrorCode.BAD_CREATE.getCode();
        }
        // The statement is executed whatever i5 holds, and the executor's code replaces it as the
        // return value.
        int executeSql = this.executor.executeSql(this.sql, dbHandle);
        Logger.getInstance().logDev("FilCreate(): <<<<< errcode = %1$s", Integer.valueOf(executeSql));
        return executeSql;
    }

    /**
     * Returns the executor's existence code for sqlColumn.sqlType within the database registered
     * under sqlColumn.sqlName.
     */
    public final int tableExists(SqlColumn sqlColumn) {
        Logger.getInstance().logDev("FileExist(): >>>>>", new Object[0]);
        int fileExists = this.executor.fileExists(this.databasesByName.get(sqlColumn.sqlName), sqlColumn.sqlType);
        Logger.getInstance().logDev("FileExist(): <<<<< errcode = %1$s", Integer.valueOf(fileExists));
        return fileExists;
    }

    // Builds one WHERE fragment per key level for positioning the cursor; returns the number of bound variables.
    public final int buildStartPosStmt(QueryContext j1, boolean z) {
        Table table = j1.getOptions().table;
        this.sql = "";
        CursorState ch = this.cursorStates.get(j1);
        // i6 stays 1 on the rowid-only path, so usedLevels becomes 1 there.
        int i6 = 1;
        Logger.getInstance().logDev("BuildStartPosStmt(): >>>>> %1$s", z ? "REVERSE" : "ORIGINAL");
        SqlColumn sqlColumn = this.tableInfos.get(table);
        String str;
        int i;
        // Under a join, column names get aliasPrefix, and i records that each segment's table
        // alias must be resolved below.
        if (j1.getJoinType() == JoinType.JOIN) {
            str = this.aliasPrefix;
            i = 1;
        } else {
            str = "";
            i = 0;
        }
        int i3;
        int i2;
        // Without an index on a non-nullable table the cursor is positioned by rowid alone, giving
        // a single bound variable.
        if (j1.getOptions().index == null && !sqlColumn.nullable) {
            if (z) {
                ch.names.set(0, "rowid <= ? ");
            } else {
                ch.names.set(0, "rowid >= ? ");
            }
            Logger.getInstance().logDev("BuildStartPosStmt(): level: %1$s = %2$s", Integer.valueOf(0), ch.names.get(0));
            i3 = 0;
            i2 = 1;
        } else {
            boolean keyNullable;
            boolean uniqueKey;
            Index index;
            Index segmentIndex;
            if (j1.getOptions().index != null) {
                index = j1.getOptions().index;
                uniqueKey = index.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK);
                keyNullable = isKeyNullable(j1, true);
                segmentIndex = null;
            } else {
                segmentIndex = ch.segment;
                index = segmentIndex;
                uniqueKey = false;
                keyNullable = false;
            }
            int segs;
            ArrayList<SqlVar> vars;
            // segs counts key variables: a unique key whose fields cannot be null needs only its
            // own segments, while otherwise a tie-breaker is appended. That is the segment index's
            // segments on nullable tables, or one extra variable, the rowid, on the rest.
            if (j1.getOptions().index != null) {
                vars = ch.keyInfo.vars;
                if (sqlColumn.nullable) {
                    if (uniqueKey && !keyNullable) {
                        segs = index.segments.size();
                    } else {
                        segmentIndex = ch.segment;
                        if (!uniqueKey) {
                            segs = index.segments.size() + segmentIndex.segments.size();
                        } else if (index == segmentIndex) {
                            segs = index.segments.size();
                        } else {
                            segs = index.segments.size() + segmentIndex.segments.size();
                        }
                    }
                } else if (uniqueKey && !keyNullable) {
                    segs = index.segments.size();
                } else {
                    segs = index.segments.size() + 1;
                }
            } else {
                segs = segmentIndex.segments.size();
                vars = null;
            }
            Logger.getInstance().logDev("BuildStartPosStmt(): segs = %1$s", Integer.valueOf(segs));
            // positions of the segments that take part; indicator -2 marks a skipped segment
            ArrayList arrayList = new ArrayList(segs);
            i3 = 0;
            // i3 counts skipped segments, and arrayList keeps the positions of active ones in
            // order; for example, with indicators [0, -2, 0] it holds [0, 2] and i3 is 1.
            for (int i5 = 0; i5 < segs; i5++) {
                if (vars.get(i5).indicator == -2) {
                    i3++;
                } else {
                    arrayList.add(Integer.valueOf(i5));
                }
            }
            int activeSegs = segs - i3;
            int size = activeSegs - 1;
            String previous = "";
            i6 = 0;
            int level = 0;
            boolean ascending = false;
            i2 = 0;
            // Levels are built from the longest prefix down: iteration i6 uses the first segs - i6
            // variables, and skipped trailing variables consume an iteration without producing a
            // level.
            for (; i6 < segs; i6++) {
                this.sql = "";
                int count = segs - i6;
                int i7 = count - 1;
                if (vars.get(i7).indicator == -2) {
                    i2++;
                } else {
                    // i8 is the position in arrayList of the last active segment for this level,
                    // and intValue is that segment's key position, used for the direction test
                    // below.
                    int size2 = activeSegs - level;
                    int i8 = size2 - 1;
                    int intValue = ((Integer) arrayList.get(i8)).intValue();
                    // Positions beyond the index's own segments belong to the segment index; on
                    // non-nullable tables that extra position is the rowid, so the direction is
                    // not read from a segment.
                    if (sqlColumn.nullable || intValue < index.segments.size()) {
                        IndexSegment ho;
                        if (intValue < index.segments.size()) {
                            ho = index.segments.get(intValue);
                        } else {
                            ho = segmentIndex.segments.get(intValue - index.segments.size());
                        }
                        ascending = ho.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                        if (z) {
                            ascending = !ascending;
                        }
                    }
                    // A null last value in a descending-order level above level 0 yields an empty
                    // fragment, since no row can follow a null in that direction.
                    if (vars.get(intValue).nullInd == 1 && i6 != 0 && !ascending) {
                        this.sql = "";
                        Logger.getInstance().logDev("BuildStartPosStmt(): zeros SQL3_stmt", new Object[0]);
                    } else {
                        int i9 = 0;
                        int i10 = 0;
                        for (int i11 = 0; i11 < count; i11++) {
                            if (vars.get(i11).indicator != -2) {
                                if (i9 == size2) {
                                    i10 = 1;
                                }
                                // On levels after the first, the last variable of the prefix is
                                // left out once the active count reaches size2, unless it is the
                                // first variable or has indicator -1.
                                if (i6 == 0 || i11 == 0 || i11 != i7 || vars.get(i11).indicator == -1 || i10 == 0) {
                                    String str4 = vars.get(i11).sqlNameVar;
                                    boolean z5 = vars.get(i11).nullInd == 1;
                                    DbField dbField = vars.get(i11).rangeVar;
                                    String format = String.format("%1$s", "?");
                                    String sb = i11 == 0 ? "" : " AND";
                                    String str3;
                                    // Rowid comparisons are always treated as ascending before the
                                    // reverse flip, and under a join the first alias in
                                    // fieldIndexes qualifies them.
                                    if (vars.get(i11).sqlVarType == SqlType.SQL3TYPE_ROWID) {
                                        if (j1.getJoinType() == JoinType.JOIN) {
                                            str = String.format("%1$s.", ch.fieldIndexes.get(0));
                                        }
                                        str3 = String.format("%1$s%2$s", str, str4);
                                        ascending = true;
                                    } else {
                                        if (j1.getOptions().index != null) {
                                            if (i11 < index.segments.size()) {
                                                ascending = index.segments.get(i11).hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                                                dbField = index.segments.get(i11).getField();
                                            } else {
                                                ascending = segmentIndex.segments.get(i11 - index.segments.size()).hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                                                dbField = segmentIndex.segments.get(i11 - index.segments.size()).getField();
                                            }
                                        } else {
                                            ascending = segmentIndex.segments.get(i11).hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                                            dbField = segmentIndex.segments.get(i11).getField();
                                        }
                                        if (i != 0) {
                                            int findFieldIndex = findFieldIndex(j1, dbField);
                                            // 9999 from findFieldIndex means the field was not
                                            // found; the first alias is used then.
                                            str = findFieldIndex == 9999 ? String.format("%1$s.", ch.fieldIndexes.get(0)) : String.format("%1$s.", ch.fieldIndexes.get(ch.keyIndexes.get(findFieldIndex).intValue()));
                                        }
                                        str3 = String.format("%1$s%2$s", str, str4);
                                        // Date and time columns stored in date form are wrapped in
                                        // DATE, TIME or DATETIME on both sides so the comparison
                                        // runs on normalized values; a time field with an offset
                                        // uses DATETIME.
                                        if (dbField.getType() == FieldType2.DATE_STRING && resolveConvertType(table, dbField) != ConvertType.DATE_TO_SQLCHAR
                                                || dbField.getType() == FieldType2.TIME_STRING && resolveConvertType(table, dbField) == ConvertType.DATE_TO_DATE) {
                                            if (dbField.getOffset() != 0L) {
                                                format = String.format("%1$s ", "DATETIME(?)");
                                                str3 = String.format("DATETIME(%1$s%2$s)", str, str4);
                                            } else if (dbField.getType() == FieldType2.TIME_STRING) {
                                                format = String.format("%1$s ", "TIME(?)");
                                                str3 = String.format("TIME(%1$s%2$s)", str, str4);
                                            } else {
                                                format = String.format("%1$s ", "DATE(?)");
                                                str3 = String.format("DATE(%1$s%2$s)", str, str4);
                                            }
                                        }
                                    }
                                    if (z) {
                                        ascending = !ascending;
                                    }
                                    boolean z7;
                                    // z7 means the column may hold NULL, which adds the IS NULL
                                    // branches; rowid never does, and a non-nullable field counts
                                    // as nullable only once ch.isReady is set.
                                    if ("rowid".equals(str4) || !dbField.getNullable() && !ch.isReady) {
                                        z7 = false;
                                    } else {
                                        z7 = true;
                                    }
                                    Logger logManager = Logger.getInstance();
                                    Object[] objArr = new Object[4];
                                    objArr[0] = str4;
                                    objArr[1] = z7 ? "TRUE" : "FALSE";
                                    objArr[2] = z5 ? "TRUE" : "FALSE";
                                    objArr[3] = ascending ? "TRUE" : "FALSE";
                                    logManager.logDev("BuildStartPosStmt(): fld_name = %1$s, nullable = %2$s, fld_null = %3$s, seg_asc = %4$s", objArr);
                                    // The deepest level (size), when not also level 0, uses strict
                                    // comparisons on its final variable. 1 = 2 makes the fragment
                                    // match nothing when a descending step past a null value is
                                    // impossible.
                                    if (level == size && level != 0) {
                                        if (!ascending) {
                                            if (z7) {
                                                if (z5) {
                                                    this.sql += "1 = 2 ";
                                                } else {
                                                    this.sql += String.format("(%1$s < %2$s", str3, format);
                                                    this.sql += String.format(" OR %1$s IS NULL)", str3);
                                                }
                                            } else {
                                                this.sql += String.format("%1$s < %2$s", str3, format);
                                            }
                                        } else if (z7) {
                                            if (z5) {
                                                this.sql += String.format("%1$s IS NOT NULL ", str3);
                                            } else {
                                                this.sql += String.format("%1$s %2$s > %3$s", sb, str3, format);
                                            }
                                        } else {
                                            this.sql += String.format("%1$s > %2$s", str3, format);
                                        }
                                    } else if (i9 >= i8) {
                                        if (level == 0) {
                                            if (ascending) {
                                                if (z7) {
                                                    if (z5) {
                                                        this.sql += String.format("%1$s %2$s IS NULL", sb, str3);
                                                    } else {
                                                        this.sql += String.format("%1$s %2$s >= %3$s", sb, str3, format);
                                                    }
                                                } else {
                                                    this.sql += String.format("%1$s %2$s >= %3$s", sb, str3, format);
                                                }
                                            } else if (!z7) {
                                                this.sql += String.format("%1$s %2$s <= %3$s", sb, str3, format);
                                            } else if (!z5) {
                                                this.sql += String.format("%1$s (%2$s <= %3$s ", sb, str3, format);
                                                this.sql += String.format(" OR %1$s IS NULL)", str3);
                                            } else {
                                                // The NULLWHERE marker is written only when there is
                                                // a single active level; otherwise the variable is
                                                // skipped.
                                                if (size != 0) {
                                                    continue;
                                                }
                                                this.sql += "NULLWHERE";
                                            }
                                        } else if (!ascending) {
                                            if (z7) {
                                                if (z5) {
                                                    this.sql += String.format("%1$s %2$s IS NOT NULL ", sb, str3);
                                                } else {
                                                    this.sql += String.format("%1$s (%2$s < %3$s", sb, str3, format);
                                                    this.sql += String.format(" OR %1$s IS NULL)", str3);
                                                }
                                            } else {
                                                this.sql += String.format("%1$s %2$s < %3$s", sb, str3, format);
                                            }
                                        } else if (!z7) {
                                            this.sql += String.format("%1$s %2$s > %3$s", sb, str3, format);
                                        } else {
                                            if (z5) {
                                                continue;
                                            }
                                            this.sql += String.format("%1$s %2$s > %3$s", sb, str3, format);
                                        }
                                    } else if (z7 && z5) {
                                        this.sql += String.format("%1$s %2$s IS NULL ", sb, str3);
                                    } else {
                                        this.sql += String.format("%1$s %2$s = %3$s", sb, str3, format);
                                    }
                                    // Bound variables are counted only on level 0 and only when a
                                    // variable changed the fragment, so the return value matches
                                    // the placeholders in the full-key statement.
                                    if (!this.sql.equals(previous) && level == 0) {
                                        i2++;
                                    }
                                    previous = this.sql;
                                    i9++;
                                }
                            }
                        }
                    }
                    ch.names.set(level, this.sql);
                    Logger.getInstance().logDev("BuildStartPosStmt(): level: %1$s = %2$s", Integer.valueOf(level), ch.names.get(level));
                    level++;
                }
            }
        }
        ch.usedLevels = i6 - i3;
        Logger.getInstance().logDev("BuildStartPosStmt(): <<<<< sqlvars = %1$s", Integer.valueOf(i2));
        return i2;
    }

}
