package app.sqlite;

import app.common.FieldType2;
import app.common.Logger;
import app.common.ObjectType;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import app.db.schema.TypedValue2;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

public class SqliteGateway implements DatabaseApi {

    /**
     * SQL command generation buffer
     */
    public String sql;
    public String errorMessage;
    public long resultCode;

    public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
    /**
     * open databases, keyed by name
     */
    public HashMap<String, DbHandle> databasesByName = new HashMap<>();
    /**
     * list of cursors
     */
    public ArrayList<CursorBinding> cursorSlots = new ArrayList<>();
    /**
     * cursor context values, keyed by QueryContext
     */
    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
    /**
     * list of statements
     */
    public ArrayList<CursorHandle> statements = new ArrayList<>();
    public SqlExecutor executor = new SqlExecutor(this);

    /**
     * Serialises the current index-segment values into the cursor's raw buffer as a sequence of
     * length-prefixed fields, then stores that buffer in dbpos. Nothing is written unless the
     * cursor has an index segment and the table info is nullable.
     */
    public void buildDbpos(BinaryValue dbpos, QueryContext ctx, long cur_uAUTOKEY, boolean use_keyA) {
        Table db = ctx.getOptions().sourceId;
        AffinityType aff = AffinityType.TYPE_AFFINITY_NONE;
        Logger.getInstance().logDev("DbposBuildFromBuf(): >>>>>");

        Holder<CursorState> _four = new Holder<>(null);
        _four.value = cursorStates.get(ctx);
        CursorState four = _four.value;
        Holder<SqlColumn> _sqlcol = new Holder<>(null);
        _sqlcol.value = tableInfos.get(db);
        SqlColumn sqlcol = _sqlcol.value;
        byte[] tmp = four.rawBytes;
        Index idx = four.segment;

        if (idx != null) {
            if (sqlcol.nullable) {
                // The segment-to-column index map is built lazily on first use. Every later lookup
                // of four.sizes.get(i) depends on it existing.
                if (four.sizes == null) {
                    this.makeSegmentArray(ctx);
                }

                String keyName = "";
                String m_sqlD = "";
                SqlType sqlType = null;
                ConvertType convertType = null;
                Object value = null;
                int pos = 0;
                int keyLength = 0;
                String keySource = "";
                for (int i = 0; i < idx.segments.size(); ++i) {
                    IndexSegment indSeg = idx.segments.get(i);

                    DbField f = indSeg.getField();
                    boolean ishdl;
                    if (this.hasCursorState(ctx, f)) {
                        // The owner flag for this segment's column, combined with use_keyA being
                        // false, selects the column-type lookup path. That path leaves value
                        // unchanged from the previous segment.
                        if ((Boolean) ctx.getOptions().getOwner().get(four.sizes.get(i).intValue()) && !use_keyA) {
                            Holder<String> _keyName = new Holder<>(keyName);
                            Holder<Integer> _keyLength = new Holder<>(keyLength);
                            Holder<SqlType> _sqlType = new Holder<>(sqlType);
                            Holder<ConvertType> _convertType = new Holder<>(convertType);
                            Holder<String> _keySource = new Holder<>(keySource);
                            Holder<AffinityType> _aff = new Holder<>(aff);
                            mapColumnType(db, f, _keyName, _keyLength, _sqlType, _convertType, _keySource, false, true, _aff);
                            keyName = _keyName.value;
                            keyLength = _keyLength.value;
                            sqlType = _sqlType.value;
                            convertType = _convertType.value;
                            keySource = _keySource.value;
                            aff = _aff.value;
                            ishdl = true;
                        } else {
                            value = ctx.getStartValues().getValue(four.sizes.get(i).intValue());
                            ishdl = true;
                        }
                    } else {
                        // Fields with no cursor state are read from the start sqlda, and ishdl is
                        // set to false. Because of that, the NULL test below never applies to
                        // them.
                        value = four.startSqlda.sqlvars.get(four.sizes.get(i).intValue()).dataValue;
                        ishdl = false;
                    }
                    if ((indSeg.getField() == sqlcol.valueB) && use_keyA) {
                        applyField(ctx, (String) value, indSeg.getField(), indSeg.getField().getDisplayLength());
                    }
                    // Numeric values are parsed only for logging. A value that is not a number
                    // throws here, but only at DEVELOPMENT level or above.
                    if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) {
                        Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): using field %1$s", ctx.indexOfColumn(indSeg.getField()));
                        if (f.isNumeric()) {
                            if (f.getLength() == 2) {
                                short st = Short.parseShort(value.toString());
                                Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", st);
                            } else {
                                long data = Long.parseLong(value.toString());
                                Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", data);
                            }
                        } else {
                            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", value);
                        }
                    }
                    if (ishdl && ctx.getStartValues().isNullAt(four.sizes.get(i).intValue())) {
                        // a NULL value is stored as a zero length only
                        ByteBuffer tmpBuf = ByteBuffer.allocate(2);
                        tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
                        // A NULL segment is written as a two-byte little-endian length of 0 with
                        // no value bytes after it, so the position advances by only 2.
                        this.copyInto(tmpBuf.putShort((short) 0).array(), tmp, pos);
                        pos += 2;
                        Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): NULL dbpos field %1$s, slen = %2$s, psize = %3$s", four.sizes.get(i), (short) 0, pos);
                    } else {
                        // The cast to short keeps the prefix value within 16 bits. A display
                        // length above 32767 would wrap to a negative value.
                        int slen = (short) (!f.getPrimaryKey() ? indSeg.getField().getDisplayLength() : f.getDisplayLength());
                        int next;

                        if ((f.getType() != FieldType2.DATE_STRING || mapSqlType(db, f) == ConvertType.DATE_TO_SQLCHAR)
                                && (f.getType() != FieldType2.TIME_STRING || mapSqlType(db, f) != ConvertType.DATE_TO_DATE)) {
                            if (f.getType() == FieldType2.TIME_STRING && mapSqlType(db, f) == ConvertType.DATE_TO_DATE) {
                                Holder<String> dts = new Holder<>(m_sqlD);
                                convertDateToInternal((String) value, dts, f.getDisplayLength());
                                String converted = dts.value;
                                ByteBuffer tmpBuf = ByteBuffer.allocate(2);
                                tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
                                // A TIME_STRING mapped to DATE_TO_DATE is always written as 19
                                // characters, whatever the field's display length is.
                                this.copyInto(tmpBuf.putShort((short) 19).array(), tmp, pos);
                                next = pos + 2;
                                this.copyInto(this.toBytes((Object) converted), tmp, next);
                                m_sqlD = converted;
                                slen = 19;
                            } else {
                                // ALPHA_LSTRING segments reserve one extra byte beyond the display
                                // length, so a length of 10 is written and skipped as 11.
                                if (f.getType() == FieldType2.ALPHA_LSTRING) {
                                    slen++;
                                    slen = (short) slen;
                                }

                                // length prefix followed by the value
                                this.copyInto(this.toBytes(Short.valueOf((short) slen)), tmp, pos);
                                next = pos + 2;
                                // MAGICKEY fields take the supplied auto-key value instead of the
                                // record value, so the buffered position points at the generated
                                // key.
                                if (this.hasYesFlag(db, indSeg.getField(), "MAGICKEY")) {
                                    this.copyInto(this.toBytes(Long.valueOf(cur_uAUTOKEY)), tmp, next);
                                } else {
                                    this.copyInto(this.toBytes(value), tmp, next);
                                }
                            }
                        } else {
                            // A date with no linked time field and no DATETIME hint is written as
                            // 10 characters; otherwise 19 characters are written so the time part
                            // fits.
                            if (f.getOffset() <= 0L && (f.getHint() == null || !f.getHint().equals("DATETIME"))) {
                                slen = 10;
                            } else {
                                slen = 19;
                            }

                            if (f.getType() == FieldType2.DATE_STRING) {
                                Holder<String> dts = new Holder<>(m_sqlD);
                                convertDateToInternal((String) value, dts, f.getDisplayLength());
                                value = dts.value;
                            } else {
                                Holder<String> dts = new Holder<>(m_sqlD);
                                timeToInternal((String) value, dts);
                                value = dts.value;
                            }
                            ByteBuffer tmpBuf = ByteBuffer.allocate(2);
                            tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
                            this.copyInto(tmpBuf.putShort((short) slen).array(), tmp, pos);
                            next = pos + 2;
                            this.copyInto(this.toBytes(value), tmp, next);
                            m_sqlD = (String) value;
                        }
                        // Each non-NULL segment takes a two-byte length prefix plus slen value
                        // bytes. For example, a DATETIME segment at pos 4 ends at 4 + 2 + 19 = 25.
                        pos = next + slen;
                        Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): NON NULL dbpos field %1$s, slen = %2$s, psize = %3$s", four.sizes.get(i), (short) slen, pos);
                    }
                }
                if (use_keyA) {
                    int dbpos_len = four.posD;
                }
                Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): Setting Dbpos,length - %1$s", pos);

                // The whole shared raw buffer is handed over, not just the first pos bytes.
                // Callers receive the full buffer length.
                dbpos.setBytes(tmp);
            } else {
                Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): THIS MESSAGE SHOULD NOT BE PRINTED");
            }
        }
        Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): <<<<<");
    }

    /**
     * Returns the position of fld_def in the context's field description, or 9999 if it is absent.
     */
    public int getCursorIndex(QueryContext ctx, DbField fld_def) {
        // 9999 is the "not found" result, returned when fld_def is not in the description list.
        // The match is by reference, not by equality.
        int i = 9999;
        Logger.getInstance().logDev("Sql3GetDbCrsrIndex(): >>>>> fldName = %1$s, dbCrsr.getDefinition().FieldsDefinition.Count = %2$s",
                fld_def.getTitle(), ctx.getOptions().getDescription().size());
        for (i = 0; i < ctx.getOptions().getDescription().size(); ++i) {
            if (ctx.getOptions().getDescription().get(i) == fld_def) {
                break;
            }
        }
        if (i == ctx.getOptions().getDescription().size()) {
            i = 9999;
        }
        Logger.getInstance().logDev("Sql3GetDbCrsrIndex(): <<<<< returning  %1$s", i);
        return i;
    }

    /**
     * Loads the sort-key values for the current or last start position into keyE. This is done
     * either directly from the stored position or by running a SELECT bound to that position.
     * Returns 0 on success, or the executor's error code.
     */
    public final int getKeyForStartPos(QueryContext v, boolean last_pos) {
        int rc;
        int cnt;
        Index poskey;
        Index sortkey = null;
        int poscnt;
        int lcnt;
        String prefix;

        Holder<CursorState> _four = new Holder<>(null);
        _four.value = cursorStates.get(v);
        CursorState four = _four.value;
        Holder<SqlColumn> _colView = new Holder<>(null);
        _colView.value = tableInfos.get(v.getOptions().sourceId);
        SqlColumn colView = _colView.value;
        DbHandle db = databasesByName.get(colView.sqlName);
        Logger.getInstance().logDev("Sql3GetKeyForStartPos(): >>>>> database = %1$s, table name = %2$s, last_pos = %3$s", db.name, colView.sqlType, last_pos);

        // The allocated cursor slot index is written back to four.posC, so later calls reuse the
        // same slot.
        int _idx = four.posC = allocCursor("Gkey", four.posC);

        CursorBinding curp = cursorSlots.get(_idx);

        poskey = four.segment;
        if (poskey != null) {
            lcnt = poskey.segments.size();
        } else {
            poskey = null;
            lcnt = 0;
        }
        if (v.getJoinType() == JoinType.JOIN) {
            prefix = "" + String.format("%1$s.", four.fieldIndexes.get(0));
        } else {
            prefix = "" + String.format("%1$s", "");
        }

        /* create the sqlda for the sort key */

        if (four.keyE != null) {
            four.keyE.free();
        } else {
            four.keyE = new Sqlda(this);
        }
        if (v.getOptions().rowType != null) {
            sortkey = v.getOptions().rowType;
            boolean starts_is_unique = sortkey.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK);
            boolean is_nullable = this.isKeyNullable(v, true);
            // When the table info is not nullable, an extra slot is added for keys that are
            // non-unique or nullable. The row identifier is appended to make them distinguish
            // rows.
            if (!colView.nullable) {
                if (starts_is_unique && !is_nullable) {
                    four.keyE.allocate(sortkey.segments.size());
                } else {
                    four.keyE.allocate(sortkey.segments.size() + 1);
                }
                poscnt = 0;
            } else if (starts_is_unique && !is_nullable) {
                four.keyE.allocate(sortkey.segments.size());
                poscnt = 0;
            } else if (!starts_is_unique) {
                // For non-unique sort keys on a nullable view, the positioning key segments are
                // appended after the sort key. poscnt records how many there are, so they can be
                // hidden from the fetch and filled afterwards.
                four.keyE.allocate(sortkey.segments.size() + poskey.segments.size());
                poscnt = poskey.segments.size();
            } else if (sortkey != poskey) {
                four.keyE.allocate(sortkey.segments.size() + poskey.segments.size());
                poscnt = poskey.segments.size();
            } else {
                four.keyE.allocate(sortkey.segments.size());
                poscnt = 0;
            }
        } else {
            // With no row type, only the positioning key is used. Here poskey must not be null, or
            // this line throws.
            four.keyE.allocate(poskey.segments.size());
            poscnt = poskey.segments.size();
        }

        Logger.getInstance().logDev("Sql3GetKeyForStartPos(): view = %1$s, poskey = %2$s, sortkey = %3$s",
                colView.nullable ? "TRUE" : "FALSE", poskey != null ? poskey.getName() : "null",
                sortkey != null ? sortkey.getName() : "null");

        /*
         * A view whose sort key is its positioning key needs no query: the values
         * are taken directly from the position.
         */
        if (colView.nullable && (poskey == sortkey) && (v.getOptions().rowType == null)) {
            Logger.getInstance().logDev("Sql3GetKeyForStartPos(): view with poskey == sortkey");
            if (last_pos) {
                // In this branch no statement is executed, and rc is always 0.
                four.keyE.size = four.keyE.fromDbpos(v, 0, four.startRange, true, false);
            } else {
                four.keyE.size = four.keyE.fromDbpos(v, 0, v.getOptions().getNumber(), true, false);
            }

            rc = 0;
        } else {
            buildSqlDaKey(v, sortkey, four.keyE.sqlvars, false);
            Holder<String> keynam = new Holder<>(sql);
            buildKeyFieldList(v, keynam, sortkey, false);
            String keyFields = sql = keynam.value;

            four.comment = "";
            four.comment = keyFields;

            // The statement slot index is written back to four.posL for reuse on the next call.
            int stmtIdx = four.posL = allocStmt("sGkey", four.posL, colView.sqlName);
            CursorHandle _stmt = statements.get(stmtIdx);

            if (colView.nullable) {
                four.typeName = "";
                sql = "";
                if (last_pos) {
                    // buildWhereView appends the condition to the shared sql field, which is why
                    // sql is cleared first and copied into typeName afterwards. cnt receives the
                    // number of parameters it needs.
                    cnt = this.buildWhereView(v, four.startRange, 0);
                } else {
                    cnt = this.buildWhereView(v, v.getOptions().getNumber(), 0);
                }
                four.typeName = sql;
                sql = String.format("SELECT %1$s FROM %2$s WHERE", four.comment, four.groupBy);
                if (v.getJoinType() == JoinType.JOIN && !TextUtils.isNullOrEmpty(four.joinTable)) {
                    sql += String.format(" %1$s AND (%2$s)", four.joinTable, four.typeName);
                } else {
                    sql += String.format(" (%1$s)", four.typeName);
                }
                if (v.getJoinType() == JoinType.JOIN && !TextUtils.isNullOrEmpty(four.joinKey)) {
                    sql += String.format(" AND (%1$s)", four.joinKey);
                }
            } else {
                // For non-nullable tables the row is located by rowid alone, so exactly one
                // positional parameter is bound.
                String rowidColumn = String.format("%1$s%2$s", prefix, "rowid");
                if (v.getJoinType() == JoinType.JOIN && !TextUtils.isNullOrEmpty(four.joinKey)) {
                    sql = String.format("SELECT %1$s FROM %2$s WHERE %3$s = ? AND %4$s", four.comment, four.groupBy, rowidColumn, four.joinKey);
                } else {
                    sql = String.format("SELECT %1$s FROM %2$s WHERE %3$s = ?", four.comment, four.groupBy, rowidColumn);
                }
                if (v.getJoinType() == JoinType.JOIN && !TextUtils.isNullOrEmpty(four.joinTable)) {
                    sql = sql + String.format(" AND (%1$s)", four.joinTable);
                }
                cnt = 1;
            }

            _stmt.tableRef = sql;
            curp.cursorId = _stmt.cursorId;
            curp.keySqlda = four.keyE;

            int posS = four.posS;

            if (curp.posSqlda != null) {
                curp.posSqlda.free();
            } else {
                curp.posSqlda = new Sqlda(this);
            }
            // Parameter order matters: range values occupy the first posS slots, and the position
            // values follow them starting at index posS.
            if (cnt + posS > 0) {
                if (colView.nullable) {
                    // NULLs in the position are written inline rather than bound, so the slots
                    // they would use are subtracted from the segment count.
                    int remaining = lcnt - countStartposParams(v, four.startRange);
                    curp.posSqlda.allocate(remaining + posS);
                    if (posS != 0) {
                        curp.posSqlda.range(v, 1, false);
                    }
                    if (last_pos) {
                        curp.posSqlda.fromDbpos(v, posS, four.startRange, false, false);
                    } else {
                        curp.posSqlda.fromDbpos(v, posS, v.getOptions().getNumber(), false, false);
                    }
                } else if (v.getJoinType() == JoinType.JOIN && !TextUtils.isNullOrEmpty(four.joinTable)) {
                    curp.posSqlda.allocate(four.posS + 1);
                    if (last_pos) {
                        curp.posSqlda.fromDbpos(v, 0, four.startRange, false, false);
                    } else {
                        curp.posSqlda.fromDbpos(v, 0, v.getOptions().getNumber(), false, false);
                    }
                    if (four.posS > 0) {
                        curp.posSqlda.range(v, 1, false);
                    }
                } else {
                    curp.posSqlda.allocate(posS + 1);
                    if (posS > 0) {
                        curp.posSqlda.range(v, 1, false);
                    }
                    if (last_pos) {
                        curp.posSqlda.fromDbpos(v, posS, four.startRange, false, false);
                    } else {
                        curp.posSqlda.fromDbpos(v, posS, v.getOptions().getNumber(), false, false);
                    }
                }
            }
            // the positioning part is fetched separately, hide it from the query output
            if (poscnt > 0) {
                // The size and count are shrunk before fetching so that the query fills only the
                // sort-key columns. They are restored by the same amount after the fetch. If the
                // query fails, that restore is skipped.
                four.keyE.size -= poscnt;
                four.keyE.count -= poscnt;
            }
            Holder<Integer> _cnt = new Holder<>(0);
            rc = executor.executeQuery(curp.posSqlda, _stmt, databasesByName.get(colView.sqlName), _cnt, false);
            cnt = _cnt.value;

            if (rc == 0 && Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                this.buildSql(_stmt.tableRef, v.getOptions().sourceId, curp.posSqlda, _stmt, false);
                Logger.getInstance().logSupport(true, "\tSTMT: %1$s", _stmt.columnRef);
            }

            if (rc == 0) {
                rc = executor.fetch(curp, four.keyE);
                if (poscnt > 0) {
                    if (last_pos) {
                        // After the fetch, the hidden tail is filled from the position itself,
                        // starting just after the fetched columns.
                        four.keyE.fromDbpos(v, four.keyE.size, four.startRange, true, false);
                    } else {
                        four.keyE.fromDbpos(v, four.keyE.size, v.getOptions().getNumber(), true, false);
                    }
                }
                four.keyE.size += poscnt;
                four.keyE.count += poscnt;

                if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0 && Logger.getInstance().getLevel() != Logger.LogLevel.BASIC && rc == 0) {
                    SqlLog.logSqlda(four.keyE, "output sqlda for the sortkey");
                }

                if (_stmt.isClosed) {
                    executor.closeStatement(databasesByName.get(colView.sqlName), _stmt);
                }
            }

            if (curp.posSqlda != null) {
                curp.posSqlda.free();
            }
        }
        if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0 && Logger.getInstance().getLevel() != Logger.LogLevel.BASIC && rc == 0) {
            SqlLog.logSqlda(four.keyE, "output sqlda for the sortkey");
        }

        Logger.getInstance().logDev("Sql3GetKeyForStartPos(): <<<<< retcode = %1$s", rc);
        return (rc);
    }

    /**
     * Counts the parameters a start position needs: the fixed posP plus posQ, plus one for each
     * non-NULL variable up to the withset-th variable whose indicator is not -2.
     */
    public int countStartposParams(QueryContext v, int withset) {
        int cnt = 0, i;
        int j;
        CursorState four;

        Holder<CursorState> _four = new Holder<>(null);
        _four.value = cursorStates.get(v);
        four = _four.value;

        cnt = four.posP + four.posQ;
        Logger.getInstance().logDev("SQL3StartposCountParams(): >>>>> endvar = %1$s", withset);
        /*
         * there might be NULLs in the middle, so count them as well with the extreme
         * end
         */
        i = 0;
        j = 0;
        // Variables with indicator -2 do not advance j but are still counted when non-NULL. This
        // means NULLs in the middle of the key are included in the count.
        while (j < withset) {
            if (four.keyE.sqlvars.get(i).indicator != -2) {
                ++j;
            }
            if (four.keyE.sqlvars.get(i).nullInd != 1) {
                ++cnt;
            }
            ++i;
        }

        if (withset > 0) {
            // A trailing indicator -2 variable that directly follows the last counted one is
            // counted too, if it is not NULL.
            if ((i < four.keyE.size) && (four.keyE.sqlvars.get(i).indicator == -2) && (four.keyE.sqlvars.get(i).nullInd != 1)) {
                ++cnt;
            }
        }

        Logger.getInstance().logDev("SQL3StartposCountParams(): <<<<< cnt = %1$s", cnt);
        return cnt;
    }

    /**
     * Drops the named object only when the executor reports it as a table. A lookup error is
     * returned unchanged, and other object types return 0 without being dropped.
     */
    public final int dropObject(DbHandle db, String name) {
        int err = 0;
        ObjectType ty = ObjectType.Undefined;

        Logger.getInstance().logDev("Sql3DropObject(): >>>>> object name is %1$s ", name);
        Holder<String> _name = new Holder<>("");
        this.setResultString(name, _name);
        name = _name.value;
        Holder<ObjectType> _ty = new Holder<ObjectType>(ty);
        err = executor.tableType(db, name, _ty);
        ty = _ty.value;
        if (err == 0) {
            Logger.getInstance().logDev("Sql3DropObject(): object type is %1$s ", ty);
            if (ty == ObjectType.Table) {
                err = executor.dropObject(db, name, DropType.SQL3_DROP_TABLE);
            }
        } else {
            Logger.getInstance().logDev("Sql3DropObject(): object does not exist");
        }
        Logger.getInstance().logDev("Sql3DropObject(): <<<<< errorCode = %1$s", err);
        return err;
    }

    /**
     * Fills the insert sqlda from the context's start values in description order and executes the
     * insert. j advances only for fields that are actually bound, so its order must match the
     * statement's parameter order.
     */
    public final int insertValuesAndExec(QueryContext v, CursorHandle _stmt1, Sqlda sqlda, Holder<Long> lastId) {
        int rc = 0;
        Table db;
        short j;
        int special;
        String dts = "";

        db = v.getOptions().sourceId;
        // lastId stays 0 unless a MAGICKEY field generates a key.
        lastId.value = 0L;
        Holder<SqlColumn> _colCursor = new Holder<>(null);
        _colCursor.value = this.tableInfos.get(db);
        SqlColumn colCursor = _colCursor.value;

        Logger.getInstance().logDev("Sql3InsertValuesAndExec(): >>>>>");
        DbHandle dbc = databasesByName.get(colCursor.sqlName);
        special = 0;

        j = 0; // index into the sqlda variables
        for (int i = 0; i < v.getOptions().getDescription().size(); ++i) {
            DbField fld = (DbField) v.getOptions().getDescription().get(i);

            // time fields linked to a date field are written together with that date
            if ((fld.getType() == FieldType2.TIME_STRING) && (fld.getOffset() != 0L)) {
                continue;
            }

            if (containsInNonTextValue(db, fld, "INTEGER PRIMARY KEY")) {
                // The generated key means the row must be re-read afterwards, which is signalled
                // by the FILTER_AFTER_INSERT result below.
                special = 1; // the value is generated by the database
                continue;
            }

            if (!(Boolean) v.getOptions().getSourceId().get(i) || containsInNonTextValue(db, fld, "TIMESTAMP")) {
                continue;
            }
            SqlVar var = sqlda.sqlvars.get(j++);
            if (this.hasYesFlag(db, fld, "MAGICKEY")) {
                lastId.value = generateUniqueKey();
            } else if (!v.getStartValues().isNullAt(i)) {
                if (((fld.getType() == FieldType2.DATE_STRING)
                        && mapSqlType(db, fld) != ConvertType.DATE_TO_SQLCHAR) || ((fld.getType() == FieldType2.TIME_STRING)
                        && mapSqlType(db, fld) == ConvertType.DATE_TO_DATE)) {
                    if (fld.getOffset() != 0L) {
                        // find the time field linked to this date
                        int offset;
                        // The linear scan looks for the description entry whose field number
                        // equals this date's linked offset. If none matches, offset ends equal to
                        // the description size, and that index is then read.
                        for (offset = 0; (offset < v.getOptions().getDescription().size()) && (db.fields.get(((DbField) v.getOptions().getDescription().get(offset)).getSize()).getNumber() != fld.getOffset()); ++offset) ;
                        Holder<String> _dts = new Holder<>(dts);
                        // The date and its linked time are combined into a single value. This is
                        // why linked time fields are skipped earlier in the loop.
                        this.convertDateTimeToInternal((String) v.getStartValues().getValue(i), (String) v.getStartValues().getValue(offset), _dts, fld.getDisplayLength());
                        dts = _dts.value;
                    } else if (fld.getType() == FieldType2.TIME_STRING) {
                        Holder<String> _dts = new Holder<>(dts);
                        this.timeToInternal((String) v.getStartValues().getValue(i), _dts);
                        dts = _dts.value;
                    } else {
                        Holder<String> _dts = new Holder<>(dts);
                        this.convertDateToInternal((String) v.getStartValues().getValue(i), _dts, fld.getDisplayLength());
                        dts = _dts.value;
                    }
                    // store as chars
                    var.dataValue = dts;
                } else {
                    if (fld.isBlob()) {
                        var.dataValue = ((TypedValue2) v.getStartValues().getValue(i)).value;
                    } else {
                        // Values of the DBTIME SQL type are passed with skip_ua set.
                        boolean skip_ua = var.sqlVarType == SqlType.SQL3TYPE_DBTIME;
                        Holder<Object> _var_data = new Holder<>(var.dataValue);
                        appendSqldataValue(_var_data, var.length, var.sqlVarType, var.length,
                                fld, v.getStartValues().getValue(i).toString(), 3, skip_ua);
                        var.dataValue = _var_data.value;
                    }
                }
            }
        }
        resultCode = 0L;
        Holder<Integer> _ret = new Holder<>(0);
        rc = executor.executeInsert(sqlda, _stmt1, dbc, _ret, true);
        int ret = _ret.value;
        // On failure, the executor records the error and the raw code is returned. In that case
        // the FILTER_AFTER_INSERT substitution below is never applied.
        if (rc != ResultCode.Ok.getCode()) {
            Logger.getInstance().logDev("Sql3InsertValuesAndExec(): sqlite3_step() FAILED");
            executor.recordError(dbc);
            return rc;
        }
        if (special != 0 && rc == ResultCode.Ok.getCode()) {
            rc = ErrorCode.FILTER_AFTER_INSERT.getCode();
        }
        Logger.getInstance().logDev("Sql3InsertValuesAndExec(): <<<<<");
        return (rc);
    }
}
