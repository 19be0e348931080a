package app.sqlite;

import app.common.FieldType2;
import app.common.Logger;
import app.common.RecoveryMode;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.cursor.model.TransactionAction;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

/**
 * Implementierung der DatabaseApi-Schnittstelle für den SQLCipher-Zugriff
 *
 */
@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class SqliteGateway implements DatabaseApi {

    /***************************************************************************************************
     * INSTANZFELDER
     ***************************************************************************************************/
    /**
     * Zuletzt aufgebaute SQL-Anweisung
     */
    public String sql;

    /**
     * Sicherung der Orignal Error Message
     */
    public String errorMessage;

    /**
     * Wird zum Merken des Fehlercodes verwendet
     */
    public long errorCode;

    /**
     * Pool zum Verwalten der Daten-Objekte
     */
    public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();

    /**
     * Verwaltet die Datenbankinstanzen nach Name
     */
    public HashMap<String, DbHandle> databasesByName = new HashMap<>();

    /**
     * _structCursorPos - Cursor pool
     */
    public ArrayList<CursorBinding> cursorSlots = new ArrayList<>();

    /**
     * Pro Cursor mehrere Datenpointer
     */
    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();

    /**
     * Anweisungspool
     */
    public ArrayList<CursorHandle> statements = new ArrayList<>();

    /**
     * Pointer für SQLite Library Befehle - DCL
     * Data definition Language / Control Language
     */
    public SqliteLib executor = new SqliteLib(this);

    /**
     * Gibt an, ob eine Transaktion angefordert wurde
     */
    public boolean checkLocks = false;

    /***************************************************************************************************
     * METHODEN
     **************************************************************************************************/

    /**
     * Oeffnet den Cursor erneut ab der Startposition (StartPosReopen)
     *
     * @param context Cursor-Kontext
     * @param isNode  true: Sortierung nach tableName, sonst nach indexName
     * @return Fehlercode, 101 wenn fuer kein Level eine Bedingung vorhanden ist
     */
    public final int reopenAtPosition(QueryContext context, boolean isNode) {
        CursorState crsr;
        CursorBinding cursor;
        int errcode;
        boolean openFlag, posFlag, orderFlag;

        // A range cursor is used when the context has ranges or a row spec; otherwise the plain
        // read cursor slot is reused or allocated.
        openFlag = context.getRanges().size() > 0 || context.rowSpec != null;
        posFlag = !context.getOptions().getRange().isDescending();
        orderFlag = context.getOptions().index != null;
        crsr = this.cursorStates.get(context);
        String tpos = crsr.tableName;
        SqlColumn crfile = this.tableInfos.get(context.getOptions().table);

        Logger.getInstance().logDev("StartPosReopen(): >>>>> crsr.StrtposCnt = %1$s", crsr.startPosCount);
        String rowidColumn = "";
        // For joins, columns are qualified with the first entry of fieldIndexes followed by a dot,
        // e.g. "t1.rowid".
        String prefix = context.getJoinType() == JoinType.JOIN ? String.format("%1$s.", crsr.fieldIndexes.get(0)) : "";

        if (openFlag) {
            crsr.posA = this.allocCursor("Range", crsr.posA);
            cursor = this.cursorSlots.get(crsr.posA);
        } else {
            crsr.posZ = this.allocCursor("Read", crsr.posZ);
            cursor = this.cursorSlots.get(crsr.posZ);
        }

        Logger.getInstance().logDev("StartPosReopen(): Sql3Cursor.startPosLevel = %1$s, stmt = %2$s:", cursor.level, crsr.names.get(cursor.level));
        boolean isView = crfile.nullable;

        // Erstes Level mit Bedingung suchen
        while (cursor.level < crsr.startPosCount) {
            Logger.getInstance().logDev("StartPosReopen(): looping level %1$s", cursor.level);
            if ((crsr.names.get(cursor.level).length() != 0)) {
                break;
            }
            cursor.level++;
        }

        if (cursor.level < crsr.startPosCount) {
            Logger.getInstance().logDev("StartPosReopen(): using phrase level %1$s = %2$s", cursor.level, crsr.names.get(cursor.level));
            if (isNode) tpos = crsr.tableName;
            else tpos = crsr.indexName;
            // The rowid column is only selected for non-view tables outside a join; its leading
            // comma is dropped when neither a field list nor a filter precedes it.
            if (!crfile.nullable && context.getJoinType() != JoinType.JOIN) {
                String rowid = String.format("%1$s%2$s", prefix, "rowid");
                rowidColumn = context.getOptions().getFieldList().size() == 0 && crsr.filter.length() == 0 ? String.format(" %1$s", rowid)
                        : String.format(", %1$s", rowid);
            }
            crsr.posI = this.allocStmt("sStrt", crsr.posI, crfile.sqlName);
            CursorHandle stmt = this.statements.get(crsr.posI);
            cursor.cursorId = stmt.cursorId;
            // A statement that is still prepared is closed first, because its SQL text is replaced
            // below.
            if (stmt.isPrepared) {
                this.executor.closeStatement(this.databasesByName.get(crfile.sqlName), stmt);
            }
            sql = String.format("SELECT %1$s ", crsr.defaultValue);
            if (crsr.filter.length() != 0) {
                if (context.getOptions().getFieldList().size() == 0) {
                    sql = sql + String.format("%s", crsr.filter);
                } else {
                    sql = sql + String.format(",%1$s", crsr.filter);
                }
            }
            sql = sql + String.format("%1$s FROM %2$s", rowidColumn, crsr.hint);
            // hasWhere records whether a WHERE clause is already open, so that later conditions
            // are joined with AND instead of a second WHERE.
            int hasWhere;
            // The marker "NULLWHERE" means this level has no condition, so no WHERE clause is
            // opened for it.
            if (!crsr.names.get(cursor.level).equals("NULLWHERE")) {
                if (openFlag && !TextUtils.isNullOrEmpty(crsr.sqlText)) {
                    sql = sql + String.format(" WHERE (%1$s) AND (%2$s)", crsr.sqlText, crsr.names.get(cursor.level));
                } else {
                    sql = sql + String.format(" WHERE (%1$s)", crsr.names.get(cursor.level));
                }
                hasWhere = 1;
            } else {
                hasWhere = 0;
            }
            if (!TextUtils.isNullOrEmpty(crsr.joinAlias) && crsr.joinAlias.trim().length() != 0) {
                if (hasWhere != 0) {
                    sql = sql + String.format(" AND (%1$s)", crsr.joinAlias);
                } else {
                    sql = sql + String.format(" WHERE (%1$s)", crsr.joinAlias);
                }
                hasWhere = 1;
            }
            if (context.getJoinType() == JoinType.JOIN && !TextUtils.isNullOrEmpty(crsr.joinKey)) {
                if (hasWhere != 0) {
                    sql = sql + String.format(" AND (%1$s)", crsr.joinKey);
                } else {
                    sql = sql + String.format(" WHERE (%1$s)", crsr.joinKey);
                }
            }
            if (!TextUtils.isNullOrEmpty(tpos)) {
                sql = sql + String.format(" ORDER BY %1$s", tpos);
            }
            stmt.tableRef = sql;
            int keyCount;
            if (orderFlag) {
                keyCount = crsr.keyE.size;
            } else {
                keyCount = 0;
            }
            if (openFlag) {
                // Without key segments on a non-view table the parameters come from the stored
                // position: the options range for ascending order, startRange for descending
                // order.
                if (keyCount <= 0 && !crfile.nullable) {
                    if (posFlag) {
                        crsr.keyI.fromDbpos(context, crsr.posP, context.getOptions().getRange(), false, false);
                    } else {
                        crsr.keyI.fromDbpos(context, crsr.posP, crsr.startRange, false, false);
                    }
                } else {
                    // The key count less the current level gives the number of parameters; each
                    // key variable flagged -2 reduces it by one more.
                    int paramLevel = keyCount - cursor.level;
                    for (int i = 0; i < keyCount; ++i) {
                        if (crsr.keyE.sqlvars.get(i).flag == -2) {
                            paramLevel--;
                        }
                    }
                    crsr.keyI.size = this.countStartposParams(context, paramLevel);
                }
            } else {
                if (keyCount <= 0 && !crfile.nullable) {
                    if (posFlag) {
                        crsr.keyI.fromDbpos(context, crsr.posP, context.getOptions().getRange(), false, false);
                    } else {
                        crsr.keyI.fromDbpos(context, crsr.posP, crsr.startRange, false, false);
                    }
                } else {
                    int paramLevel = keyCount - cursor.level;
                    for (int i = 0; i < keyCount; ++i) {
                        if (crsr.keyE.sqlvars.get(i).flag == -2) {
                            paramLevel--;
                        }
                    }
                    crsr.keyI.size = this.countStartposParams(context, paramLevel);
                }
            }

            cursor.keyRef = crsr.keyA;
            cursor.sqlda = crsr.keyI;

            Holder<Integer> rowCount = new Holder<>(0);
            errcode = this.executor.executeQuery(cursor.sqlda, stmt, this.databasesByName.get(crfile.sqlName), rowCount, false);
            rowCount.value.intValue();

            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                this.logSqlda(stmt.tableRef, context.getOptions().table, cursor.sqlda, stmt, false);
                Logger.getInstance().logSupport(true, "\tSTMT: %1$s", stmt.columnRef);
            }

            // The parameter area is only attached for the duration of the execute and is detached
            // again afterwards.
            cursor.sqlda = null;
        } else {
            // Kein Level mit Bedingung gefunden
            errcode = 101;
        }

        Logger.getInstance().logDev("StartPosReopen(): <<<<< errcode = %1$s, level = %2$s", errcode, cursor.level);
        return errcode;
    }

    /**
     * Oeffnet einen Lese-Cursor ohne Startposition (NoStartPosOpen)
     *
     * @param context Pointer zum Kontext Objekt
     * @param isNode  true: Statement sReadA mit Sortierung nach tableName, sonst sReadD mit Sortierung nach indexName
     * @return Ergebnis der Operation
     */
    public final int openWithoutStartPos(QueryContext context, boolean isNode) {
        CursorBinding position;
        CursorHandle stmt;
        String tpos;
        int errcode;
        CursorState crsr = this.cursorStates.get(context);
        SqlColumn crfile = this.tableInfos.get(context.getOptions().table);

        Logger.getInstance().logDev("NoStartPosOpen(): >>>>> Sql3Dbd.isView = %1$s, crsr.Rngs = %2$s", crfile.nullable, crsr.posP);

        crsr.posZ = allocCursor("Read", crsr.posZ);

        position = this.cursorSlots.get(crsr.posZ);

        // Separate statement slots (sReadA and sReadD) keep ascending and descending statements
        // apart, so switching direction does not overwrite the other slot.
        if (isNode) {
            crsr.posE = this.allocStmt("sReadA", crsr.posE, crfile.sqlName);
            stmt = this.statements.get(crsr.posE);
            tpos = crsr.tableName;
        } else {
            crsr.posF = this.allocStmt("sReadD", crsr.posF, crfile.sqlName);
            stmt = this.statements.get(crsr.posF);
            tpos = crsr.indexName;
        }

        Logger.getInstance().logDev("NoStartPosOpen(): no ranges");

        if (!stmt.isOpenK) {
            position.cursorId = stmt.cursorId;

            sql = String.format("SELECT %1$s ", crsr.defaultValue);

            if (!TextUtils.isNullOrEmpty(crsr.filter)) {
                if (context.getOptions().getFieldList().size() > 0) {
                    sql = sql + String.format(", %1$s", crsr.filter);
                } else {
                    sql = sql + String.format("%1$s", crsr.filter);
                }
            }

            // For non-view tables rowid is appended; in a join after other columns it is left out,
            // but with an empty select list it is always added.
            if (!crfile.nullable) {
                if (context.getOptions().getFieldList().size() == 0 && crsr.filter.length() == 0) {
                    sql = sql + String.format("%1$s", "rowid");
                } else {
                    if (context.getJoinType() != JoinType.JOIN) {
                        sql = sql + String.format(", %1$s", "rowid");
                    }
                }
            }
            sql = sql + String.format(" FROM %1$s", crsr.hint);

            if (context.getJoinType() == JoinType.JOIN && crsr.joinKey != null) {
                sql = sql + String.format(" WHERE %1$s", crsr.joinKey);
            }

            if (tpos != null) {
                sql = sql + String.format(" ORDER BY %1$s", tpos);
            }
            //Set SqlText
            stmt.tableRef = sql;
            position.keyRef = crsr.keyA;
            errcode = this.executor.prepareAndExecute(this.databasesByName.get(crfile.sqlName), stmt, position);
        } else {
            position.cursorId = stmt.cursorId;
            errcode = !stmt.isPrepared ? this.executor.prepareAndExecute(this.databasesByName.get(crfile.sqlName), stmt, position) : 0;
        }

        Logger.getInstance().logDev("NoStartPosOpen(): <<<<<");

        return errcode;
    }

    /**
     * Prueft, ob die Tabelle ein Feld mit INTEGER PRIMARY KEY hat. Das gefundene Feld wird in valueB gemerkt.
     *
     * @param crfile die Tabelle, die abgefragt wird
     * @return True, wenn der Integer Primary Key existiert, ansonsten False
     */
    public final boolean findIntegerPrimaryKey(SqlColumn crfile) {
        boolean exist = false;
        for (int i = 0; i < crfile.valueA.fields.size(); i++) {
            if (this.containsInTextValue(crfile.valueA.fields.get(i), "INTEGER PRIMARY KEY"))
            {
                crfile.valueB = crfile.valueA.fields.get(i);
                break;
            }
        }
        return crfile.valueB != null ? true : exist;
    }

    /**
     * Fuehrt die Transaktionsaktion fuer alle geoeffneten Datenbanken aus
     *
     * @param transmode Transaktionsmode
     * @return Ergebnis der Operation
     */
    @Override
    public final ErrorCode errorForCode(int transmode) {
        ErrorCode returnCode = ErrorCode.ANY;
        Logger.getInstance().logSupport(true, "Trans(): >>>>> transmode = %1$s", transmode);

        for (Map.Entry<String, DbHandle> entry : this.databasesByName.entrySet()) {
            DbHandle instance = entry.getValue();

            if (instance.database == null) continue;
            TransactionAction action = TransactionAction.fromCode(transmode);

            switch (action) {
                case OPEN_WRITE:
                    Logger.getInstance().logSupport(true, "Trans(): OPEN_WRITE");
                    // Open WRITE transaction
                    try {
                        // Opening only sets checkLocks; the actual transaction is begun lazily by
                        // later write operations while checkLocks is set.
                        this.checkLocks = true;
                    } catch (SQLiteException se) {
                        returnCode = ErrorCode.TRANSACTION_OPEN;
                    }
                    break;

                case OPEN_READ:
                    Logger.getInstance().logSupport(true, "Trans(): OPEN_READ");
                    // Open READ transaction
                    this.checkLocks = true;
                    break;

                case COMMIT:
                    // Commit and rollback are skipped for databases without an active transaction,
                    // but the COMMIT case still clears checkLocks for them.
                    if (instance.database.inTransaction()) {
                        Logger.getInstance().logSupport(true, "Trans(): COMMIT");
                        try {
                            instance.database.setTransactionSuccessful();
                            instance.database.endTransaction();
                            instance.failed = false;
                        } catch (SQLiteException se) {
                            returnCode = ErrorCode.TRANSACTION_COMMIT;
                        }
                    }

                    this.checkLocks = false;
                    break;

                case ABORT:
                    if (instance.database.inTransaction()) {
                        Logger.getInstance().logSupport(true, "Trans(): ROLLBACK");
                        this.errorCode = 0;

                        // Reset all active statements
                        for (int i = 0; i < this.statements.size(); i++) {
                            CursorHandle stmt = this.statements.get(i);
                            if (stmt.isActive) this.executor.resetStatement(stmt);
                        }

                        // Rollback
                        try {
                            // endTransaction without setTransactionSuccessful rolls the
                            // transaction back.
                            instance.database.endTransaction();
                            instance.failed = false;
                        } catch (SQLiteException se) {
                            returnCode = ErrorCode.TRANSACTION_ABORT;
                        }
                        this.checkLocks = false;
                    }
                    break;

                default:
                    break;
            }
        }

        Logger.getInstance().logSupport(true, "Trans(): <<<<< returnCode = %1$s\n", returnCode);
        return returnCode;
    }

    /**
     * Ermittelt die Laenge der Position
     *
     * @param crfile Handler fuer die Tabelle
     * @return ermittelte Laenge
     */
    public final int getPosSize(SqlColumn crfile) {
        int scale;
        DbField fld;
        Table table = crfile.valueA;

        Logger.getInstance().logDev("GetPosSize(): >>>>> ");

        crfile.scale = 0;

        if (crfile.nullable) {
            // Position is logical
            Index key = this.getOrCreateIndex(crfile.valueA);

            // Calculate length of each key segment
            for (int nullIndex = 0; nullIndex < key.segments.size(); nullIndex++) {
                IndexSegment seg = key.segments.get(nullIndex);

                fld = seg.getField();
                scale = (short) (!fld.getPrimaryKey() ? seg.getField().getDisplayLength() : fld.getDisplayLength());

                //Nullflag for DbField
                crfile.scale += 2;

                if ((fld.getType() == FieldType2.DATE_STRING) && this.mapSqlType(table, fld) != ConvertType.DATE_TO_SQLCHAR || fld.getType() == FieldType2.TIME_STRING && this.mapSqlType(table, fld) == ConvertType.DATE_TO_DATE) {
                    if (fld.getOffset() <= 0L && (TextUtils.isNullOrEmpty(fld.getHint()) || !fld.getHint().equals("DATETIME"))) {
                        crfile.scale += 10;
                    } else {
                        crfile.scale += 19;
                    }

                    continue;
                }

                if (fld.getType() == FieldType2.ALPHA_STRING) {
                    crfile.scale = crfile.scale + scale + 1;
                    continue;
                }

                crfile.scale += scale;
            }
        } else {
            // Position is internal
            crfile.scale = 4;
            // Internal positions (rowid) always end up with 8 bytes; the earlier value of 4 is
            // overwritten.
            crfile.scale = 8;
        }

        Logger.getInstance().logDev("GetPosSize(): <<<<< possize = %1$s", crfile.scale);

        return crfile.scale;
    }

    /**
     * Legt die Tabelleninformation fuer die Tabelle an
     *
     * @param file Tabelle
     * @return Index, immer 0
     */
    public final int allocFile(Table file) {
        Logger.getInstance().logDev("Sql3DbdAlloc(): >>>>>");

        SqlColumn crfile = new SqlColumn();
        this.tableInfos.put(file, crfile);
        crfile.position = -1;
        crfile.nullable = false;
        crfile.label = "";
        crfile.sqlName = "";
        crfile.sqlType = "";

        Logger.getInstance().logDev("Sql3DbdAlloc(): <<<<< Sql3Dbd index = %1$s", 0);
        return 0;
    }

    /**
     * Wandelt eine Zeit im Format HHMMSS in HH:MM:SS um
     *
     * @param textUsd Zeit-Text im Format HHMMSS
     * @param value   umgewandelter Zeit-Text
     */
    public final void timeToInternal(String textUsd, Holder<String> value) {
        Logger.getInstance().logDev("Sql3TimeToInternal(): >>>>>");

        value.value = String.format("%1$s:%2$s:%3$s", textUsd.substring(0, 2), textUsd.substring(2, 4), textUsd.substring(4, 6));

        Logger.getInstance().logDev("Sql3TimeToInternal(): <<<<<< %1$s", value.value);
    }

    /**
     * Wandelt einen Zeitanteil im Format HHMMSS in HH:MM:SS um
     *
     * @param textUsd Zeitangabe im Format HHMMSS
     * @param value   umgewandelter Zeit-Text
     * @param offset  wird nicht ausgewertet
     */
    public final void timepartToInternal(String textUsd, Holder<String> value, int offset) {
        Logger.getInstance().logDev("Sql3TimepartToInternal(): >>>>>");

        value.value = String.format("%1$s:%2$s:%3$s", textUsd.substring(0, 2), textUsd.substring(2, 4), textUsd.substring(4, 6));

        Logger.getInstance().logDev("Sql3TimepartToInternal(): <<<<<< %1$s", value.value);
    }

    /**
     * Ueberprueft, ob alle Segmente des Index NULL-faehig sind
     *
     * @param context Pointer auf den Kontext
     * @param isRange true: Index des Kontexts pruefen, sonst den Positionsschluessel des Cursors
     * @return Ruckgabewert
     */
    public final boolean isKeyNullable(QueryContext context, boolean isRange) {
        CursorState crsr = this.cursorStates.get(context);
        Logger.getInstance().logDev("CheckKeyNullable(): >>>>>");

        // Assign default
        boolean isValid = true;

        if (context.getOptions().index != null) {

            Index key;

            if (isRange) {
                key = context.getOptions().index;
            } else {
                key = crsr.segment;
            }

            ArrayList<IndexSegment> seg = key.segments;
            isValid = false;

            for (short i = 0; i < key.segments.size(); ++i) {
                isValid = seg.get(i).getField().getNullable();

                if (!isValid) {
                    break;
                }
            }
        }

        Logger.getInstance().logDev("CheckKeyNullable(): <<<<<");
        return isValid;
    }

    /**
     * Loescht eine Tabelle in der Datenbank (FilDel)
     *
     * @param file      Handler fuer die Tabelle
     * @param database  Handler fuer die Datenbank
     * @param indexType Name der Tabelle
     * @return Ruckgabe des DBMS
     */
    @Override
    public final ErrorCode createIndex(Table file, Annotation database, String indexType) {
        ErrorCode returnCode = ErrorCode.ANY;

        Logger.getInstance().logSupport(true, "FilDel(): >>>>> database = %1$s, file = %2$s", database.getCaption(), indexType);

        if (file.hasFlag(Table.TableFlag.FILE_TYPE_VIEW_MASK)) {
            this.errorMessage = "SQLite: A view can not be drop";
            Logger.getInstance().logSupport(true, "FilDel(): <<<<< SQLite: A view can not be drop");
            return ErrorCode.CANNOT_REMOVE;
        }
        // 9998 means no database name is given, and 27 means user and password are requested.
        int accessMode = this.resetToRowid(database);
        // Kein Datenbankname angegeben
        if (accessMode == 9998) {
            Logger.getInstance().logSupport(true, "FilDel(): <<<<< no database name given");
            return ErrorCode.CANNOT_REMOVE;
        }
        if (accessMode == 27) {
            Logger.getInstance().logSupport(true, "FilDel(): \n");
            return ErrorCode.GET_USER_PASSWORD;
        }

        SqlColumn crfile = this.tableInfos.get(file);

        if (crfile == null) {
            DbHandle base = this.databasesByName.get(database.getAlias());

            if (!this.isWithinLimit(indexType)) {
                this.errorMessage = "SQLite: Table name too long";
                return ErrorCode.CANNOT_REMOVE;
            }
            if (database.getAlias().length() > 260) {
                this.errorMessage = "SQLite: database name is too long, maximum is %d characters";
                Logger.getInstance().logSupport(true, "FilDel(): <<<<< SQLite: database name is too long, maximum is %d characters\n", 260);
                return ErrorCode.CANNOT_REMOVE;
            }

            Holder<String> l1 = new Holder<>("");
            this.formatPlainValue(l1, 0, file, database, indexType);
            String sts = l1.value;

            // When a transaction is requested and not yet begun on this database, it is begun here
            // and marked in failed, so that it is begun only once.
            if (this.checkLocks && !base.failed) {
                if (this.executor.beginTransaction(base) != 0) {
                    Logger.getInstance().logSupport(true, "FilExist(): <<<<< retcode = %d\n", ErrorCode.TRANSACTION_OPEN);
                    return ErrorCode.TRANSACTION_OPEN;
                }
                base.failed = true;
            }

            //Execute
            int rc = this.dropObject(this.databasesByName.get(database.getAlias()), sts);

            // The result is mapped from the error code stored by the executor, not from rc; rc ==
            // 1 only turns an Ok into an update failure.
            switch (ResultCode.fromCode((int) this.errorCode)) {
                case Full:
                    returnCode = ErrorCode.UPDATE_FAIL;
                    this.errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
                    break;
                case Ok:
                    if (rc == 1) {
                        returnCode = ErrorCode.UPDATE_FAIL;
                        break;
                    }
                    returnCode = ErrorCode.fromCode(0);
                    break;
                case Constraint:
                    returnCode = ErrorCode.CONSTRAINT_FAIL;
                    break;
                case ReadOnly:
                    returnCode = ErrorCode.READ_ONLY;
                    break;
                case Busy:
                case Locked:
                    returnCode = ErrorCode.FILE_LOCKED;
                    break;
                default:
                    returnCode = ErrorCode.UPDATE_FAIL;
                    break;
            }

            Logger.getInstance().logSupport(true, "FilDel(): <<<<< retcode = %1$s\n", returnCode);
            return returnCode;
        }
        return ErrorCode.CANNOT_REMOVE;
    }

    /**
     * Schliesst eine Tabelle/Datei
     *
     * @param file Handler fuer die zu schliessende Tabelle/Datei
     * @return Ergebnis der Operation
     */
    @Override
    public final ErrorCode createTable(Table file) {
        ErrorCode returnCode = ErrorCode.fromCode(0);

        SqlColumn crfile = this.tableInfos.get(file);

        Logger.getInstance().logSupport(true, "FileClose(): >>>>> file : %1$s", crfile.sqlType);

        // In REINDEX mode the indexes are rebuilt before the table info is removed, because
        // addIndexes needs crfile.
        if (crfile.meta == RecoveryMode.REINDEX) {
            crfile.valueA = file;
            this.addIndexes(crfile, ReindexMode.REINDEX_CLOSE_MODE, false);
        }

        this.tableInfos.remove(file);

        Logger.getInstance().logSupport(true, "FileClose(): <<<<< retcode = %1$s\n", returnCode);

        return returnCode;
    }

    @Override
    public final ErrorCode openCursorOnIndex(QueryContext context, Annotation aliasTarget) {
        ErrorCode returnCode = ErrorCode.ANY;

        Logger.getInstance().logSupport(true, "CrsrPrepare(): >>>>> database = %1$s, key Name = %2$s", aliasTarget.getAlias(), (context.getOptions().index == null ? "No key" : context.getOptions().index.getName()));

        Holder<SqlColumn> crfile = new Holder<>(null);
        int result = 0;
        crfile.value = this.tableInfos.get(context.getOptions().table);
        if (crfile.value == null) {
            result = 0;
        } else {
            result = 1;
        }

        SqlColumn findPos = crfile.value;
        if (result != 0) {
            Logger.getInstance().logSupport(true, "CrsrPrepare(): table = %1$s", findPos.label);
        }

        // The cursor state must exist before the selection text and parameter areas are stored in
        // it.
        CursorState cursor = this.getOrCreateCursor(context);

        // Get the number of blobs
        cursor.posV = context.getOptions().getBlobCount();
        Logger.getInstance().logSupport(true, "CrsrPrepare(): number of blobs = %1$s", cursor.posV);

        crfile.value = this.tableInfos.get(context.getOptions().table);

        if (crfile.value == null) {
            result = 1;
        } else {
            result = 0;
        }
        findPos = crfile.value;
        if (result != 0) {
            Logger.getInstance().logDev("CrsrPrepare(): table = %1$s", findPos.label);
        }

        // Add more possible positions in ranges
        int fieldCount = this.countExtraFields(context);
        // The output area holds the field list plus the extra range fields, and the range buffers
        // take the position size from getPosSize.
        cursor.keyA = new Sqlda(this);
        cursor.keyA.allocate(context.getOptions().getFieldList().size() + fieldCount);
        cursor.endRange.allocate(findPos.scale);
        cursor.startRange.allocate(findPos.scale);

        cursor.rawBytes = new byte[findPos.scale];

        Logger.getInstance().logDev("CrsrPrepare(): crsr.PosKey.Name = %1$s", cursor.segment == null ? "NoKey" : cursor.segment.getName());
        this.sql = "";
        Holder<String> outputBuilder = new Holder<>("");

        this.buildFieldList(context, outputBuilder, false);
        cursor.defaultValue = this.sql = outputBuilder.value;
        this.sql = "";
        this.buildExtraFields(context, (String) null);
        cursor.filter = this.sql;
        cursor.hint = cursor.groupBy = findPos.label;

        if (context.getOptions().hasFlag(CursorFlag.KEY_CHECK)) {
            Logger.getInstance().logDev("CrsrPrepare(): db_crsr has key check");
            Index key;

            cursor.orderKeys = new ArrayList<>(context.getOptions().table.indexes.size());

            // orderKeys has one entry per table index, set true only for unique keys; for views it
            // becomes false as soon as a segment field has no cursor state.
            for (int i = 0; i < context.getOptions().table.indexes.size(); i++) {
                key = context.getOptions().table.indexes.get(i);
                if (key.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK)) {
                    cursor.orderKeys.add(true);
                    for (int j = 0; j < key.segments.size(); j++) {

                        if (!this.hasCursorState(context, key.segments.get(j)
                                .getField()) && findPos != null && findPos.nullable) {
                            cursor.orderKeys.set(i, false);
                            break;
                        }

                    }
                } else {
                    cursor.orderKeys.add(false);
                }
            }
        }
        cursor.keyA.loadOutput(context);


        Logger.getInstance().logSupport(true, "CrsrPrepare(): <<<<< retcode = %1$s\n", returnCode);
        return returnCode;
    }
}
