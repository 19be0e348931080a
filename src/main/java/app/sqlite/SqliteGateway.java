package app.sqlite;

import app.common.AccessMode;
import app.common.FieldType2;
import app.common.FieldType;
import app.common.KeyType;
import app.common.LockMode;
import app.common.Logger;
import app.common.ObjectType;
import app.common.RecoveryMode;
import app.common.SortOrder;
import app.common.ValueKind;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.CursorMode;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.FieldValueList;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.QueryContext;
import app.db.cursor.model.RangeType;
import app.db.cursor.model.RowSpec;
import app.db.cursor.model.TransactionAction;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import app.db.schema.TypedValue2;
import com.prirara.java.elemnts.DateUtils;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import net.sqlcipher.database.SQLiteException;

/**
 * SQLite gateway implementation of {@link DatabaseApi}.
 * SQL3 (SQLite3) implementation of {@link DatabaseApi}.
 * Implementierung der DatabaseApi-Schnittstelle für den SQLCipher-Zugriff
 * SQLite gateway: cursors, ranges and the statements built for them.
 * Gateway that builds SQLite statements from table metadata; the sql field carries the statement
 * under construction between calls, so methods that write it must not interleave.
 * Maps tables, database names and query contexts to per-cursor state and builds SQL text in the
 * shared sql field, so methods that append to sql depend on the caller having reset it first.
 * Builds SQLite statement fragments (ORDER BY, select list, key list) and row positions for a
 * cursor, using per-table state in tableInfos and per-query state in cursorStates.
 * Maps the application's field storage types onto SQLite column declarations and converts
 * parameter values to and from little-endian byte arrays.
 */
@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class SqliteGateway implements DatabaseApi {
    /***************************************************************************************************
     * INSTANZFELDER
     ***************************************************************************************************/
    /**
     * Zuletzt aufgebaute SQL-Anweisung
     * SQL command generation buffer
     */
    /** SQL statement built by the latest call to buildSql. */
    public String sql;
    public String aliasPrefix;
    public long lastModified;
    public long lastInsertRowId;
    /**
     * Sicherung der Orignal Error Message
     */
    /** Error message of latest operation. */
    public String errorMessage;
    /**
     * Wird zum Merken des Fehlercodes verwendet
     */
    /** Result code of latest operation. */
    public long resultCode;
    public int defaultFieldIndex = 0;
    /**
     * Pool zum Verwalten der Daten-Objekte
     */
    public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
    /**
     * Verwaltet die Datenbankinstanzen nach Name
     * open databases, keyed by name
     */
    public HashMap<String, DbHandle> databasesByName = new HashMap<>();
    /**
     * _structCursorPos - Cursor pool
     * list of cursors
     */
    public ArrayList<CursorBinding> cursorSlots = new ArrayList<>();
    /**
     * Pro Cursor mehrere Datenpointer
     * cursor context values, keyed by QueryContext
     */
    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
    /**
     * Anweisungspool
     * list of statements
     */
    public ArrayList<CursorHandle> statements = new ArrayList<>();
    /**
     * Pointer für SQLite Library Befehle - DCL
     * Data definition Language / Control Language
     * The executor is bound to this gateway instance.
     */
    public SqliteLib executor = new SqliteLib(this);

    public boolean autoCommit = true;
    /**
     * Gibt an, ob eine Transaktion angefordert wurde
     */
    public boolean checkLocks = false;

    // -------------------------------------------------------------------
    // Cursor / statement helpers
    // -------------------------------------------------------------------

    private void releaseStatement(int slot) {
        /* 9999 marks a statement slot that was never allocated */
        if (slot == 9999) return;
        // Slots beyond 9999 are looked up directly, so any other slot number must already exist in
        // statements or get throws.
        CursorHandle stmt = statements.get(slot);
        // Only a prepared statement is reset; clearing both flags afterwards makes the next caller
        // prepare it again instead of reusing a stale handle.
        if (stmt.isPrepared) {
            executor.resetStatement(stmt);
            stmt.isPrepared = false;
            stmt.isOpenK = false;
        }
    }

    // -------------------------------------------------------------------
    // File / cursor management
    // -------------------------------------------------------------------

    @Override
    public final ErrorCode remove(QueryContext queryContext) {
        ErrorCode returnCode = ErrorCode.fromCode(0);
        Logger.getInstance().logSupport(true, "CrsrRelease(): >>>>> ");

        Holder<CursorState> cursorState = new Holder<>(null);
        cursorState.value = cursorStates.get(queryContext);
        Holder<SqlColumn> fi = new Holder<>(null);
        fi.value = tableInfos.get(queryContext.getOptions().table);

        // The cursor state is fetched without a null check, so calling this for a context that has
        // no entry in cursorStates throws before anything is released.
        cursorState.value.isLast = false;

        resetCursorState(cursorState.value);

        // Each key buffer is freed only if present, because a cursor may never have built some of
        // them; the fields are not set to null here, so the state must not be reused afterwards.
        if (cursorState.value.keyA != null) {
            cursorState.value.keyA.free();
        }
        if (cursorState.value.keyB != null)
            cursorState.value.keyB.free();
        if (cursorState.value.keyC != null)
            cursorState.value.keyC.free();
        if (cursorState.value.keyE != null)
            cursorState.value.keyE.free();
        if (cursorState.value.keyI != null)
            cursorState.value.keyI.free();
        if (cursorState.value.keyD != null)
            cursorState.value.keyD.free();
        if (cursorState.value.keyG != null)
            cursorState.value.keyG.free();
        if (cursorState.value.keyH != null)
            cursorState.value.keyH.free();
        if (cursorState.value.keyF != null)
            cursorState.value.keyF.free();

        // 9999 marks a position slot that was never allocated, the same sentinel releaseStatement
        // uses, so only real cursors are passed to freeCursor.
        if (cursorState.value.posB != 9999) {
            freeCursor(cursorState.value.posB);
        }
        if (cursorState.value.posC != 9999) {
            freeCursor(cursorState.value.posC);
        }
        if (cursorState.value.posD != 9999) {
            freeCursor(cursorState.value.posD);
        }
        if (cursorState.value.posZ != 9999) {
            freeCursor(cursorState.value.posZ);
        }
        if (cursorState.value.posA != 9999) {
            freeCursor(cursorState.value.posA);
        }

        Logger.getInstance().logDev("CrsrRelease(): freeing gateway cursor statements");

        Logger.getInstance().logDev("CrsrRelease(): keyDbName - %1$s", (queryContext.getOptions().keyDatabase == null) ? "No key" : queryContext.getOptions().keyDatabase.getCaption());

        // The strings are reset to empty rather than null so that any holder still referencing
        // this state can call string methods on them safely.
        cursorState.value.rawBytes = null;
        cursorState.value.tableName = "";
        cursorState.value.indexName = "";
        cursorState.value.viewName = "";
        cursorState.value.alias = "";
        cursorState.value.columnName = "";
        cursorState.value.typeName = "";
        cursorState.value.defaultValue = "";
        cursorState.value.filter = "";
        cursorState.value.comment = "";
        cursorState.value.groupBy = "";
        cursorState.value.hint = "";
        cursorState.value.orderBy = "";
        cursorState.value.lengths = null;
        cursorState.value.segArray = null;
        // Removing the entry last means the cursor cannot be released twice through the map; a
        // second call finds no state and fails on the first dereference.
        cursorStates.remove(queryContext);
        Logger.getInstance().logSupport(true, "CrsrRelease(): <<<<< retcode = %1$s\n", returnCode);
        return returnCode;
    }

    @Override
    public final ErrorCode update(QueryContext queryContext) {
        ErrorCode returnCode;
        int rc = 0;
        int stmtID = 0;
        boolean sqldaHasChanged = false;
        boolean update = false;
        Holder<CursorState> cursorState = new Holder<>(null);
        cursorState.value = this.cursorStates.get(queryContext);
        Holder<SqlColumn> fi = new Holder<>(null);
        fi.value = this.tableInfos.get(queryContext.getOptions().table);
        Index cd1 = cursorState.value.segment;

        returnCode = ErrorCode.fromCode(0);
        Logger.getInstance().logSupport(true, "CrsrUpdate(): >>>>>");

        // A record with no values has nothing to update, so the call returns at once without
        // touching the statement or the transaction.
        if (queryContext.getStartValues().getSize() == 0) {
            return ErrorCode.ANY;
        }
        DbHandle pDbh = this.databasesByName.get(fi.value.sqlName);

        Logger.getInstance().logSupport(true, "CrsrUpdate(): database = %1$s, table = %2$s", pDbh.name, fi.value.sqlType);

        this.resultCode = 0L;

        // Only nullable tables can have their position change on update, so only they scan the key
        // segments; everything else leaves update false and skips rebuilding dbpos.
        if (fi.value.nullable) {
            // sizes is built lazily on the first update of this cursor and holds, per key segment,
            // the index of the record value that segment uses.
            if (cursorState.value.segArray == null)
                this.makeDbposSegArray(queryContext);

            for (int segment = 0; segment < cd1.segments.size(); segment++) {
                // A segment index at or past the value count cannot be checked, so it counts as
                // unchanged; the loop stops at the first changed key value, leaving update true.
                if (cursorState.value.segArray.get(segment) < queryContext.getStartValues().getSize()) {
                    if (queryContext.getOptions().getKeyFlags().get(cursorState.value.segArray.get(segment))) {
                        update = true;
                        break;
                    }
                    update = false;
                } else {
                    update = false;
                }
            }
        } else
            update = false;

        /* begin a transaction if statements are handled differently */

        if (this.checkLocks) {
            // failed is set when beginTransaction returns 0, so a database that already started a
            // transaction is not asked again; any non-zero result maps to rc -4.
            if (!pDbh.failed) {
                if (this.executor.beginTransaction(pDbh) == 0) {
                    pDbh.failed = true;
                } else {
                    rc = -4;
                }
            } else
                rc = 0;
        }

        // The slot is stored back into posN so the same prepared statement is reused by later
        // updates on this cursor and released with it.
        stmtID = cursorState.value.posN = this.allocStmt("sUpdate", cursorState.value.posN, fi.value.sqlName);
        CursorHandle pStmt = this.statements.get(stmtID);

        // Every value is flagged as changed, so the parameter list binds all updatable fields
        // rather than only those the record marked.
        int[] valuesA = new int[queryContext.getStartValues().getSize()];
        /* adjust for assume all values will be changed */
        for (int x = 0; x < queryContext.getStartValues().getSize(); x++)
            valuesA[x] = 1;

        /* no of fields to bind to update */
        int fc = this.buildUpdateStmt(queryContext);
        // fc is the number of fields bound by the UPDATE statement; zero skips preparing and
        // executing entirely and rc keeps its earlier value.
        if (fc > 0) {

            /* Update of a base table */
            if (!TextUtils.isNullOrEmpty(cursorState.value.columnName) && cursorState.value.columnName == this.sql && cursorState.value.keyF.size == fc) {
                sqldaHasChanged = false;
            } else {
                sqldaHasChanged = true;
            }


            Logger.getInstance().logSupport(true, "CrsrUpdate(): No of fields to bind = %1$s", fc);

            // An open statement with an unchanged layout is reused and only rebinds values;
            // otherwise the old sqlda is freed and a new one of fc fields is allocated and the
            // statement re-prepared.
            if (pStmt.isOpenK && !sqldaHasChanged) {

                Holder<Boolean> c = new Holder<>(false);

                this.initCursorNullIndicators(cursorState.value, queryContext, false, c);

                rc = cursorState.value.keyF.update(queryContext, valuesA, true);
            } else {
                if (cursorState.value.keyF != null) {
                    cursorState.value.keyF.free();
                }

                cursorState.value.keyF = new Sqlda(this);
                cursorState.value.keyF.allocate(fc);

                Holder<Boolean> c = new Holder<>(false);

                this.initCursorNullIndicators(cursorState.value, queryContext, false, c);

                rc = cursorState.value.keyF.update(queryContext, valuesA, false);

                // The old statement is reset only after the new parameters bind without error, and
                // columnName is updated so the next call can detect that the layout is unchanged.
                if (rc == 0) {
                    if (pStmt.isOpenK) {
                        this.executor.resetStatement(pStmt);
                    }
                    if (sqldaHasChanged)
                        cursorState.value.columnName = pStmt.tableRef = this.sql;

                    if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) {
                        if (Logger.getInstance().getLevel() != Logger.LogLevel.BASIC)
                            SqlLog.logSqlda((cursorState.value.keyF), "parameter sqlda for update");
                    }

                }
                rc = this.executor.prepare(this.databasesByName.get(fi.value.sqlName), pStmt, null);
            }
            int rowsChanged;
            if (rc == 0) {
                Holder<Integer> changes = new Holder<>(0);
                // changes receives the number of rows the engine modified; when prepare fails it
                // is treated as zero.
                rc = this.executor.executeWithParams(cursorState.value.keyF, pStmt, this.databasesByName.get(fi.value.sqlName), changes, false);
                rowsChanged = changes.value;
            } else {
                rowsChanged = 0;
            }

            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                this.buildSql(pStmt.tableRef, queryContext.getOptions().table, cursorState.value.keyF, pStmt, false);
                Logger.getInstance().logSupport(true, "\tSTMT: %1$s", pStmt.columnRef);
            }
            /* no rows affected: the update failed or the record was changed by another user */
            if (rc == ResultCode.Ok.getCode() && rowsChanged == 0) {
                Logger.getInstance().logSupport(true, "CrsrUpdate() : update fail or Record has changed by another user");
                rc = 10;
            }
        }
        // The stored position is rebuilt only after a successful update that touched a key value,
        // so the cursor still finds the row by its new key.
        if (rc == ResultCode.Ok.getCode() && update) {
            Logger.getInstance().logDev("CrsrUpdate(): dbpos changed, building new dbpos");
            this.buildDbpos(queryContext.getOptions().getDbPos(), queryContext, 0, false);
        }
        // The returned code is decided by the engine result kept in resultCode, not by rc; rc only
        // selects between the codes within the Ok case.
        ResultCode engineRc = ResultCode.fromCode((int) this.resultCode);
        switch (engineRc) {
            case Ok:
                if (rc == 1)
                    returnCode = ErrorCode.UPDATE_FAIL;
                else if (rc == 10)
                    returnCode = ErrorCode.NO_ROWS_AFFECTED;
                else
                    returnCode = ErrorCode.fromCode(0);
                break;
            case Constraint:
                returnCode = this.mapErrorCode();
                break;
            case Busy:
            case Locked:
                returnCode = ErrorCode.FILE_LOCKED;
                break;
            case ReadOnly:
                returnCode = ErrorCode.READ_ONLY;
                break;
            case Full:
                returnCode = ErrorCode.UPDATE_FAIL;
                this.errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
                break;
            default:
                returnCode = ErrorCode.UPDATE_FAIL;
                break;
        }

        // resultCode is cleared on exit so that a later call does not see this update's engine
        // result.
        this.resultCode = 0L;
        Logger.getInstance().logSupport(true, "CrsrUpdate(): <<<<< retcode = %1$s\n", returnCode);
        return returnCode;
    }

    @Override
    public final ErrorCode lookup(Table table, Annotation dbf, String indexName) {
        ErrorCode returnCode = ErrorCode.ANY;

        Logger.getInstance().logSupport(true, "FilExist(): >>>>> database = %1$s, file : %2$s", dbf.getCaption(), indexName);
        int rc = this.connect(dbf);
        // 9998 from connect means no database name was supplied and 27 means credentials are
        // required; both stop before any name checks.
        if (rc == 9998) {
            Logger.getInstance().logSupport(true, "FilExist(): <<<<< no database name given\n");
            return ErrorCode.BAD_OPEN;
        } else if (rc == 27) {
            Logger.getInstance().logSupport(true, "FilExist(): \n");
            return ErrorCode.GET_USER_PASSWORD;
        }
        if (!this.isWithinMaxLength(indexName)) {
            this.errorMessage = "SQLite: Table name too long";
            Logger.getInstance().logDev("FilExist(): <<<<< Table name : %1$s\n too long", indexName);
            return ErrorCode.BAD_OPEN;
        }
        // Database names longer than 260 characters are rejected before the existence check; the
        // stored message keeps the %d placeholder unformatted.
        if (dbf.getAlias().length() > 260) {
            this.errorMessage = "SQLite: database name is too long, maximum is %d characters";
            Logger.getInstance().logSupport(true, "FilExist(): <<<<< SQLite: database name is too long, maximum is %d characters\n", 260);
            return ErrorCode.BAD_OPEN;
        }
        Holder<String> name = new Holder<>("");
        this.formatPlainValue(name, 0, table, dbf, indexName);
        String fileName = name.value;
        int engineCode = this.executor.fileExists(this.databasesByName.get(dbf.getAlias()), fileName);

        // An engine code of 0 means the object exists and yields ANY, 101 means it was not found,
        // and any other code is treated as an open failure.
        if (engineCode == 0) {
            returnCode = ErrorCode.ANY;
            Logger.getInstance().logDev("FilExist(): file : %1$s EXISTS", fileName);
        } else if (engineCode == 101) {
            Logger.getInstance().logDev("FilExist(): file : %1$sDOES NOT EXIST", fileName);
            returnCode = ErrorCode.NOT_EXIST;
        } else {
            Logger.getInstance().logDev("FilExist(): file : %1$s sqlcode = %2$s", fileName, engineCode);
            returnCode = ErrorCode.BAD_OPEN;
        }
        Logger.getInstance().logSupport(true, "FilExist(): <<<<< retcode = %1$s\n", returnCode);
        return returnCode;
    }

    @Override
    public ErrorCode open(Table table, Annotation dbf, String txid, AccessMode accessMode, LockMode lockMode, RecoveryMode recoveryMode, List<Table> parameters) {
        ErrorCode returnCode = ErrorCode.ANY;

        ObjectType typab = ObjectType.Table;

        Logger.getInstance().logSupport(true, "FileOpen(): >>>>> database = %1$s, table = %2$s, share = %3$s", dbf.getCaption(), txid, lockMode);

        Logger.getInstance().logDev("FileOpen(): DB_OPEN_REINDEX = %1$s", (recoveryMode == RecoveryMode.REINDEX) ? "TRUE" : "FALSE");

        if (TextUtils.isNullOrEmpty(txid)) {
            returnCode = ErrorCode.STRING_BAD_NAME;
            Logger.getInstance().logSupport(true, "FileOpen(): <<<<< returnCode = %1$s\n", returnCode);
            return returnCode;
        }

        /* get the FldInfo structure for the filename */
        Holder<SqlColumn> fi = new Holder<>(null);
        fi.value = this.tableInfos.get(table);
        // First open of this table: its column info is created and configured here; later opens
        // take the else branch and only refresh lock mode and table reference.
        if (fi.value == null) {
            /* The table was not alloc'd prior to open */
            allocFile(table);
            fi.value = this.tableInfos.get(table);
            fi.value.valueA = table;
            this.findIntegerPrimaryKey(fi.value);
            // unsigned records whether the table has a usable index, which a view opened with the
            // existence check requires.
            if (this.findBestIndex(table) != null) {
                fi.value.unsigned = true;
            } else
                fi.value.unsigned = false;

            /* set up file names and open the database */
            Holder<String> idxName = new Holder<>(fi.value.sqlType);
            this.formatPlainValue(idxName, fi.value.sqlType.length(), table, dbf, txid);
            fi.value.sqlType = idxName.value;
            fi.value.sqlName = dbf.getAlias();
            fi.value.label = txid.toUpperCase();
            fi.value.meta = recoveryMode;
            fi.value.desc = lockMode;
            // position holds the requested array size; -1 means none was given, as the log below
            // reports.
            fi.value.position = table.getSize();

            int engineCode = this.connect(dbf);
            if (engineCode == 14) {
                Logger.getInstance().logSupport(true, "FileOpen(): Unable to open the database file\n");
                return ErrorCode.BAD_OPEN;
            }
            if (engineCode == 27) {
                Logger.getInstance().logSupport(true, "FileOpen(): \n");
                // Only the credentials case removes the new table entry so a retry runs first-open
                // setup again; the other connect failures leave it in place.
                this.tableInfos.remove(table);
                return ErrorCode.GET_USER_PASSWORD;
            }
            if (engineCode == 9998) {
                Logger.getInstance().logSupport(true, "FileOpen(): no database name given\n");
                return ErrorCode.BAD_OPEN;
            }

            /* check the file is a table mk the necessary adjustment for views etc */

            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) {
                if (fi.value.position != -1) {
                    Logger.getInstance().logDev("FileOpen(): array size is %1$s ", fi.value.position);
                } else {
                    Logger.getInstance().logDev("FileOpen(): array size was not specified");
                }
            }

            engineCode = 0;
            boolean checkExist = table.hasFlag(Table.TableFlag.CHECK_EXIST_MASK);

            if (checkExist) {
                Holder<ObjectType> t = new Holder<>(typab);
                engineCode = this.executor.tableType(this.databasesByName.get(fi.value.sqlName), fi.value.label, t);
                typab = t.value;
                // 101 means the object was not found, so it is treated as a table to be created
                // below instead of an error.
                if (engineCode == 101) {
                    engineCode = ResultCode.Ok.getCode();
                    typab = ObjectType.Table;
                }
            }

            if (engineCode == ResultCode.Ok.getCode()) {
                switch (typab) {
                    case Table:
                        Logger.getInstance().logDev("FileOpen(): table type is TABLE ");
                        if (table.getRowType() == KeyType.UniqueKey.getCode()) { /* NULLABLE indexes */
                            fi.value.nullable = true;
                        } else {
                            fi.value.nullable = false;
                        }
                        break;

                    case View:
                        if (!checkExist) {
                            Logger.getInstance().logDev("FileOpen(): table type is UPD VIEW ");
                            // An updatable view is nullable unless rows are addressed by row id.
                            if (table.getRowType() != KeyType.RowId.getCode()) {
                                fi.value.nullable = true;
                            } else {
                                fi.value.nullable = false;
                            }
                        } else {
                            Logger.getInstance().logDev("FileOpen(): table type is VIEW ");
                            if (!fi.value.unsigned) {
                                Logger.getInstance().logDev("FileOpen(): <<<<< NEED A UNIQUE INDEX ON A VIEW ");
                                this.errorMessage = "SQLite Gateway: use a unique virtual key on a view";
                                returnCode = ErrorCode.BAD_OPEN;
                                Logger.getInstance().logSupport(true, "FileOpen(): <<<<< returnCode = %1$s\n", returnCode);
                                return returnCode;
                            } else { /* logically nullable as the index may be on NULL values */
                                fi.value.nullable = true;
                            }
                        }
                        break;

                    default:
                        Logger.getInstance().logDev("FileOpen(): table type is UNKNOWN ");
                        Logger.getInstance().logSupport(true, "FileOpen(): <<<<< returnCode = %1$s\n", returnCode);
                        return ErrorCode.BAD_OPEN;
                }
            }
            // scale is computed after nullability is known, since getPosSize reads the final
            // column info.
            fi.value.scale = this.getPosSize(fi.value);

            if (!TextUtils.isNullOrEmpty(fi.value.sqlName)) {
                /* Check table exists and of correct type */
                if (table.hasFlag(Table.TableFlag.CHECK_EXIST_MASK))
                    engineCode = this.tableExists(fi.value);
                else
                    engineCode = 0;

                if (engineCode == 0) {
                    returnCode = ErrorCode.fromCode(0);
                } else if (engineCode == 101) // SQL - no table found matching all criteria
                {
                    /* a view is not created as a table */
                    if (table.hasFlag(Table.TableFlag.FILE_TYPE_VIEW_MASK)) {
                        returnCode = ErrorCode.FILE_IS_VIEW;
                    } else {
                        /* Create a table in the SQLite database */
                        engineCode = this.createTable(fi.value, parameters, dbf);

                        if (table.getRowType() == KeyType.UniqueKey.getCode()) { /* NULLABLE indexes */
                            fi.value.nullable = true;
                        }

                        if (engineCode == 0) {
                            returnCode = ErrorCode.fromCode(0);
                            // Index creation mode depends on whether the open asked for a reindex;
                            // a failure there reports BAD_CREATE even though the table itself was
                            // created.
                            if (recoveryMode == RecoveryMode.REINDEX)
                                engineCode = this.addIndexes(fi.value, ReindexMode.REINDEX_OPEN_MODE, false);
                            else
                                engineCode = this.addIndexes(fi.value, ReindexMode.CREATE_MODE, false);

                            if (engineCode != 0) {
                                returnCode = ErrorCode.BAD_CREATE;
                            }
                        } else
                            returnCode = ErrorCode.BAD_CREATE;
                    }
                } else {
                    returnCode = ErrorCode.BAD_CREATE;
                }
            } else {
                returnCode = ErrorCode.BAD_CREATE;
            }
        } else {    /* Table has been allocated, set up any difference in mode  */
            fi.value.desc = lockMode;
            fi.value.valueA = table;
            returnCode = ErrorCode.fromCode(0);
        }

        /* Views are read only if accessed via OPENREAD */
        if (accessMode == AccessMode.READ) {
            fi.value.info = AccessMode.READ;
        }
        /* if opened for read all columns are available and may be used in SELECT */
        if ((accessMode == AccessMode.READ) || fi.value.isValidName()) {
            fi.value.isKey = false;
        }

        // Reindex and higher recovery modes drop the indexes after a successful open; a failure
        // there is swallowed by clearing the error state and still returning success.
        if ((returnCode.getCode() == 0) && (recoveryMode.compareTo(RecoveryMode.REINDEX) >= 0)) {
            if (this.dropIndexes(fi.value) != 0) {
                this.resultCode = 0;
                this.resultCode = 0L;
                returnCode = ErrorCode.fromCode(0);
            }
        }

        Logger.getInstance().logSupport(true, "FileOpen(): <<<<< returnCode = %1$s\n", returnCode);
        return returnCode;
    }


    @Override
    public final ErrorCode fetch(QueryContext dbCursor) {
        ErrorCode anyCode = ErrorCode.ANY;
        // Range and rowSpec fetches use their own statement slot (posA), and plain reads use posZ,
        // so the two kinds of cursor never share a prepared statement.
        int rangeMode = dbCursor.getRanges().size() > 0 || dbCursor.rowSpec != null ? 1 : 0;
        boolean hasKey = !dbCursor.getOptions().getStartValue().isZero();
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
        CursorHandle cursorHandle = statements.get(binding.cursorIndex);
        // A pending dummy fetch runs no SQL. It hands back the saved start range as the row key
        // once, then clears itself so the next call really fetches.
        if (binding.dummyPending) {
            dbCursor.getOptions().getDbPos().setBytes(state.startRange.getBytes());
            binding.dummyPending = false;
            state.hasRows = true;
            dbCursor.getOptions().addFlag(CursorFlag.DUMMY_FETCH);
            Logger.getInstance().logSupport(true, "CrsrFetch(): <<<<< done dummy fetch\n");
            return ErrorCode.fromCode(0);
        }
        // Forward unless the sort order and DIR_REVERSED cancel out: ASCENDING with DIR_REVERSED,
        // or DESCENDING without it, reads backward. Every other combination, including other sort
        // orders, reads forward.
        boolean forward = (dbCursor.getOptions().listener != SortOrder.ASCENDING
                || !dbCursor.getOptions().hasFlag(CursorFlag.DIR_REVERSED))
                && (dbCursor.getOptions().listener != SortOrder.DESCENDING
                || dbCursor.getOptions().hasFlag(CursorFlag.DIR_REVERSED));
        int sqlResult;
        if (!cursorHandle.isClosed) {
            Index savedIndex = dbCursor.getOptions().query;
            // When the context has no index, the segment remembered in the state is lent for
            // positioning only. The original index is put back straight after, even if it was
            // null.
            if (savedIndex == null && state.segment != null) {
                dbCursor.getOptions().query = state.segment;
            }
            // a last row deleted since has no key to go on from: the read goes on from its start position
            if (startPosOpen(dbCursor, true, forward) == 101)
                startPosOpen(dbCursor, false, forward);
            dbCursor.getOptions().query = savedIndex;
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
                    buildDbPos(newKey, dbCursor, state.keyA);
                    if (newKey.equals(state.startRange)) {
                        sqlResult = executor.fetch(binding, state.keyA);
                    }
                }
            }
            // A -2 result means the statement lost its position. The key buffer is reloaded from
            // the last returned key, the cursor is reopened there, and the fetch is retried once.
            if (sqlResult == -2) {
                dbCursor.getOptions().getStartValue().setBytes(state.startRange.getBytes());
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
                buildDbPos(dbCursor.getOptions().getDbPos(), dbCursor, state.keyA);
                // The key of the row just returned is kept in startRange. Both the duplicate check
                // and the -2 reposition depend on it, so it must be updated only after a
                // successful fetch.
                state.startRange.setBytes(dbCursor.getOptions().getDbPos().getBytes());
                // With a single segment the statement is closed as soon as one row is read. Its
                // close code replaces the fetch result only when the fetch succeeded.
                if (dbCursor.getOptions().getLimit() == 1) {
                    if (sqlResult == 0) {
                        sqlResult = executor.closeStatement(databasesByName.get(column.sqlName), cursorHandle);
                    } else {
                        executor.closeStatement(databasesByName.get(column.sqlName), cursorHandle);
                    }
                }
            } else {
                // On any failed fetch the row key is zeroed so the caller cannot see a stale
                // position.
                dbCursor.getOptions().getDbPos().setZero();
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
                            Index savedIndex = dbCursor.getOptions().query;
                            if (savedIndex == null && state.segment != null) {
                                dbCursor.getOptions().query = state.segment;
                            }
                            // Reopens at the next start position. A 0 result recurses into
                            // fetchRow with doOpen cleared, so several start positions read as one
                            // stream. The recursion depth is bounded by startPosCount.
                            int posResult = reopenAtPosition(dbCursor, forward);
                            dbCursor.getOptions().query = savedIndex;
                            if (posResult == 0) {
                                binding.doOpen = false;
                                result = fetch(dbCursor);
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
    public final ErrorCode insert(QueryContext dbCursor) {
        ErrorCode anyCode = ErrorCode.ANY;
        Boolean flag = false;
        SqlColumn column = tableInfos.get(dbCursor.getOptions().table);
        CursorState state = cursorStates.get(dbCursor);
        Logger.getInstance().logSupport(true, "CrsrInsert(): >>>>>");
        DbHandle handle = databasesByName.get(column.sqlName);
        Logger.getInstance().logSupport(true, "CrsrInsert(): database = %1$s, table name = %2$s", handle.name, column.sqlType);
        if (dbCursor.getOptions().getColumns().size() == 0) {
            return ErrorCode.ANY;
        }
        if (!isKeyComplete(dbCursor)) {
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
            cursorHandle.tableRef = "";
            cursorHandle.tableRef = sqlText;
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
                Logger.getInstance().logSupport(true, "\tSTMT: %1$s", cursorHandle.columnRef);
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
                dbCursor.getOptions().getDbPos().setBytes(state.rawBytes);
                // Identity handling runs only when the table info carries valueB.
                if (column.valueB != null) {
                    setNewIdentity(dbCursor);
                }
            } else {
                // For nullable tables the row key is built from the inserted values and insertId
                // instead of the rowid.
                buildDbpos(dbCursor.getOptions().getDbPos(), dbCursor, insertId, true);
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
    public final ErrorCode delete(QueryContext dbCursor) {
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
        int[] flags = new int[dbCursor.getOptions().getColumns().size()];
        for (int idx = 0; idx < dbCursor.getOptions().getColumns().size(); idx++) {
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
            varCount = state.keyD.fromDbpos(dbCursor, 0, dbCursor.getOptions().getDbPos(), false, false);
        } else {
            if (cursorHandle.isOpenK) {
                executor.resetStatement(cursorHandle);
            }
            if (rebuild != 0) {
                cursorHandle.tableRef = state.alias = sql;
            }
            Sqlda oldKeys = state.keyD;
            if (oldKeys != null) {
                oldKeys.free();
            }
            // The old parameter area is freed before a new one sized to the WHERE clause's bind
            // count is made, so the count always matches the placeholders of the current DELETE.
            state.keyD = new Sqlda(this);
            state.keyD.allocate(bindCount);
            varCount = state.keyD.fromDbpos(dbCursor, 0, dbCursor.getOptions().getDbPos(), false, false);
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
                buildSql(cursorHandle.tableRef, dbCursor.getOptions().table, state.keyD, cursorHandle, false);
                Logger.getInstance().logSupport(true, "\tSTMT: %1$s", cursorHandle.columnRef);
            }
            if (deleteResult == ResultCode.Ok.getCode() && changed == 0) {
                Logger.getInstance().logSupport(true, "CrsrDelete() : deleted 0 records, the record has been changed by another user\n");
            }
        } else {
            dbCursor.getOptions().getDbPos().getBytes();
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
            count = buildWhereView(dbCursor, dbCursor.getOptions().getDbPos(), 0);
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
        Logger.getInstance().logDev("BuildInsertStmt(): >>>>> dbCrsr.getDefinition().FieldsDefinition.Count = %1$s", dbCursor.getOptions().getColumns().size());
        sql = "";
        sql += String.format("INSERT INTO %1$s (", column.label);
        int firstColumn = 1;
        short count = 0;
        for (int idx = 0; idx < dbCursor.getOptions().getColumns().size(); idx++) {
            DbField field = (DbField) dbCursor.getOptions().getColumns().get(idx);
            // This filter must stay identical to the one in the VALUES loop. Otherwise the column
            // list and the placeholders go out of step. It drops TIME_STRING fields with an
            // offset, INTEGER PRIMARY KEY and TIMESTAMP columns, and fields whose flag is false.
            if ((field.getType() != FieldType2.TIME_STRING || field.getOffset() == 0L)
                    && !containsInTextValue(field, "INTEGER PRIMARY KEY")
                    && (Boolean) dbCursor.getOptions().getKeyFlags().get(idx)
                    && !containsInTextValue(field, "TIMESTAMP")) {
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
        for (int idx2 = 0; idx2 < dbCursor.getOptions().getColumns().size(); idx2++) {
            DbField field = (DbField) dbCursor.getOptions().getColumns().get(idx2);
            if ((field.getType() != FieldType2.TIME_STRING || field.getOffset() == 0L)
                    && !containsInTextValue(field, "INTEGER PRIMARY KEY")
                    && (Boolean) dbCursor.getOptions().getKeyFlags().get(idx2)
                    && !containsInTextValue(field, "TIMESTAMP")) {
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
        for (int idx = 0; idx < dbCursor.getOptions().getColumns().size(); idx++) {
            DbField field = (DbField) dbCursor.getOptions().getColumns().get(idx);
            if (!(Boolean) dbCursor.getOptions().getKeyFlags().get(idx)) {
                field.isBlob();
            } else if (!containsInTextValue(field, "INTEGER PRIMARY KEY")) {
                String colName = field.getTitle();
                // A TIME_STRING field with an offset writes no SET clause of its own, but still
                // counts a parameter unless it is a nullable field whose start value is null.
                if (field.getType() == FieldType2.TIME_STRING && field.getOffset() != 0L) {
                    if (!field.getNullable() || !dbCursor.getStartValues().isNullAt(idx)) {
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
                    if (field.getNullable() && dbCursor.getStartValues().isNullAt(idx)) {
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
                paramCount += buildWhereView(dbCursor, dbCursor.getOptions().getDbPos(), 0);
            } else {
                sql += String.format(" WHERE %1$s = ?", "rowid");
                paramCount++;
            }
        }
        Logger.getInstance().logDev("BuildUpdateStmt(): <<<<<\n\tSQL: %1$s", sql);
        return paramCount;
    }

    public String extraSql;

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
        if (cursor.getOptions().query != null) {
            Logger.getInstance().logDev("CountExtraFlds(): key_idx is not null");
            if (dbInfo != null && dbInfo.nullable) {
                Index keyIndex = cursor.getOptions().query;
                count = 0;
                for (int i = 0; i < keyIndex.segments.size(); i++) {
                    DbField field = keyIndex.segments.get(i).getField();
                    if ((field.getType() != FieldType2.TIME_STRING || field.getLength() == 0L) && !hasCursorState(cursor, field)) {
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
            Index index = cursorState.segment;
            int extraSegs = 0;
            for (int i = 0; i < index.segments.size(); i++) {
                // A position at or beyond the number of cursor values means the segment is not one
                // of the cursor's own columns and must be selected as well.
                if (cursorState.segArray.get(i).intValue() >= cursor.getOptions().getColumns().size()) {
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
        cursorState.initCursor(cursor, this);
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
        Index index = cursorState.segment;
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
                if (cursorState.segArray.get(i).intValue() >= cursor.getOptions().getColumns().size()
                        && segment.getField() != dbInfo.valueC && segment.getField() != dbInfo.valueB) {
                    return false;
                }
                if (segment.getField() != dbInfo.valueC && segment.getField() != dbInfo.valueB) {
                    for (int j = 0; j < cursor.getOptions().getColumns().size(); j++) {
                        // Fields are compared by reference, so the match requires the same DbField
                        // object that the index segment holds.
                        if (cursor.getOptions().getColumns().get(j) == segment.getField()
                                && !(Boolean) cursor.getOptions().getKeyFlags().get(j)) {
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
        Index index = cursorState.segment;
        // The first free column comes after the cursor's values and the extra key fields; with 5
        // values and 2 extra fields, unselected segments get positions 7, 8 and so on.
        int nextPos = cursor.getOptions().getColumns().size() + cursorState.extraFieldCount;
        Logger.getInstance().logDev("Sql3MakeDbpoSegArray(): >>>>> segs - %1$s", Integer.valueOf(index.segments.size()));
        // The array is built once per cursor state; later calls return the cached list unchanged.
        if (cursorState.segArray == null) {
            cursorState.segArray = new ArrayList<>();
            for (int i = 0; i < index.segments.size(); i++) {
                DbField field = index.segments.get(i).getField();
                if (hasCursorState(cursor, field)) {
                    cursorState.segArray.add(Integer.valueOf(getCursorIndex(cursor, field)));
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
        Index index = cursorState.segment;
        if (index != null) {
            if (cursorState.segArray == null) {
                makeDbposSegArray(cursor);
            }
            for (int i = 0; i < index.segments.size(); i++) {
                IndexSegment segment = index.segments.get(i);
                DbField field = segment.getField();
                // isFieldSelected is called for the identity segment, but its result is discarded.
                if (segment.getField() == dbInfo.valueB) {
                    hasCursorState(cursor, field);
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
    public final ErrorCode refresh(QueryContext cursor) {
        CursorBinding cursorBinding;
        CursorState cursorState;
        ErrorCode retEvent = ErrorCode.ANY;
        int prepareRcode;
        DbHandle activeDb = null;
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

        resultCode = 0L;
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

        cursorState.endRange = cursor.getOptions().getEndValue();

        // A transaction is opened at most once per database, and only when useTransaction is set;
        // a failed begin leaves prepareRcode at -4, so nothing is executed.
        if (useTransaction && !activeDb.failed) {
            int result = executor.beginTransaction(activeDb);
            if (result != 0) {
                prepareRcode = -4;
            } else {
                activeDb.failed = true;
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
            intData = buildRanges(cursor, !cursor.getOptions().getEndValue().isZero(), 0);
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
            cursorBinding.input.fromDbpos(cursor, rangesApplied, cursor.getOptions().getEndValue(), false, true);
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
                cursorState.keyH.allocate(cursor.getOptions().getColumns().size());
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
                    length = cursor.getOptions().getColumns().size();
                    cursorState.keyH.allocate(length);
                } else {
                    length = cursor.getOptions().getColumns().size();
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
                sqlCsr.tableRef = sql;
            }
            cursorBinding.cursorIndex = sqlCsr.cursorId;
            ddaOutput = cursorBinding.input = cursorState.keyG;
            if (rangesApplied > 0) {
                ddaOutput.range(cursor, 1, false);
            }
            cursorBinding.input.fromDbpos(cursor, rangesApplied, cursor.getOptions().getEndValue(), false, false);
            prepareRcode = executor.prepare(databasesByName.get(dbInfo.sqlName), sqlCsr, cursorBinding);
        }

        if (prepareRcode == 0) {
            if (cursor.getOptions().hasFlag(CursorFlag.CURSOR_LOCK)) {
                // The binding is pointed back at the statement slot chosen above, not at the
                // statement's cursorId.
                cursorBinding.cursorIndex = cursorState.posK;
            } else {
                cursorBinding.cursorIndex = cursorState.posJ;
            }

            Holder<Integer> length2Holder = new Holder<>(0);
            prepareRcode = executor.executeQuery(cursorBinding.input, sqlCsr, databasesByName.get(dbInfo.sqlName), length2Holder, false);
            length2Holder.value.intValue();
            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                // The expanded statement is built only for logging, and only at SUPPORT level or
                // higher.
                buildSql(sqlCsr.tableRef, cursor.getOptions().table, cursorBinding.input, sqlCsr, false);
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

        // Busy and Locked results recorded in resultCode override the result code with FILE_LOCKED,
        // even after a row was fetched successfully.
        switch (ResultCode.fromCode((int) resultCode)) {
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
    public final ErrorCode read(QueryContext cursor) {
        // Only cursor ranges that do not come from the view range option use slot posA; the rest
        // use posZ, mirroring how ranges were opened.
        boolean isViewRange = !cursor.getOptions().getEndValue().isZero();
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
        if (nullable && cursor.getRanges().size() == 1) {
            if (xBit) {
                csrIndex = cursorState.posA = allocCursor("Range", cursorState.posA);
                cursorBinding = cursorSlots.get(csrIndex);
            } else {
                csrIndex = cursorState.posZ = allocCursor("Range", cursorState.posZ);
                cursorBinding = cursorSlots.get(csrIndex);
            }
            csrIndex = cursorBinding.cursorIndex;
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
            cursorBinding.cursorIndex = sqlCsr.cursorId;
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
            cursorBinding.cursorIndex = sqlCsr.cursorId;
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
                if (cursor.getOptions().getColumns().size() == 0) {
                    sql = sql + String.format("%1$s", cursorState.filter);
                } else {
                    sql = sql + String.format(", %1$s ", cursorState.filter);
                }
            }
            // Non-nullable tables also select rowid, which is later used to fetch the current row
            // again.
            if (!dbInfo.nullable) {
                if (cursor.getOptions().getColumns().size() == 0 && cursorState.filter.length() == 0) {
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
            sqlCsr.tableRef = sql;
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
            buildSql(sqlCsr.tableRef, cursor.getOptions().table, cursorBinding.input, sqlCsr, false);
            Logger.getInstance().logSupport(true, "\tSTMT: %1$s", sqlCsr.statement);
        }
        Logger.getInstance().logDev("RangeOpen(): <<<<<");
        return prepareRcode;
    }

    public String lastStatement;


    /**
     * Builds and runs CREATE TABLE for sqlColumn.valueA; returns the executor's result code, which
     * is what callers see even when index or file validation failed.
     */
    public final int createTable(SqlColumn sqlColumn, List<Table> list, Annotation annotation) {
        Table table = sqlColumn.valueA;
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
        if (j1.getOptions().query == null && !sqlColumn.nullable) {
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
            if (j1.getOptions().query != null) {
                index = j1.getOptions().query;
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
            if (j1.getOptions().query != null) {
                vars = ch.keyE.sqlvars;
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
                                        if (j1.getOptions().query != null) {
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
                                            int findFieldIndex = getCursorIndex(j1, dbField);
                                            // 9999 from findFieldIndex means the field was not
                                            // found; the first alias is used then.
                                            str = findFieldIndex == 9999 ? String.format("%1$s.", ch.fieldIndexes.get(0)) : String.format("%1$s.", ch.fieldIndexes.get(ch.keyIndexes.get(findFieldIndex).intValue()));
                                        }
                                        str3 = String.format("%1$s%2$s", str, str4);
                                        // Date and time columns stored in date form are wrapped in
                                        // DATE, TIME or DATETIME on both sides so the comparison
                                        // runs on normalized values; a time field with an offset
                                        // uses DATETIME.
                                        if (dbField.getType() == FieldType2.DATE_STRING && mapSqlType(table, dbField) != ConvertType.DATE_TO_SQLCHAR
                                                || dbField.getType() == FieldType2.TIME_STRING && mapSqlType(table, dbField) == ConvertType.DATE_TO_DATE) {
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
        ch.startPosCount = i6 - i3;
        Logger.getInstance().logDev("BuildStartPosStmt(): <<<<< sqlvars = %1$s", Integer.valueOf(i2));
        return i2;
    }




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
        posFlag = !context.getOptions().hasFlag(CursorFlag.DIR_REVERSED);
        orderFlag = context.getOptions().query != null;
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

        Logger.getInstance().logDev("StartPosReopen(): Sql3Cursor.startPosLevel = %1$s, stmt = %2$s:", cursor.startPosLevel, crsr.names.get(cursor.startPosLevel));
        boolean isView = crfile.nullable;

        // Erstes Level mit Bedingung suchen
        while (cursor.startPosLevel < crsr.startPosCount) {
            Logger.getInstance().logDev("StartPosReopen(): looping level %1$s", cursor.startPosLevel);
            if ((crsr.names.get(cursor.startPosLevel).length() != 0)) {
                break;
            }
            cursor.startPosLevel++;
        }

        if (cursor.startPosLevel < crsr.startPosCount) {
            Logger.getInstance().logDev("StartPosReopen(): using phrase level %1$s = %2$s", cursor.startPosLevel, crsr.names.get(cursor.startPosLevel));
            if (isNode) tpos = crsr.tableName;
            else tpos = crsr.indexName;
            // The rowid column is only selected for non-view tables outside a join; its leading
            // comma is dropped when neither a field list nor a filter precedes it.
            if (!crfile.nullable && context.getJoinType() != JoinType.JOIN) {
                String rowid = String.format("%1$s%2$s", prefix, "rowid");
                rowidColumn = context.getOptions().getColumns().size() == 0 && crsr.filter.length() == 0 ? String.format(" %1$s", rowid)
                        : String.format(", %1$s", rowid);
            }
            crsr.posI = this.allocStmt("sStrt", crsr.posI, crfile.sqlName);
            CursorHandle stmt = this.statements.get(crsr.posI);
            cursor.cursorIndex = stmt.cursorId;
            // A statement that is still prepared is closed first, because its SQL text is replaced
            // below.
            if (stmt.isPrepared) {
                this.executor.closeStatement(this.databasesByName.get(crfile.sqlName), stmt);
            }
            sql = String.format("SELECT %1$s ", crsr.defaultValue);
            if (crsr.filter.length() != 0) {
                if (context.getOptions().getColumns().size() == 0) {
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
            if (!crsr.names.get(cursor.startPosLevel).equals("NULLWHERE")) {
                if (openFlag && !TextUtils.isNullOrEmpty(crsr.sqlText)) {
                    sql = sql + String.format(" WHERE (%1$s) AND (%2$s)", crsr.sqlText, crsr.names.get(cursor.startPosLevel));
                } else {
                    sql = sql + String.format(" WHERE (%1$s)", crsr.names.get(cursor.startPosLevel));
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
                        crsr.next.fromDbpos(context, crsr.posP, context.getOptions().getEndValue(), false, false);
                    } else {
                        crsr.next.fromDbpos(context, crsr.posP, crsr.startRange, false, false);
                    }
                } else {
                    // The key count less the current level gives the number of parameters; each
                    // key variable flagged -2 reduces it by one more.
                    int paramLevel = keyCount - cursor.startPosLevel;
                    for (int i = 0; i < keyCount; ++i) {
                        if (crsr.keyE.sqlvars.get(i).indicator == -2) {
                            paramLevel--;
                        }
                    }
                    crsr.next.size = this.countStartposParams(context, paramLevel);
                }
            } else {
                if (keyCount <= 0 && !crfile.nullable) {
                    if (posFlag) {
                        crsr.next.fromDbpos(context, crsr.posP, context.getOptions().getEndValue(), false, false);
                    } else {
                        crsr.next.fromDbpos(context, crsr.posP, crsr.startRange, false, false);
                    }
                } else {
                    int paramLevel = keyCount - cursor.startPosLevel;
                    for (int i = 0; i < keyCount; ++i) {
                        if (crsr.keyE.sqlvars.get(i).indicator == -2) {
                            paramLevel--;
                        }
                    }
                    crsr.next.size = this.countStartposParams(context, paramLevel);
                }
            }

            cursor.output = crsr.keyA;
            cursor.input = crsr.next;

            Holder<Integer> rowCount = new Holder<>(0);
            errcode = this.executor.executeQuery(cursor.input, stmt, this.databasesByName.get(crfile.sqlName), rowCount, false);
            rowCount.value.intValue();

            if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                this.buildSql(stmt.tableRef, context.getOptions().table, cursor.input, stmt, false);
                Logger.getInstance().logSupport(true, "\tSTMT: %1$s", stmt.columnRef);
            }

            // The parameter area is only attached for the duration of the execute and is detached
            // again afterwards.
            cursor.input = null;
        } else {
            // Kein Level mit Bedingung gefunden
            errcode = 101;
        }

        Logger.getInstance().logDev("StartPosReopen(): <<<<< errcode = %1$s, level = %2$s", errcode, cursor.startPosLevel);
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
            position.cursorIndex = stmt.cursorId;

            sql = String.format("SELECT %1$s ", crsr.defaultValue);

            if (!TextUtils.isNullOrEmpty(crsr.filter)) {
                if (context.getOptions().getColumns().size() > 0) {
                    sql = sql + String.format(", %1$s", crsr.filter);
                } else {
                    sql = sql + String.format("%1$s", crsr.filter);
                }
            }

            // For non-view tables rowid is appended; in a join after other columns it is left out,
            // but with an empty select list it is always added.
            if (!crfile.nullable) {
                if (context.getOptions().getColumns().size() == 0 && crsr.filter.length() == 0) {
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
            position.output = crsr.keyA;
            errcode = this.executor.prepareAndExecute(this.databasesByName.get(crfile.sqlName), stmt, position);
        } else {
            position.cursorIndex = stmt.cursorId;
            errcode = !stmt.isClosed ? this.executor.prepareAndExecute(this.databasesByName.get(crfile.sqlName), stmt, position) : 0;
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
    public final ErrorCode executeTransaction(int transmode) {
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
                        this.resultCode = 0;

                        // Reset all active statements
                        for (int i = 0; i < this.statements.size(); i++) {
                            CursorHandle stmt = this.statements.get(i);
                            if (stmt.isOpenK) this.executor.resetStatement(stmt);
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
            Index key = this.findBestIndex(crfile.valueA);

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

        if (context.getOptions().query != null) {

            Index key;

            if (isRange) {
                key = context.getOptions().query;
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
    public final ErrorCode search(Table file, Annotation database, String indexType) {
        ErrorCode returnCode = ErrorCode.ANY;

        Logger.getInstance().logSupport(true, "FilDel(): >>>>> database = %1$s, file = %2$s", database.getCaption(), indexType);

        if (file.hasFlag(Table.TableFlag.FILE_TYPE_VIEW_MASK)) {
            this.errorMessage = "SQLite: A view can not be drop";
            Logger.getInstance().logSupport(true, "FilDel(): <<<<< SQLite: A view can not be drop");
            return ErrorCode.CANNOT_REMOVE;
        }
        // 9998 means no database name is given, and 27 means user and password are requested.
        int accessMode = this.connect(database);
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

            if (!this.isWithinMaxLength(indexType)) {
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
            switch (ResultCode.fromCode((int) this.resultCode)) {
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
    public final ErrorCode release(Table file) {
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
    public final ErrorCode register(QueryContext context, Annotation aliasTarget) {
        ErrorCode returnCode = ErrorCode.ANY;

        Logger.getInstance().logSupport(true, "CrsrPrepare(): >>>>> database = %1$s, key Name = %2$s", aliasTarget.getAlias(), (context.getOptions().query == null ? "No key" : context.getOptions().query.getName()));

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
        CursorState cursor = this.obtainCursorState(context);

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
        cursor.keyA.allocate(context.getOptions().getColumns().size() + fieldCount);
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


	private void resetCursorState(CursorState cursor) {
		releaseStatement(cursor.posO);
		releaseStatement(cursor.posJ);
		releaseStatement(cursor.posK);
		releaseStatement(cursor.posL);
		releaseStatement(cursor.posM);
		releaseStatement(cursor.posE);
		releaseStatement(cursor.posF);
		releaseStatement(cursor.posG);
		releaseStatement(cursor.posH);
		releaseStatement(cursor.posI);
		releaseStatement(cursor.posN);
	}



	@Override
	public final ErrorCode duplicate(QueryContext query) {
		boolean hasStartPos = !(query.getOptions().getStartValue().isZero());
		boolean hasRange = query.getRanges().size() > 0 || query.rowSpec != null;
		ErrorCode result = ErrorCode.ANY;

		resultCode = 0;
		Index opt = null;
		Holder<CursorState> cursor = new Holder<>(cursorStates.get(query));
		int pos = 9999;
		String whereClause;
		sql = "";

		Holder<SqlColumn> tableCmd = new Holder<>(tableInfos.get(query.getOptions().table));

		DbHandle db = databasesByName.get(tableCmd.value.sqlName);

		boolean forward = true;

		Logger.getInstance().logSupport(true, "CrsrOpen(): >>>>> db = %1$s, table = %2$s, dir = %3$s, dirRev = %4$s , rngs = %5$s, Range:%6$s, Start Pos:%7$s", db.name, tableCmd.value.sqlType, query.getOptions().listener, query.getOptions().hasFlag(CursorFlag.DIR_REVERSED), query.getRanges().size(), hasRange ? "TRUE" : "FALSE", hasStartPos ? "TRUE" : "FALSE");

		if (((query.getOptions().listener == SortOrder.ASCENDING) && query.getOptions().hasFlag(CursorFlag.DIR_REVERSED)) || ((query.getOptions().listener == SortOrder.DESCENDING) && !(query.getOptions().hasFlag(CursorFlag.DIR_REVERSED)))) {
			forward = false;
		}

		if (cursor.value.tableName == null) {
			if ((opt = query.getOptions().query) == null) {
				opt = query.getOptions().query;
			}

			Holder<String> whereClause2 = new Holder<>(sql);
			buildOrderBy(query, whereClause2, opt);
			sql = whereClause2.value;
			whereClause = sql;

			if (!(com.prirara.java.elemnts.TextUtils.isNullOrEmpty(whereClause))) {
				if (query.getOptions().listener == SortOrder.ASCENDING) {
					cursor.value.tableName = whereClause;
					cursor.value.indexName = reverseOrderSql(whereClause);
				} else {
					cursor.value.indexName = whereClause;
					cursor.value.tableName = reverseOrderSql(whereClause);
				}
			}
		}

		if (hasRange) {
			pos = cursor.value.posA = allocCursor("Range", cursor.value.posA);
		} else {
			pos = cursor.value.posZ = allocCursor("Read", cursor.value.posZ);
		}

		if (hasRange == cursorSlots.get(pos).isRange) {
			Logger.getInstance().logDev("CrsrOpen(): ranges are the same");

			if (!cursorSlots.get(pos).needsOpen) {
				Logger.getInstance().logDev("CrsrOpen(): no need to open cursor");

				if (forward == cursor.value.hasNext) {
					Logger.getInstance().logDev("CrsrOpen(): same direction");

					if (!(query.getOptions().getStartValue().isZero())) {
						Logger.getInstance().logDev("CrsrOpen(): start position exist");

						if (cursor.value.startRange.equals(query.getOptions().getStartValue())) {

							Logger.getInstance().logSupport(true, "CrsrOpen(): <<<<< reusing cursor %1$s\n", cursorSlots.get(pos).name);

							cursorSlots.get(pos).reused = true;
							cursorSlots.get(pos).keepPosition = true;

							return ErrorCode.fromCode(0);
						}
					}
				}
			}
		}

		int statementId = cursorSlots.get(pos).cursorIndex;

		int rc = 0;
		CursorHandle context = null;
		if (statementId != 9999) {
			context = statements.get(statementId);
			if (context.isOpenK) {
				rc = executor.closeStatement(databasesByName.get(tableCmd.value.sqlName), context);
			}
		}

		cursor.value.posP = 0;
		cursorSlots.get(pos).endOfData = false;
		cursorSlots.get(pos).rowPosition = 0;

		Logger.getInstance().logDev("CrsrOpen(): is_open - %1$s", context != null && context.isOpenK ? "TRUE" : "FALSE");

		cursorSlots.get(pos).needsOpen = false;
		cursorSlots.get(pos).reused = false;
		cursorSlots.get(pos).keepPosition = false;

		cursor.value.hasNext = forward;
		if (checkLocks && !db.failed) {
			if (executor.beginTransaction(db) != 0) {
				rc = -4;
			} else {
				db.failed = true;
			}
		}

		if (rc == 0) {
			cursor.value.isFirst = false;

			if (!hasStartPos) {
				if (query.getRanges().size() > 0 || query.rowSpec != null) {
					rc = openRange(query, forward);
				} else {
					rc = openWithoutStartPos(query, forward);
				}
			} else {
				opt = query.getOptions().query;
				if (opt == null) {
					if (cursor.value.segment != null) {
						query.getOptions().query = cursor.value.segment;
					}
				}

				rc = startPosOpen(query, false, forward);
				query.getOptions().query = opt;
			}
		}

		if (rc != 0) {
			switch (rc) {
				case 101:
					result = ErrorCode.LOST_RECORD;
					break;
				default:
					if (resultCode > 0) {
						result = ErrorCode.BAD_OPEN;
					}
					break;
			}
		} else result = ErrorCode.ANY;

		Logger.getInstance().logSupport(true, "CrsrOpen(): <<<<< retcode = %1$s\n", result);

		return result;
	}


	@Override
	public final ErrorCode getErrorLocation(Annotation db, boolean reset, Holder<Integer> errorCode, Holder<String> errorText) {
		errorCode.value = (int) resultCode;

		Logger.getInstance().logSupport(true, "lastError(): >>>>> database = %1$s", db.getCaption());

		if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(db.getAlias())) {
			errorText.value = "SQLite: Connection to database failed - No database name given";
			Logger.getInstance().logSupport(true, "lastError(): <<<<<  %1$s\n", errorText.value);

			return ErrorCode.ANY;
		}

		errorText.value = errorMessage;
		if (reset) {
			resultCode = 0;
			resultCode = 0;
			errorMessage = "";
		}

		Logger.getInstance().logSupport(true, "lastError(): <<<<< %1$s\n", errorText.value);

		return ErrorCode.ANY;
	}


	@Override
	public final ErrorCode openDataSource(String databaseName, Holder<String> outName) {
		ErrorCode result = ErrorCode.ANY;
		int connection = 0;
		outName.value = "";

		Logger.getInstance().logDev("DbDisconnect(): >>>>> database = %s SQL3 connection cnt = %s", databaseName, databasesByName.size());

		if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(databaseName)) {

			int rc = 0;
			int load = 0;
			for (Map.Entry<String, DbHandle> entry : databasesByName.entrySet()) {
				DbHandle db = entry.getValue();
				if (db.name.equals(databaseName)) {


					for (Map.Entry<Table, SqlColumn> entryTableInfos : tableInfos.entrySet()) {
						SqlColumn cmd = entryTableInfos.getValue();

						if (cmd.sqlName == db.name) {
							outName.value = cmd.label;
							result = ErrorCode.DATASOURCE_OPEN;
							load = 1;

							break;
						}
					}

					if (load == 0) {
						rc = executor.close(db);
						if (rc == 0) {
							db.name = null;
							db.database = null;
							databasesByName.remove(databaseName);
						} else {
							executor.recordError(db);
							result = ErrorCode.UNMAPPED;
						}
						break;
					}

					load = 1;
				}
			}

			if (load != 1) {
				result = ErrorCode.UNMAPPED;
			}
		} else {
			connection = 9998;
		}

		Logger.getInstance().logDev("DbDisconnect(): <<<<< connection = %s", connection);

		return result;
	}


	public String reverseOrderSql(String sql) {
		Logger.getInstance().logDev("SQL3StmtReverseOrder(): >>>>>");

		String[] origList = {">", "<"};
		String[] destinList = {"<", ">"};
		String searchString = app.common.TextUtils.replaceEach(sql, origList, destinList);

		origList = new String[]{" ASC", " DESC", " DESC,"};
		destinList = new String[]{" DESC", " ASC", " ASC, "};

		String result = app.common.TextUtils.replaceEach(searchString, origList, destinList);

		Logger.getInstance().logDev("SQL3StmtReverseOrder(): <<<<< \n\tSQL: %1$s", result);
		return result;
	}


	public int allocCursor(String name, int cursor) {
		CursorBinding c;
		Logger.getInstance().logDev("Sql3CursorAlloc(): >>>>> cursor name - %1$s", name);

		if (cursor == 9999) {
			Logger.getInstance().logDev("Sql3CursorAlloc(): cursor does not exist, allocating new");

			int i;
			for (i = 0, c = null; i < cursorSlots.size(); i++) {
				c = cursorSlots.get(i);
				if ((c != null) && (!c.inUse)) {
					break;
				}
			}

			if (i == cursorSlots.size()) {
				c = new CursorBinding();
				cursorSlots.add(c);
			}

			c.name = String.format("%s%d", name, i);
			c.inUse = true;
			c.statement = null;
			c.secondaryStatement = null;
			c.rowPosition = 9999;
			c.needsOpen = true;
			c.cursorIndex = 9999;
			c.isRange = false;

			cursor = i;
		} else {
			Logger.getInstance().logDev("Sql3CursorAlloc(): cursor exist, doing nothing");
		}

		Logger.getInstance().logDev("Sql3CursorAlloc(): <<<<< cursor index = %1$s", cursor);
		return cursor;
	}



	@Override
	public ErrorCode executeBatch(Annotation db, String tableName, FieldType[] displayTypes, Holder<Object[]> values, DbField[] fields) {

		values.value = new Object[0];

		ErrorCode result = ErrorCode.ANY;
		if (connect(db) == 9998) {
			Logger.getInstance().logSupport(true, "SQLExecute(): <<<<< no database name given");
			return ErrorCode.BAD_SQL_COMMAND;
		}

		DbHandle handle = databasesByName.get(db.getAlias());
		Holder<Object[]> returnValues = new Holder<>(null);
		int states = executor.executeSqlWithResult(tableName, handle, true, returnValues);

		if (returnValues.value.length > 0) {
			values.value = new Object[displayTypes.length];

			for (int i = 0; i < Math.min(values.value.length, returnValues.value.length); i++) {

				values.value[i] = convertValue(returnValues.value[i], displayTypes[i], fields[i]);
				Holder<DbField> field = new Holder<>(fields[i]);
				field.value.setType(resolveFieldType(displayTypes[i], values.value[i], field));
				fields[i] = field.value;
			}
		}

		if (states != 0) {
			return ErrorCode.BAD_SQL_COMMAND;
		}

		return result;
	}


	public final char computeRangeMode(QueryContext query, KeyRange range, DbField myField, boolean isForward, char isStartUpperThanEnd) {
		boolean isEqual = (range.getLower().getValue().getValue() != null && range.getUpper().getValue().getValue() != null && range.getLower().getValue().getValue().equals(range.getUpper().getValue().getValue()) && range.getLower().getValue().isNullFlag() == range.getLower().getValue().isNullFlag()) && !(isForward && isStartUpperThanEnd == 1 && myField.getType() == FieldType2.DATE_STRING);

		// Date and time sub-fields (offset > 0) get their bounds adjusted temporarily; the changes are undone before returning
		boolean isDateInIndex = false;
		boolean isTimeInIndex = false;
		boolean savedLower = false;
		boolean savedUpper = false;
		if (myField.getOffset() > 0) {
			if ((myField.getType() == FieldType2.DATE_STRING) && isEqual) {
				if (range.getLower().getType() == RangeType.RANGE_MIN_MAX) {
					range.getLower().setType(RangeType.RANGE_PARAM);
					range.getUpper().setType(RangeType.RANGE_PARAM);

					isDateInIndex = true;
				}
				isEqual = false;
			} else if (myField.getType() == FieldType2.TIME_STRING) {
				ArrayList<KeyRange> limits = query.getRanges();
				for (int i = 0; i < query.getRanges().size(); i++) {

					KeyRange dummy = limits.get(i);
					DbField field = query.getOptions().getColumns().get(dummy.getIndex());

					if (field.getNumber() == myField.getOffset()) {
						isTimeInIndex = true;
						savedLower = range.getLower().isIgnored();
						savedUpper = range.getUpper().isIgnored();

						if (dummy.getLower().getType() != RangeType.RANGE_NO_VAL && range.getLower().getType() != RangeType.RANGE_NO_VAL) {
							range.getLower().setIgnored(true);
						}

						if (dummy.getUpper().getType() != RangeType.RANGE_NO_VAL && range.getUpper().getType() != RangeType.RANGE_NO_VAL) {
							range.getUpper().setIgnored(true);
						}
						break;
					}
				}
			}
		}

		char rangeCase = 1;

		if (range.getLower().getType() != RangeType.RANGE_MIN_MAX || (isForward && isStartUpperThanEnd == 1) || range.getLower().isIgnored()) {
			if ((((range.getLower().getType() == RangeType.RANGE_PARAM) && (range.getUpper().getType() == RangeType.RANGE_PARAM)) || ((range.getLower().getType() == RangeType.RANGE_MIN_MAX) && isForward && (isStartUpperThanEnd == 1))) && !(range.getLower().isIgnored() || range.getUpper().isIgnored())) {
				if (range.getLower().getValue().isNullFlag() || range.getUpper().getValue().isNullFlag()) {
					if (range.getLower().getValue().isNullFlag() && !range.getUpper().getValue().isNullFlag()) {
						rangeCase = 7;
					} else if (!range.getLower().getValue().isNullFlag() && range.getUpper().getValue().isNullFlag()) {
						rangeCase = 6;
					} else {
						rangeCase = 5;
					}
				} else {
					if (isEqual) {
						rangeCase = 4;
					} else if (myField.isString() && !com.prirara.java.elemnts.TextUtils.isNullOrEmpty(range.getLower().getValue().getValue().toString()) && com.prirara.java.elemnts.TextUtils.isNullOrEmpty(range.getUpper().getValue().getValue().toString())) {
						rangeCase = 1;
					} else if (myField.isString() && com.prirara.java.elemnts.TextUtils.isNullOrEmpty(range.getLower().getValue().getValue().toString()) && !com.prirara.java.elemnts.TextUtils.isNullOrEmpty(range.getUpper().getValue().getValue().toString())) {
						rangeCase = 2;
					} else {
						rangeCase = 3;
					}
				}
			} else if ((range.getLower().getType() == RangeType.RANGE_PARAM) && !range.getLower().isIgnored() && (range.getUpper().getType() != RangeType.RANGE_PARAM || (range.getUpper().getType() == RangeType.RANGE_PARAM && range.getUpper().isIgnored()))) {
				if (range.getLower().getValue().isNullFlag()) {
					rangeCase = 5;
				}
			} else if ((range.getUpper().getType() == RangeType.RANGE_PARAM) && !range.getUpper().isIgnored() && !(range.getLower().getType() == RangeType.RANGE_PARAM && (range.getLower().getType() == RangeType.RANGE_PARAM && !range.getLower().isIgnored()))) {
				if (range.getUpper().getValue().isNullFlag()) {
					rangeCase = 5;
				} else {
					rangeCase = 2;
				}
			} else {
				rangeCase = 8;
			}
		} else {
			if (range.getLower().getValue().isNullFlag()) {
				rangeCase = 5;
			} else {
				rangeCase = 4;
			}
		}

		if (isTimeInIndex) {
			range.getLower().setIgnored(savedLower);
			range.getUpper().setIgnored(savedUpper);
		}

		if (isDateInIndex) {
			range.getLower().setType(RangeType.RANGE_MIN_MAX);
		}

		return rangeCase;
	}


	public void freeCursor(int cursor) {
		if (cursorSlots.get(cursor).statement != null) {
			executor.resetStatement(cursorSlots.get(cursor).statement);
		}

		if (cursorSlots.get(cursor).secondaryStatement != null) {
			executor.resetStatement(cursorSlots.get(cursor).secondaryStatement);
		}

		cursorSlots.set(cursor, null);
	}


	public final boolean hasCursorState(QueryContext query, DbField field) {
		for (int i = 0; i < query.getOptions().getColumns().size(); i++) {
			if (field == query.getOptions().getColumns().get(i)) {
				return true;
			}
		}

		return false;
	}


	public final boolean hasYesFlag(Table table, DbField field, String key) {
		String format;

		boolean hasCalDefault = false;
		if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(field.getFormat())) {
			format = field.getFormat();

			Holder<String> value = new Holder<>(null);
			extractAssignedValue(format, key, value);
			String flags = value.value;
			if (!(com.prirara.java.elemnts.TextUtils.isNullOrEmpty(flags)) && (flags.equals("Y") || flags.equals("y"))) {
				hasCalDefault = true;
			}
		}

		return hasCalDefault;
	}


	public long generateUniqueKey() {
		Logger.getInstance().logDev("Sql3GetUniqueKey(): >>>>> ");

		long key = (((DateUtils.today().getHours() * 3600) + (DateUtils.today().getMinutes() * 60) + (DateUtils.today().getSeconds() - 43200L)) * 32768L) + (new Random()).nextInt();

		Logger.getInstance().logDev("Sql3GetUniqueKey(): <<<<< Unique key - %1$s", key);
		return key;
	}


	public final void setResultString(String value, Holder<String> result) {
		result.value = value;
	}


	public final void convertDateToInternal(String dateString, Holder<String> internalDate, int ymdlen) {
		Logger.getInstance().logDev("Sql3DateToInternal(): >>>>>");

		String year;
		int xx = 0;
		if (ymdlen == 8) {
			year = dateString.substring(0, 4);
			xx = 4;
		} else if (Integer.parseInt(dateString.substring(0, 2)) < 50) {
			year = String.format("20%1$s", dateString.substring(0, 2));
			xx = 2;
		} else {
			year = String.format("19%1$s", dateString.substring(0, 2));
			xx = 2;
		}
		String month = dateString.substring(xx, xx + 2);
		xx += 2;
		String day = dateString.substring(xx, xx + 2);

		internalDate.value = String.format("%1$s-%2$s-%3$s", year, month, day);

		Logger.getInstance().logDev("Sql3DateToInternal(): <<<<<< %1$s", internalDate.value);
	}


	public final int buildSqlWithRanges(QueryContext query, String sqlCommand) {
		int rc = 0;
		Table table = query.getOptions().table;
		sql = "";

		ArrayList<DbField> fields = query.rowSpec.bounds;
		if (fields != null && fields.size() > 0) {

			RowSpec rowWhere = query.rowSpec;
			List<DbField> columns = rowWhere.bounds;
			FieldValueList values = rowWhere.values;

			String[] strings = rowWhere.name.split("\u0001");

			int lp = 0;

			for (; lp < columns.size(); lp++) {
				if (strings.length != 0) {
					sql += strings[lp];
				}

				DbField field = columns.get(lp);
				if (field.getNullable() && values.getItem(lp).isNullFlag()) {
					sql += String.format("%1$s", " IS NULL) ");
				} else {
					Holder<String> result = new Holder<>(sql);
					if (field.getVisible()) {
						appendValue(result, null, SqlType.SQL3TYPE_EMPTY, field, values.getItem(lp).getValue().toString(), 2, null);
					} else {
						appendValue(result, null, SqlType.SQL3TYPE_EMPTY, field, values.getItem(lp).getValue().toString(), 1, null);
					}
					sql = result.value;
				}
			}

			if (lp < strings.length) {
				sql += strings[strings.length - 1];
			}
		} else {
			sql = query.rowSpec.name;
		}

		return rc;
	}


	public final Index findBestIndex(Table table) {
		DbField field = table.fields.get(0);
		int subCount = 0;
		int minIndex = 1000;
		Index searchIndex = null;
		int lp01 = 0;
		for (; lp01 < table.indexes.size(); lp01++) {
			if (table.indexes.get(lp01).hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK) && !table.indexes.get(lp01).hasFlag(Index.IndexFlag.KEY_SORT_MASK)) {

				if ((table.getRowType() == KeyType.UniqueKey.getCode()) && (table.getNumber() == table.indexes.get(lp01).getType())) {
					searchIndex = table.indexes.get(lp01);
					break;
				}

				subCount = 0;
				for (int lp02 = 0; lp02 < table.indexes.get(lp01).segments.size(); lp02++) {
					field = table.indexes.get(lp01).segments.get(lp02).getField();

					if ((field.getType() == FieldType2.TIME_STRING) && (field.getOffset() > 0)) {
						subCount += 1;
					}
				}

				if ((table.indexes.get(lp01).segments.size() - subCount) < minIndex) {
					minIndex = table.indexes.get(lp01).segments.size() - subCount;
					searchIndex = table.indexes.get(lp01);
				}
			}
		}

		return searchIndex;
	}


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

                sqlnperg.value = qctx.getStartValues().getValueAt(qctx.indexOfColumn(keyperg));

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
                        convertDateToInternal((String) sqlnperg.value, comp, keyperg.getDisplayLength());
                        convertedValue = comp.value;
                    } else {
                        if (keyperg.getType() == FieldType2.TIME_STRING) {
                            timeToInternal((String) sqlnperg.value, comp);
                            convertedValue = comp.value;
                        } else {
                            convertDateToInternal((String) sqlnperg.value, comp, keyperg.getDisplayLength());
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

            mapBlobType(e.value.range, blobTypeName, blobLength, blobSqlType, blobMondoType, blobAffinity);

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
            e.value.column.precisionVar = e.value.sizeD + e.value.sizeE;
            e.value.column.scaleVar = e.value.sizeE;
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
        e.value.column.rangeVar = e.value.range;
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
                sql3Fld.range, sql3Fld.value.toString(), 3, col.nullInd == 1);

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
    }
   // addindex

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
        idx.isStartPos = true;
        idx.startPosLevel = 0;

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
                    handle += crsr.next.reserved(qctx, crsr.next.sqlvars.get(crsr.posP), false);
                }

                if (ret == 0) {
                    // An end-bound read starts from the cursor's saved start range instead of the
                    // options' start position.
                    if (isEndBound) {
                        crsr.next.fromDbpos(qctx, handle, crsr.startRange, false, false);
                    } else {
                        crsr.next.fromDbpos(qctx, handle, qctx.getOptions().getStartValue(), false, false);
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

                    handle += crsr.next.reserved(qctx, crsr.next.sqlvars.get(crsr.posP), false);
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
                    crsr.next.fromDbpos(qctx, 0, qctx.getOptions().getStartValue(), false, false);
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


	public final void buildExtraFields(QueryContext ctx, String table) {
		boolean firstField = true;
		Index index;
		Holder<CursorState> state = new Holder<>(null);
		Holder<SqlColumn> tableInfo = new Holder<>(null);
		String aliasStr = "";

		state.value = cursorStates.get(ctx);
		tableInfo.value = tableInfos.get(ctx.getOptions().table);

		Logger.getInstance().logDev("BuildExtraFieldsStmt(): >>>>> ");
		sql = "";
		if (table != null) {
			aliasStr = String.format("%1$s.", table);
		}
		if ((ctx.getOptions().query != null) && (tableInfo.value != null) && (tableInfo.value.nullable)) {
			firstField = true;
			index = ctx.getOptions().query;
			for (int i = 0; i < index.segments.size(); i++) {
				IndexSegment segment;
				segment = index.segments.get(i);
				// fields that already take part in a range are not added again
				if (!hasCursorState(ctx, segment.getField())) {
					if (segment.getField().getType() != FieldType2.TIME_STRING || segment.getField().getOffset() == 0L) {
						String fieldName;
						fieldName = segment.getField().getTitle();
						Logger.getInstance().logDev("BuildExtraFieldsStmt(): adding extra field %1$s", fieldName);
						if (firstField == true) {
							sql += String.format("%1$s%2$s", aliasStr, fieldName);
							firstField = false;
						} else {
							sql += String.format(",%1$s%2$s", aliasStr, fieldName);
						}
					}
				}
			}
		} else {
			firstField = true;
		}
		if (tableInfo.value.nullable) {
			if (null != state.value.segment) {
				if (null == state.value.segArray) {
					makeDbposSegArray(ctx);
				}

				Index idx = state.value.segment;
				for (int si = 0; si < idx.segments.size(); si++) {
					IndexSegment s = idx.segments.get(si);
					DbField field;
					field = s.getField();
					if (state.value.segArray.get(si).intValue() >= ctx.getOptions().getColumns().size()) {
						if ((field.getType() != FieldType2.TIME_STRING) || (field.getOffset() == 0L)) {
							String myHostFieldName;
							myHostFieldName = field.getTitle();
							Logger.getInstance().logDev("BuildExtraFieldsStmt(): adding extra field %1$s", myHostFieldName);
							if (firstField == true) {
								sql += String.format("%1$s%2$s", aliasStr, myHostFieldName);
								firstField = false;
							} else {
								sql += String.format(",%1$s%2$s", aliasStr, myHostFieldName);
							}
						}
					}
				}
			}
		} else if ((ctx.getJoinType() == JoinType.PART_OF_JOIN) || (ctx.getJoinType() == JoinType.MAIN_PART_OF_JOIN) || (ctx.getJoinType() == JoinType.JOIN) || (ctx.getJoinType() == JoinType.PART_OF_OUTER)) {
			/* a table that is not nullable only needs the rowid for joins */
			if (firstField == true) {
				sql += String.format("%1$s%2$s", aliasStr, "rowid");
			} else {
				sql += String.format(",%1$s%2$s", aliasStr, "rowid");
			}
		}
		Logger.getInstance().logDev("StmtAddExtraFields(): <<<<<");
	}


	public final int buildWhereView(QueryContext ctx, BinaryValue key, int rangeIndex) {
		Table table = ctx.getOptions().table;
		Holder<CursorState> stateHolder = new Holder<>(null);
		stateHolder.value = cursorStates.get(ctx);
		CursorState state = stateHolder.value;

		Logger.getInstance().logDev("BuildWhereViewStmt(): >>>>> ");
		String tableStr;
		if (ctx.getJoinType() == JoinType.JOIN) {
			tableStr = aliasPrefix + String.format("%1$s.", state.fieldIndexes.get(0));
		} else {
			tableStr = " ";
		}
		state.rawBytes = key.getBytes();
		Index index = state.segment;
		Logger.getInstance().logDev("BuildWhereViewStmt(): Regular file, segs = %1$s", index.segments.size());
		int paramIndex = 0;
		int offset = 0;
		boolean firstField = true;
		for (short i = 0; i < index.segments.size(); i++) {
			// every key segment is stored as a 2-byte length followed by its value
			short segLength = ByteBuffer.wrap(copyRange(state.rawBytes, offset, 2)).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
			offset += 2;
			IndexSegment segment = index.segments.get(i);
			DbField field = segment.getField();
			if (field.getType() == FieldType2.TIME_STRING && field.getOffset() != 0L) {
				offset += segLength;
				if (segLength > 0) {
					paramIndex++;
				}
			} else {
				if (firstField) {
					firstField = false;
				} else {
					sql = sql + String.format("%1$s", " AND ");
				}
				String fieldName = field.getTitle();
				Logger.getInstance().logDev("BuildWhereViewStmt(): field %1$s", fieldName);
				if (segLength == 0) {
					sql = sql + String.format("%1$s%2$s IS NULL", tableStr, fieldName);
					Logger.getInstance().logDev("BuildWhereViewStmt(): doing a NULL segment %1$s", fieldName);
				} else {
					Logger.getInstance().logDev("BuildWhereViewStmt(): doing a NON NULL segment %1$s", fieldName);
					if ((field.getType() == FieldType2.DATE_STRING && mapSqlType(table, segment.getField()) != ConvertType.DATE_TO_SQLCHAR) || (field.getType() == FieldType2.TIME_STRING && mapSqlType(table, segment.getField()) == ConvertType.DATE_TO_DATE)) {
						if (field.getOffset() != 0L) {
							sql = sql + String.format("DATETIME(%1$s%2$s) = DATETIME(?)", tableStr, fieldName);
						} else if (field.getType() == FieldType2.TIME_STRING) {
							sql = sql + String.format("TIME(%1$s%2$s) = TIME(?)", tableStr, fieldName);
						} else {
							sql = sql + String.format("DATE(%1$s%2$s) = DATE(?)", tableStr, fieldName);
						}
					} else {
						sql = sql + String.format("%1$s%2$s = ?", tableStr, fieldName);
					}
					offset += segLength;
					paramIndex++;
				}
			}
		}
		Logger.getInstance().logDev("BuildWhereViewStmt(): <<<<< ");
		return paramIndex;
	}


	public final int buildRanges(QueryContext ctx, boolean isWhereViewUsed, int theRangeIndex) {
		boolean haveToConvert;
		int paramIndex = 0;
		KeyRange dummyRange = new KeyRange();

		Logger.getInstance().logDev("BuildRangesStmt(): >>>>> number = %1$s", ctx.getRanges().size());

		Table table = ctx.getOptions().table;

		KeyRange range;
		CursorState state;
		Holder<CursorState> stateHolder = new Holder<CursorState>(null);
		stateHolder.value = cursorStates.get(ctx);
		state = stateHolder.value;

		sql = "";
		char mode;
		char mode2 = 255;

		String tableStr = "";
		if (ctx.getJoinType() == JoinType.JOIN)
			tableStr = aliasPrefix;

		for (int i = 0; i < ctx.getRanges().size(); i++) {
			range = (KeyRange) ctx.getRanges().get(i);

			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0)
				SqlLog.logRange(range);

			DbField field;
			field = (DbField) ctx.getOptions().getColumns().get(range.getIndex());

			int dateHandling = 0;
			if (field.getOffset() != 0L) {
				if (field.getType() == FieldType2.DATE_STRING) {
					dateHandling = 3;
				} else if (range.getLimit() != 0) {
					if (FieldType2.TIME_STRING != field.getType())
						continue;
					// try to detect if this is the time part of a combined date-time range
					boolean found = false;
					for (int j = 0; j < ctx.getRanges().size(); j++) {
						KeyRange r = (KeyRange) ctx.getRanges().get(j);
						DbField tmpField = (DbField) ctx.getOptions().getColumns().get(r.getIndex());
						if ((tmpField.getNumber() == field.getOffset()) && ((r.getLower().getType() == RangeType.RANGE_NO_VAL && dummyRange.getLower().getType() == RangeType.RANGE_PARAM) || (r.getUpper().getType() == RangeType.RANGE_NO_VAL && dummyRange.getUpper().getType() == RangeType.RANGE_PARAM))) {
							found = true;
							dateHandling = 2;
							break;
						}
					}
					if (!found)
						continue;
				} else {
					dateHandling = 2;
				}
			} else {
				dateHandling = 1;
			}
			int index = getCursorIndex(ctx, field);
			if (theRangeIndex != -1) {
				if ((null != state.keyIndexes) && (state.keyIndexes.get(index).intValue() != theRangeIndex))
					continue;
			}
			if (ctx.getJoinType() == JoinType.JOIN) {
				if (isWhereViewUsed && state.keyIndexes.get(index).intValue() == 0)
					continue;
				tableStr += String.format("%1$s.", state.fieldIndexes.get(state.keyIndexes.get(index).intValue()));
			}
			String fieldName;
			fieldName = field.getTitle();
			String parString;

			if ((field.getType() == FieldType2.DATE_STRING && mapSqlType(table, field) != ConvertType.DATE_TO_SQLCHAR) || (field.getType() == FieldType2.TIME_STRING && mapSqlType(table, field) == ConvertType.DATE_TO_DATE)) {
				// we should pack date inside DATETIME(...)
				if (field.getOffset() != 0L) { /* DATERANGE or TIMERANGE */
					parString = String.format("%1$s ", "DATETIME(?)");
					haveToConvert = true;
				} else {
					if (field.getType() == FieldType2.TIME_STRING) { /* TIME */
						parString = String.format("%1$s ", "TIME(?)");
					} else { /* for DATE */
						parString = String.format("%1$s ", "DATE(?)");
					}
					dateHandling = 1;
					haveToConvert = true;
				}
			} else {
				// plain parameter
				parString = String.format("%1$s ", "?");
				haveToConvert = false;
			}

			if ((field.getType() == FieldType2.NUMERIC_STRING) && (field.getConstraint() != ValueKind.NORMAL)) {
				if (field.getHint().contains("BINARY")) {
					fieldName = String.format("CAST(%1$s as TEXT)", fieldName);
				}
			}

			if (!TextUtils.isNullOrEmpty(sql))
				sql = String.format("%1$s AND ", sql);
			String tmpStr;
			int flag = field.getLength();

			tmpStr = "";
			if (!table.hasFlag(Table.TableFlag.BINARY_TABLE_MASK) || ctx.indexOfColumn(field) == 0) {
				// the upper limit of an alpha field is kept and put back once the statement is built
				if (field.getKind() == (char) FieldType.ALPHA.getCode() && range.getUpper().getValue().getValue() != null) {
					tmpStr = (String) range.getUpper().getValue().getValue();

					logStep(tmpStr, flag);
				}
			}

			if (haveToConvert) {
				// upper limits at the highest date or time value become inclusive
				if (dateHandling == 1) {
					if (range.getUpper().getValue().getValue() != null && !range.getUpper().getValue().isNullFlag() && (range.getUpper().getValue().getValue().toString().equals("99991231") || (field.getType() == FieldType2.TIME_STRING && range.getUpper().getValue().getValue().toString().equals("235959")))) {
						range.getUpper().setInclusive(true);
					}
				} else if (dateHandling == 3) {
					if (range.getUpper().getValue().getValue() != null && !range.getUpper().isInclusive() && !range.getUpper().getValue().isNullFlag() && (range.getUpper().getValue().getValue().toString().equals("99991231"))) {
						range.getUpper().setInclusive(true);
					}
				}
			}
			mode = computeRangeMode(ctx, range, field, haveToConvert, (char) dateHandling);

			if (dateHandling == 3) {
				switch (mode) {
					case '\u0001': {
						if (mode == '\u0002' || mode == '\u0003' || mode == '\u0004') {
							mode2 = mode;
							mode = '\u0003';
						} else {
							mode2 = mode;
						}
						break;
					}
					case '\u0002': {
						if (mode == '\u0001' || mode == '\u0003' || mode == '\u0004') {
							mode2 = mode;
							mode = '\u0003';
						} else {
							mode2 = mode;
						}
						break;
					}
					case '\u0004': {
						if (mode == '\u0001' || mode == '\u0002' || mode == '\u0003' || mode == '\b') {
							mode2 = mode;
							mode = '\u0003';
						} else {
							mode2 = mode;
						}
						break;
					}
					default: {
						if (mode != '\u0006' ? mode == '\u0007' && (mode == '\u0005' || mode == '\u0006') : mode == '\u0005' || mode == '\u0007') {
							mode2 = mode;
							mode = '\u0005';
						} else {
							mode2 = mode;
						}
						break;
					}
				}
			}
			switch (mode) {
				case '\u0001': {
					paramIndex++;
					if (dateHandling == 2) {
						sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
						sql = sql
								+ String.format("%1$s %2$s", ">=", parString);
					} else if (dateHandling == 1) {
						sql = sql
								+ String
								.format("%1$s%2$s >= %3$s", tableStr, fieldName, parString);
					} else {
						switch (mode2) {
							case '\u0001':
							case '\b':
								sql = sql + String
										.format("%1$s%2$s >= %3$s ", tableStr, fieldName, parString);
								break;
							case '\u0002':
							case '\u0003':
							case '\u0004':
								sql = sql + String
										.format("(%1$s%2$s >= %3$s AND ", tableStr, fieldName, parString);
								sql = sql + String
										.format("TIME(%s%s)", tableStr, fieldName, parString);
								paramIndex++;
								break;
							case '\u0005':
							case '\u0006':
							case '\u0007':
								sql = sql + String
										.format("(%1$s%2$s >= %3$s AND ", tableStr, fieldName, parString);
								sql = sql + String
										.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format("%1$s", " IS NULL) ");
								break;
							default:
								break;
						}
					}
					break;
				}
				case '\u0002': {
					paramIndex++;
					if (dateHandling == 2) {
						sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
						sql = sql
								+ String.format("%1$s %2$s", "<=", parString);
					} else if (dateHandling == 1) {
						sql = sql + String.format("%1$s%2$s <= %3$s ", tableStr, fieldName, parString);
					} else {
						switch (mode2) {
							case '\u0001':
								sql = sql + "(";
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" >= %1$s AND %2$s%3$s < %4$s) ", parString, tableStr, fieldName, parString);
								paramIndex++;
								break;
							case '\u0002':
							case '\b':
								sql = sql + String.format("%1$s%2$s <= %3$s ", tableStr, fieldName, parString);
								break;
							case '\u0003':
							case '\u0004':
								sql = sql + String.format("%1$s", "(");
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" >= %1$s AND %2$s%3$s <= %4$s) ", parString, tableStr, fieldName, parString);
								paramIndex++;
								break;
							case '\u0005':
							case '\u0006':
							case '\u0007':
								sql = sql + String.format("%1$s", "(");
								sql = sql + String.format(tableStr, fieldName);
								sql = sql + String.format("IS NULL AND %1$s%2$s < %3$s) ", tableStr, fieldName, parString);
								break;
							default:
								break;
						}
					}
					break;
				}
				case '\u0003': {
					paramIndex++;
					paramIndex++;
					if (dateHandling == 3) {
						switch (mode2) {
							case '\u0001':
								sql = sql + String.format("%1$s%2$s >= %3$s ", tableStr, fieldName, parString);
								sql = sql + String.format("AND %1$s%2$s < %3$s) ", tableStr, fieldName, parString);
								break;
							case '\u0002':
							case '\u0003':
							case '\u0004':
							case '\b':
								sql = sql + String.format("(%1$s%2$s >= %3$s ", tableStr, fieldName, parString);
								sql = sql + String.format("AND %1$s%2$s <= %3$s) ", tableStr, fieldName, parString);
								break;
							case '\u0005':
							case '\u0006':
							case '\u0007':
								sql = sql + String.format("(%1$s%2$s >= %3$s AND ", tableStr, fieldName, parString);
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format("%1$s", " IS NULL) ");
								paramIndex--;
								break;
							default:
								break;
						}
					} else if (haveToConvert) {
						if (dateHandling == 1) { // DATE range
							sql = sql + String.format("(%1$s%2$s >= %3$s ", tableStr, fieldName, parString);
							sql = sql + String.format("AND %1$s%2$s <= %3$s) ", tableStr, fieldName, parString);
						} else {
							sql = sql + String.format("%1$s%2$s BETWEEN %3$s AND %4$s ", tableStr,
									fieldName, parString, parString);
						}
					} else if (dateHandling == 2) { // TIMERANGE
						sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
						sql = sql + String.format("BETWEEN %1$s AND %2$s ", parString, parString);
					} else {
						sql = sql + String.format("%1$s%2$s BETWEEN %3$s AND %4$s ", tableStr,
								fieldName, parString, parString);
					}
					break;
				}
				case '\u0004': {
					paramIndex++;
					if (dateHandling == 2) { // TIMERANGE
						sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
						sql = sql + String.format("= %1$s", parString);
					} else if (dateHandling == 1) {
						sql = sql + String.format("%1$s%2$s = %3$s ", tableStr, fieldName, parString);
					} else {
						switch (mode2) {
							case '\u0001':
								sql = sql + String.format("%1$s%2$s >= %3$s ", tableStr, fieldName, parString);
								sql = sql + String.format("AND %1$s%2$s < %3$s) ", tableStr, fieldName, parString);
								paramIndex++;
								break;
							case '\u0002':
							case '\u0003':
								sql = sql + String.format("(%1$s%2$s >= %3$s? ", tableStr, fieldName, parString);
								sql = sql + String.format("AND %1$s%2$s < %3$s) ", tableStr, fieldName, parString);
								paramIndex++;
								break;
							case '\u0004':
							case '\b':
								sql = sql + String.format("%1$s%2$s = %3$s ", tableStr, fieldName, parString);
								break;
							case '\u0005':
							case '\u0006':
							case '\u0007':
								sql = sql + String.format("(%1$s%2$s >= %3$s AND ", tableStr, fieldName, parString);
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format("%1$s", " IS NULL) ");
								break;
							default:
								break;
						}
					}
					break;
				}
				case '\u0005': {
					sql = sql
							+ String.format("%1$s%2$s IS NULL ", tableStr, fieldName);
					break;
				}
				case '\u0006': {
					paramIndex++;
					if (dateHandling == 2) { // TIMERANGE
						sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
						sql = sql + String.format(" >= %1$s ", parString);
					} else {
						sql = sql +
								String.format("%1$s%2$s >= %3$s ",
										tableStr,
										fieldName,
										parString);
					}
					sql = sql +
							String.format("AND %1$s%2$s IS NULL ", tableStr, fieldName);
					break;
				}
				case '\u0007': {
					paramIndex++;
					if (haveToConvert && dateHandling == 1) {
						sql = sql +
								String.format("%1$s%2$s IS NULL AND %3$s < %4$s ", tableStr, fieldName, fieldName, parString);
					} else if (dateHandling == 2) {
						sql = sql +
								String.format("%1$s%2$s IS NULL AND ", tableStr, fieldName);
						sql = sql +
								String.format("TIME(%s%s)", tableStr, fieldName);
						sql = sql +
								String.format("<= %1$s", parString);
					} else {
						sql = sql +
								String.format("%1$s%2$s IS NULL AND %3$s <= %4$s ",
										tableStr,
										fieldName,
										fieldName,
										parString);
					}
					break;
				}
				case '\b': {
					if (dateHandling == 3) {
						paramIndex++;

						switch (mode2) {
							case '\u0001':
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" >= %1$s ", parString);
								break;
							case '\u0002':
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" <= %1$s ", parString);
								break;
							case '\u0003':
								sql = sql + String.format("%1$s", "(");
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" >= %1$s AND ", parString);
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" <= %1$s) ", parString);
								paramIndex++;
								break;
							case '\u0004': {
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" = %1$s ", parString);
								break;
							}
							case '\u0005': {
								sql = sql + String.format("%1$s%2$s IS NULL ", tableStr, fieldName);
								paramIndex--;
								break;
							}
							case '\u0006': {
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" >= %1$s AND ", parString);
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format("%1$s", " IS NULL ");
								break;
							}
							case '\u0007': {
								sql = sql + String.format("%1$s", "(");
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format("%1$s", " IS NULL AND ");
								sql = sql + String.format("TIME(%s%s)", tableStr, fieldName);
								sql = sql + String.format(" <= %1$s) ", parString);
								break;
							}
							case '\b':
								paramIndex--;
								break;
							default:
								break;
						}
					} else {
						// drop the trailing "AND " added for this range
						if (sql.endsWith("AND ")) {
							sql = new StringBuilder(sql).delete(sql.length() - 4, sql.length()).toString();
						}
					}
					break;
				}
				default: {
					break;
				}
			}
			if (!TextUtils.isNullOrEmpty(tmpStr)) {
				range.getUpper().getValue().setValue(tmpStr);
			}
		}
		Logger.getInstance().logDev("BuildRangesStmt(): <<<<< %1$s", sql);
		return paramIndex;
	}


	/**
	 * Appends ORDER BY terms to stmt.value without resetting it, so callers pass in the text built
	 * so far. Returns 0 unless a nested call sets rc.
	 */
	public final int buildOrderBy(final QueryContext qctx, Holder<String> stmt, final Index inKey)
	{
		final Table dbTable = qctx.getOptions().table;

		Holder<CursorState> crsrState = new Holder<>(cursorStates.get(qctx));
		Holder<SqlColumn> sqlTable = new Holder<SqlColumn>(tableInfos.get(dbTable));
		int rc = 0;
		Holder<IndexSegment> segment;
		Holder<Index> inkey;
		int isJoin = 0;
		int idx = 0;
		Holder<DbField> dbFld;
		Holder<String> fieldName;
		boolean norows = false;
		String prefix = "";
		boolean isnull = false;

		Logger.getInstance().logDev("BuildOrderByStmt(): >>>>>", new Object[0]);

		if (qctx.getJoinType() == JoinType.JOIN)
		{
			isJoin = 1;
			prefix = aliasPrefix;
		}
		// With no key given, the order comes from the cursor's own segment index when the table is
		// marked nullable, otherwise from rowid. BATCH cursors get no ordering in either case.
		if (inKey == null)
		{
			isnull = sqlTable.value.nullable;
			if (isnull)
			{
				if (qctx.getOptions().getMode() != CursorMode.BATCH)
				{
					inkey = new Holder<Index>(crsrState.value.segment);
					// Recurses once with the cursor's segment index; that call takes the non-null
					// branch, so the recursion ends there.
					rc = buildOrderBy(qctx, stmt, inkey.value);
				}
			}
			else
			{
				if (qctx.getOptions().getMode() != CursorMode.BATCH)
				{
					if (qctx.getJoinType() == JoinType.JOIN)
					{
						prefix = String.format("%1$s.", crsrState.value.fieldIndexes.get(0));
					}

					fieldName = new Holder<String>(String.format("%1$s%2$s", prefix, "rowid"));
					if (qctx.getOptions().listener == SortOrder.ASCENDING)
					{
						stmt.value += String.format("%1$s  ASC", fieldName.value);
					}
					else
					{
						stmt.value += String.format("%1$s DESC", fieldName.value);
					}
				}
			}
		}
		else
		{
			Logger.getInstance().logDev("BuildOrderByStmt(): key is not NULL PTR", new Object[0]);
			norows = isKeyNullable(qctx, true);
			boolean kptr = stmt.value.isEmpty();
			// Segments are emitted in index order. The first one written has no leading comma;
			// kptr tracks whether anything has been written yet (a nested tie-breaker call appends).
			for (idx = 0; idx < inKey.segments.size(); ++idx)
			{
				segment = new Holder<IndexSegment>(inKey.segments.get(idx));
				dbFld = new Holder<DbField>(segment.value.getField());
				// A TIME_STRING field with a non-zero offset is skipped here and in the other
				// builders, so the same fields are left out everywhere.
				if (dbFld.value.getType() == FieldType2.TIME_STRING && dbFld.value.getOffset() != 0)
				{
					continue;
				}

				fieldName = new Holder<String>(dbFld.value.getTitle());

				if (isJoin == 1)
				{
					int _index;
					_index=getCursorIndex(qctx, dbFld.value);
					// getCursorIndex returns 9999 when the field has no cursor entry; the alias of
					// the first field index is used instead.
					if(_index == 9999)
						prefix += String.format("%1$s.", crsrState.value.fieldIndexes.get(0));
					else
						prefix += String.format("%1$s.", crsrState.value.fieldIndexes.get(crsrState.value.keyIndexes.get(_index)));
				}
				String searchFor = prefix + fieldName.value;
				// Skips a column already present in the statement, for example one added by an
				// earlier nested call. The trailing space in the search text keeps a column from
				// matching a longer name that starts with it.
				if (!stmt.value.contains(searchFor + " "))
				{
					if (kptr == false)
					{
						// A segment marked ascending follows the query direction and any other
						// segment gets the opposite one. For example, a DESCENDING query on an
						// ascending segment writes "DESC".
						if (qctx.getOptions().listener == SortOrder.ASCENDING)
						{
							if (segment.value.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
							{
								stmt.value += String.format(",%1$s%2$s ASC ", prefix, fieldName.value);
							}
							else
							{
								stmt.value += String.format(",%1$s%2$s DESC", prefix, fieldName.value);
							}
						}
						else
						{
							if (segment.value.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
							{
								stmt.value += String.format(",%1$s%2$s DESC", prefix, fieldName.value);
							}
							else
							{
								stmt.value += String.format(",%1$s%2$s ASC ", prefix, fieldName.value);
							}
						}
					}
					else
					{
						if (qctx.getOptions().listener == SortOrder.ASCENDING)
						{
							if (segment.value.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
							{
								stmt.value += String.format("%1$s%2$s ASC ", prefix, fieldName.value);
							}
							else
							{
								stmt.value += String.format("%1$s%2$s DESC", prefix, fieldName.value);
							}
						}
						else
						{
							if (segment.value.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
							{
								stmt.value += String.format("%1$s%2$s DESC", prefix, fieldName.value);
							}
							else
							{
								stmt.value += String.format("%1$s%2$s ASC ", prefix, fieldName.value);
							}
						}

						kptr = false;
					}
				}
			}

			// Duplicate-mode keys, and nullable keys other than the cursor's own segment index,
			// need a tie-breaker so that rows with equal keys keep a stable order. That is the
			// segment index for nullable tables, otherwise rowid.
			if (inKey.hasFlag(Index.IndexFlag.DUPLICATE_KEY_MODE_MASK)
					|| (norows == true && inKey != crsrState.value.segment))
			{
				if (sqlTable.value.nullable)
				{
					inkey = new Holder<Index>(crsrState.value.segment);
					rc = buildOrderBy(qctx, stmt, inkey.value);
				}
				else
				{
					if (qctx.getJoinType() == JoinType.JOIN)
						prefix += String.format("%1$s.", crsrState.value.fieldIndexes.get(0));
					if (kptr == false)
					{
						if (qctx.getOptions().listener == SortOrder.ASCENDING)
						{
							stmt.value += String.format(",%1$srowid ASC ", prefix);
						}
						else
						{
							stmt.value += String.format(",%1$srowid DESC", prefix);
						}
					}
					else
					{
						if (qctx.getOptions().listener == SortOrder.ASCENDING)
						{
							stmt.value += String.format("%1$srowid ASC ", prefix);
						}
						else
						{
							stmt.value += String.format("%1$srowid DESC", prefix);
						}
					}
				}
			}

		}

		Logger.getInstance().logDev("BuildOrderByStmt(): <<<<<\n\tSQL: %1$s", stmt);
		return rc;
	}


	/**
	 * Appends the select list of all option fields to stmt.value, separated by commas. Date and
	 * time columns are wrapped in SQLite date functions so that they come back as text.
	 */
	public int buildFieldList(final QueryContext qctx, Holder<String> stmt, boolean hasPrefix)
	{
		Holder<DbField> dbFld;
		int fldIdx = 0;
		final Table dbTable = qctx.getOptions().table;
		int rc = 0;
		boolean fil = true;
		Holder<CursorState> crsrState = new Holder<CursorState>(cursorStates.get(qctx));
		Holder<String> fieldName;
		String prefix;

		Logger.getInstance().logDev("BuildFieldListStmt(): >>>>>", new Object[0]);
		if (!hasPrefix)
			prefix = "";
		else
			prefix = aliasPrefix;
		for (fldIdx = 0; fldIdx < qctx.getOptions().getColumns().size(); ++fldIdx)
		{
			dbFld = new Holder<DbField>((DbField) qctx.getOptions().getColumns().get(fldIdx));
			if (dbFld.value.getType() == FieldType2.TIME_STRING && dbFld.value.getOffset() != 0)
			{
				continue;
			}
			fieldName = new Holder<String>(dbFld.value.getTitle());

			if (hasPrefix)
			{
				// With hasPrefix set, each field is qualified by the alias found through
				// keyIndexes at the same position. keyIndexes must therefore have an entry for
				// every field.
				prefix = String.format("%1$s.", crsrState.value.fieldIndexes.get(crsrState.value.keyIndexes.get(fldIdx)));
			}

			if (fil == false)
			{
				stmt.value += ",";
			}
			else
			{
				fil = false;
			}

			// && binds tighter than ||, so this is (DATE_STRING not mapped to char) or
			// (TIME_STRING mapped to date).
			if (dbFld.value.getType() == FieldType2.DATE_STRING
					&& mapSqlType(dbTable, dbFld.value) != ConvertType.DATE_TO_SQLCHAR
					|| dbFld.value.getType() == FieldType2.TIME_STRING
					&& mapSqlType(dbTable, dbFld.value) == ConvertType.DATE_TO_DATE)
			{
				// A non-zero offset means a combined date-time value, so DATETIME() is used rather
				// than DATE() or TIME().
				if (dbFld.value.getOffset() != 0)
					stmt.value += String.format("DATETIME(%1$s%2$s) ", prefix, fieldName.value);
				else
				{
					if (dbFld.value.getType() == FieldType2.TIME_STRING)
						stmt.value += String.format("TIME(%1$s%2$s) ", prefix, fieldName.value);
					else
						stmt.value += String.format("DATE(%1$s%2$s) ", prefix, fieldName.value);
				}
			}
			else
				stmt.value += String.format("%1$s%2$s ", prefix, fieldName.value);
		}

		Logger.getInstance().logDev("BuildFieldListStmt(): <<<<<\n\tSQL: %1$s", stmt);
		return rc;
	}


	/**
	 * Replaces stmt.value with the comma-separated key columns of inkey. When the query has no
	 * key, stmt.value stays empty.
	 */
	public final int buildKeyFieldList(final QueryContext qctx, Holder<String> stmt, Index inkey,
			boolean hasPrefix)
	{
		int rc = 0;
		final Table dbTable = qctx.getOptions().table;
		stmt.value = "";
		IndexSegment segment;
		Holder<CursorState> crsrState = new Holder<CursorState>(cursorStates.get(qctx));
		Holder<SqlColumn> sqlTable = new Holder<SqlColumn>(tableInfos.get(dbTable));

		Logger.getInstance().logDev("BuildKeyFieldListStmt(): >>>>> hasPrefix = %1$s",
				hasPrefix);

		if (qctx.getOptions().query != null)
		{
			boolean isk = inkey.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK);
			boolean nr = isKeyNullable(qctx, true);
			int idx = 0;
			int isJoin = 0;
			String prefix = " ";

			if (qctx.getJoinType() == JoinType.JOIN)
			{
				isJoin = 1;
				prefix = aliasPrefix;
			}
			for (idx = 0; idx < inkey.segments.size(); ++idx)
			{
				segment = inkey.segments.get(idx);

				if (segment.getField().getType() == FieldType2.TIME_STRING
						&& segment.getField().getOffset() != 0)
				{
					continue;
				}

				// The comma depends on idx rather than on what has already been written. If the
				// first segment is skipped, the text therefore starts with a comma.
				if (idx > 0)
					stmt.value += ",";

				String fieldName = segment.getField().getTitle();

				if (isJoin == 1)
				{
					int _index;
					_index=getCursorIndex(qctx, segment.getField());
					if(_index== 9999)
						prefix += String.format("%1$s.", crsrState.value.fieldIndexes.get(0));
					else
						prefix += String.format("%1$s.", crsrState.value.fieldIndexes.get(crsrState.value.keyIndexes.get(_index)));
				}

				stmt.value += String.format("%1$s%2$s", prefix, fieldName);
			}

			// A non-unique key, or a unique key that may be null, gets rowid appended, but only on
			// tables not marked nullable, so each row can still be located.
			if (!isk || (isk && nr))
			{
				if (!sqlTable.value.nullable)
				{
					if (qctx.getJoinType() == JoinType.JOIN)
						prefix += String.format("%1$s.", crsrState.value.fieldIndexes.get(0));

					stmt.value += String.format(",%1$s%2$s", prefix, "rowid");
				}
			}
		}

		Logger.getInstance().logDev("BuildKeyFieldListStmt(): <<<<<\n\tSQL: %1$s",
				stmt.value);

		return rc;
	}


	/**
	 * Reuses the first statement slot that is not prepared, or appends a new one, and returns its
	 * index. 9999 means that no slot is assigned yet; any other index is returned unchanged.
	 */
	public final int allocStmt(String stmtName, int _cursorIndex, String s)
	{
		CursorHandle sql3stmt = null;
		int i;

		Logger.getInstance().logDev("Sql3StmtAlloc: >>>>> stmt name - %1$s", stmtName);

		if (_cursorIndex == 9999)
		{
			Logger.getInstance().logDev("Sql3StmtAlloc: stmt does not exist, allocating new",
					new Object[0]);
			for (i = 0; i < statements.size(); i++)
			{
				sql3stmt = statements.get(i);
				if (!sql3stmt.isPrepared)
					break;
			}
			if (i == statements.size())
			{
				// need to allocate a new element
				sql3stmt = new CursorHandle();
				statements.add(sql3stmt);
			}

			_cursorIndex = i;
			sql3stmt.cursorId = _cursorIndex;
			// The statement name gets the slot number appended, for example "crs" with slot 3
			// gives "crs3".
			sql3stmt.sql = String.format("%s%d", stmtName, _cursorIndex);
			sql3stmt.isPrepared = true;
			sql3stmt.isOpenK = false;
			sql3stmt.isClosed = false;
		}
		else
		{
			Logger.getInstance().logDev("Sql3StmtAlloc: stmt already exist, doing nothing",
					new Object[0]);
		}

		Logger.getInstance().logDev("Sql3StmtAlloc: <<<<< statement index = %1$s",
				_cursorIndex);
		return _cursorIndex;
	}


	/**
	 * Sets the length indicator for each field: 1 when the field is nullable and its start value
	 * is null, otherwise 0. Also reports whether any field is a blob.
	 */
	public final void initCursorNullIndicators(CursorState state, QueryContext qctx,
			boolean isseq, Holder<Boolean> haveLobs)
	{
		int fldIdx;

		haveLobs.value = false;

		Logger.getInstance().logDev("InitializeCrsrNullIndicator(): >>>>> # of fields = %1$s",
				qctx.getOptions().getColumns().size());
		for (fldIdx = 0; fldIdx < qctx.getOptions().getColumns().size(); fldIdx++)
		{
			DbField dbField = (DbField) qctx.getOptions().getColumns().get(fldIdx);
			// In sequential mode, fields that are not selected keep their previous indicator.
			if (isseq && !(Boolean) qctx.getOptions().getKeyFlags().get(fldIdx))
			{
				continue;
			}
			if (dbField.getNullable())
			{
				if (qctx.getStartValues().isNullAt(fldIdx))
				{
					state.lengths.set(fldIdx, 1);
					Logger.getInstance().logDev("InitializeCrsrNullIndicator(): field index  %d is null", fldIdx);
				}
				else
					state.lengths.set(fldIdx, 0);
			}
			else
			{
				state.lengths.set(fldIdx, 0);
			}

			if (dbField.isBlob() == true)
				haveLobs.value = true;
		}
		Logger.getInstance().logDev("InitializeCrsrNullIndicator(): <<<<< fldIdx = %1$s",
				fldIdx);
	}


	/**
	 * Encodes the current row position into the cursor's rawBytes and stores it in dbpos. Returns
	 * true when the key is NULL.
	 */
	public final boolean buildDbPos(BinaryValue dbpos, QueryContext qctx, Sqlda sqlda)
	{
		final Table dbTable = qctx.getOptions().table;
		byte[] str;
		short slen;
		int size = 0;
		ArrayList<SqlVar> vars = sqlda.sqlvars;
		Holder<CursorState> crsrState = new Holder<CursorState>(cursorStates.get(qctx));
		Holder<SqlColumn> sqlTable = new Holder<SqlColumn>(tableInfos.get(dbTable));
		boolean isNullKey = false;
		byte[] _dbpos = crsrState.value.rawBytes;
		int j = 0;

		Logger.getInstance().logDev("BuildDbPos(): >>>>>", new Object[0]);

		if (sqlTable.value.nullable)
		{
			Index inKey = crsrState.value.segment;
			IndexSegment segment;
			// each key segment is written as a 2-byte little-endian length followed by its value;
			// the key counts as NULL until a non-NULL segment is found
			isNullKey = true;
			for (j = 0; j < inKey.segments.size(); j++)
			{
				segment = inKey.segments.get(j);
				DbField dbField = segment.getField();
				// The field values are decoded here only for the development log; nothing else
				// happens when that log level is off.
				if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0)
				{
					Logger.getInstance().logDev("BuildDbPos(): using sqlvar[%1$s]",
							crsrState.value.segArray.get(j));

					if (dbField.isNumeric() == true)
					{
						if (dbField.getLength() == 2)
						{
							Logger.getInstance().logDev(
									"BuildDbPos(): field = %1$s, data = %2$s",
									vars.get(crsrState.value.segArray.get(j)).sqlNameVar,
									Short.parseShort(vars.get(crsrState.value.segArray.get(j)).dataValue.toString()));
						}
						else if (dbField.getLength() == 4)
						{
							Logger.getInstance().logDev(
									"BuildDbPos(): field = %1$s, data = %2$s",
									vars.get(crsrState.value.segArray.get(j)).sqlNameVar,
									Long.parseLong(vars.get(crsrState.value.segArray.get(j)).dataValue.toString()));
						}
						else
							Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s", vars.get(crsrState.value.segArray.get(j)).sqlNameVar, vars.get(crsrState.value.segArray.get(j)).dataValue.toString());
					}
					else
						Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s", vars.get(crsrState.value.segArray.get(j)).sqlNameVar, vars.get(crsrState.value.segArray.get(j)).dataValue.toString());
				}
				// A null segment is written as just a zero length, with no value bytes after it.
				if (vars.get(crsrState.value.segArray.get(j)).nullInd == 1)
				{
					ByteBuffer bb = ByteBuffer.allocate(2);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					slen = 0;
					str = bb.putShort(slen).array();
					copyInto(str, _dbpos, size);
					size += 2;
					Logger.getInstance().logDev("BuildDbPos(): NULL dbpos field %1$s, slen = %2$s", qctx.indexOfColumn(segment.getField()), slen);
				}
				else
				{
					isNullKey = false;
					if (segment.getField().getPrimaryKey() == false)
					{
						slen = (short) segment.getField().getDisplayLength();
					}
					else
					{
						slen = (short) dbField.getDisplayLength();
					}

					if (dbField.getType() == FieldType2.DATE_STRING
							&& mapSqlType(dbTable, dbField) != ConvertType.DATE_TO_SQLCHAR
							|| dbField.getType() == FieldType2.TIME_STRING
							&& mapSqlType(dbTable, dbField) == ConvertType.DATE_TO_DATE)
					{
						// Date values are stored as text: 19 characters for date-time ("YYYY-MM-DD
						// HH:MM:SS"), otherwise 10 ("YYYY-MM-DD").
						if (dbField.getOffset() > 0 || (dbField.getHint() != null && dbField.getHint().equals("DATETIME")))
						{
							slen = 19;
						}
						else
							slen = 10;
					}
					ByteBuffer bb = ByteBuffer.allocate(2);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					str = bb.putShort(slen).array();
					copyInto(str, _dbpos, size);
					size += 2;

					if (vars.get(crsrState.value.segArray.get(j)).sqlVarType == SqlType.SQL3TYPE_STR)
					{
						// a text shorter than the field leaves zeros after it, not the end of a longer one read before
						java.util.Arrays.fill(_dbpos, size, size + slen, (byte) 0);
						str = ((String) vars.get(crsrState.value.segArray.get(j)).dataValue).getBytes();
						copyInto(str, _dbpos, size);
					}
					else if (dbField.getHint().contains("REAL") && dbField.getDisplayLength() == 8)
					{
						double amount = ((Float) vars.get(crsrState.value.segArray.get(j)).dataValue).doubleValue();
						bb = ByteBuffer.allocate(8);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						str = bb.putDouble(amount).array();
						copyInto(str, _dbpos, size);
					}
					else if (vars.get(crsrState.value.segArray.get(j)).sqlVarType != SqlType.SQL3TYPE_DBTIME)
					{
						str = toBytes(vars.get(crsrState.value.segArray.get(j)).dataValue);
						copyInto(str, _dbpos, size);
					}
					// The position advances by the declared length whatever the number of bytes
					// copied. DBTIME values copy nothing, which leaves slen bytes of earlier
					// content in the buffer.
					size += slen;

					Logger.getInstance().logDev("BuildDbPos(): NON NULL dbpos field %d, slen = %d", qctx.indexOfColumn(segment.getField()), slen);
				}
			}
			dbpos.setBytes(_dbpos);
		}
		else
		{
			/*
			 * good place to check for isnull in multi-table join NullInd !0 =>
			 * NULL key
			 */
			int nullIdx;
			int nullval;
			// For tables that are part of a join, the first key variable's null indicator decides
			// whether this table's row is absent. Other tables read the rowid from the last
			// variable.
			if ((qctx.getJoinType() == JoinType.PART_OF_JOIN || qctx.getJoinType() == JoinType.MAIN_PART_OF_JOIN || qctx.getJoinType() == JoinType.PART_OF_OUTER) && crsrState.value.segArray != null)
			{
				nullIdx = crsrState.value.segArray.get(0);
				nullval = sqlda.sqlvars.get(nullIdx).nullInd;
				if (nullval == 1)
					isNullKey = true;
				else
					isNullKey = false;
			}
			else
			{
				nullIdx = sqlda.size - 1;
				isNullKey = false;
			}
			int rid = 0;
			if (!isNullKey)
			{
				ByteBuffer bb;
				if (sqlda.sqlvars.size() > 0 && sqlda.sqlvars.get(nullIdx).dataValue != null)
					rid = (int)sqlda.sqlvars.get(nullIdx).dataValue;

				// a 4-byte length (always 4) followed by the rowid
				bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				str = bb.putInt(4).array();
				// copyInto's return value advances the position here, so the rowid lands straight
				// after the 4-byte length. Layout: 04 00 00 00 then the rowid, both little-endian.
				size += copyInto(str, _dbpos, size);
				bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				str = bb.putInt(rid).array();
				copyInto(str, _dbpos, size);
				qctx.getOptions().getDbPos().setBytes(_dbpos);
				dbpos.setBytes(_dbpos);
			}
			Logger.getInstance().logDev("BuildDbPos(): rowid = %1$s",
					crsrState.value.keyA.sqlvars.get(crsrState.value.keyA.size - 1).dataValue);
		}

		Logger.getInstance().logDev("BuildDbPos(): <<<<<", new Object[0]);

		return isNullKey;
	}


    /**
     * Serialises the current index-segment values into the cursor's raw buffer as a sequence of
     * length-prefixed fields, then stores that buffer in dbpos. Nothing is written unless the
     * cursor has an index segment and the table info is nullable.
     */
    public void buildDbpos(BinaryValue dbpos, QueryContext ctx, long cur_uAUTOKEY, boolean use_keyA) {
        Table db = ctx.getOptions().table;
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
                // of four.segArray.get(i) depends on it existing.
                if (four.segArray == null) {
                    this.makeDbposSegArray(ctx);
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
                        if ((Boolean) ctx.getOptions().getKeyFlags().get(four.segArray.get(i).intValue()) && !use_keyA) {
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
                            value = ctx.getStartValues().getValueAt(four.segArray.get(i).intValue());
                            ishdl = true;
                        }
                    } else {
                        // Fields with no cursor state are read from the start sqlda, and ishdl is
                        // set to false. Because of that, the NULL test below never applies to
                        // them.
                        value = four.startSqlda.sqlvars.get(four.segArray.get(i).intValue()).dataValue;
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
                    if (ishdl && ctx.getStartValues().isNullAt(four.segArray.get(i).intValue())) {
                        // a NULL value is stored as a zero length only
                        ByteBuffer tmpBuf = ByteBuffer.allocate(2);
                        tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
                        // A NULL segment is written as a two-byte little-endian length of 0 with
                        // no value bytes after it, so the position advances by only 2.
                        this.copyInto(tmpBuf.putShort((short) 0).array(), tmp, pos);
                        pos += 2;
                        Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): NULL dbpos field %1$s, slen = %2$s, psize = %3$s", four.segArray.get(i), (short) 0, pos);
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
                        Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): NON NULL dbpos field %1$s, slen = %2$s, psize = %3$s", four.segArray.get(i), (short) slen, pos);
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
                fld_def.getTitle(), ctx.getOptions().getColumns().size());
        for (i = 0; i < ctx.getOptions().getColumns().size(); ++i) {
            if (ctx.getOptions().getColumns().get(i) == fld_def) {
                break;
            }
        }
        if (i == ctx.getOptions().getColumns().size()) {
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
        _colView.value = tableInfos.get(v.getOptions().table);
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
        if (v.getOptions().query != null) {
            sortkey = v.getOptions().query;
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
        if (colView.nullable && (poskey == sortkey) && (v.getOptions().query == null)) {
            Logger.getInstance().logDev("Sql3GetKeyForStartPos(): view with poskey == sortkey");
            if (last_pos) {
                // In this branch no statement is executed, and rc is always 0.
                four.keyE.size = four.keyE.fromDbpos(v, 0, four.startRange, true, false);
            } else {
                four.keyE.size = four.keyE.fromDbpos(v, 0, v.getOptions().getStartValue(), true, false);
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
                    cnt = this.buildWhereView(v, v.getOptions().getStartValue(), 0);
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
            curp.cursorIndex = _stmt.cursorId;
            curp.output = four.keyE;

            int posS = four.posS;

            if (curp.input != null) {
                curp.input.free();
            } else {
                curp.input = new Sqlda(this);
            }
            // Parameter order matters: range values occupy the first posS slots, and the position
            // values follow them starting at index posS.
            if (cnt + posS > 0) {
                if (colView.nullable) {
                    // NULLs in the position are written inline rather than bound, so the slots
                    // they would use are subtracted from the segment count.
                    int remaining = lcnt - countNullFields(v, four.startRange);
                    curp.input.allocate(remaining + posS);
                    if (posS != 0) {
                        curp.input.range(v, 1, false);
                    }
                    if (last_pos) {
                        curp.input.fromDbpos(v, posS, four.startRange, false, false);
                    } else {
                        curp.input.fromDbpos(v, posS, v.getOptions().getStartValue(), false, false);
                    }
                } else if (v.getJoinType() == JoinType.JOIN && !TextUtils.isNullOrEmpty(four.joinTable)) {
                    curp.input.allocate(four.posS + 1);
                    if (last_pos) {
                        curp.input.fromDbpos(v, 0, four.startRange, false, false);
                    } else {
                        curp.input.fromDbpos(v, 0, v.getOptions().getStartValue(), false, false);
                    }
                    if (four.posS > 0) {
                        curp.input.range(v, 1, false);
                    }
                } else {
                    curp.input.allocate(posS + 1);
                    if (posS > 0) {
                        curp.input.range(v, 1, false);
                    }
                    if (last_pos) {
                        curp.input.fromDbpos(v, posS, four.startRange, false, false);
                    } else {
                        curp.input.fromDbpos(v, posS, v.getOptions().getStartValue(), false, false);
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
            rc = executor.executeQuery(curp.input, _stmt, databasesByName.get(colView.sqlName), _cnt, false);
            cnt = _cnt.value;

            if (rc == 0 && Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
                this.buildSql(_stmt.tableRef, v.getOptions().table, curp.input, _stmt, false);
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
                        four.keyE.fromDbpos(v, four.keyE.size, v.getOptions().getStartValue(), true, false);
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

            if (curp.input != null) {
                curp.input.free();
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
    /**
     * Counts the parameter markers ('?') in the filter SQL text of a cursor.
     */
    public int countParameters(QueryContext v, String filterSql) {
        int count = 0;
        for (int i = 0; i < filterSql.length(); i++) {
            if (filterSql.charAt(i) == '?') {
                count++;
            }
        }
        return count;
    }

    /**
     * SQLite locks the whole database for the transaction a cursor writes in, so a row needs no
     * lock of its own.
     */
    @Override
    public ErrorCode lockRow(QueryContext ctxt) {
        return ErrorCode.fromCode(0);
    }

    @Override
    public ErrorCode unlockRow(QueryContext ctxt) {
        return ErrorCode.fromCode(0);
    }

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

        db = v.getOptions().table;
        // lastId stays 0 unless a MAGICKEY field generates a key.
        lastId.value = 0L;
        Holder<SqlColumn> _colCursor = new Holder<>(null);
        _colCursor.value = this.tableInfos.get(db);
        SqlColumn colCursor = _colCursor.value;

        Logger.getInstance().logDev("Sql3InsertValuesAndExec(): >>>>>");
        DbHandle dbc = databasesByName.get(colCursor.sqlName);
        special = 0;

        j = 0; // index into the sqlda variables
        for (int i = 0; i < v.getOptions().getColumns().size(); ++i) {
            DbField fld = (DbField) v.getOptions().getColumns().get(i);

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

            if (!(Boolean) v.getOptions().getKeyFlags().get(i) || containsInNonTextValue(db, fld, "TIMESTAMP")) {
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
                        for (offset = 0; (offset < v.getOptions().getColumns().size()) && (db.fields.get(((DbField) v.getOptions().getColumns().get(offset)).getIndex()).getNumber() != fld.getOffset()); ++offset) ;
                        Holder<String> _dts = new Holder<>(dts);
                        // The date and its linked time are combined into a single value. This is
                        // why linked time fields are skipped earlier in the loop.
                        this.convertDateTimeToInternal((String) v.getStartValues().getValueAt(i), (String) v.getStartValues().getValueAt(offset), _dts, fld.getDisplayLength());
                        dts = _dts.value;
                    } else if (fld.getType() == FieldType2.TIME_STRING) {
                        Holder<String> _dts = new Holder<>(dts);
                        this.timeToInternal((String) v.getStartValues().getValueAt(i), _dts);
                        dts = _dts.value;
                    } else {
                        Holder<String> _dts = new Holder<>(dts);
                        this.convertDateToInternal((String) v.getStartValues().getValueAt(i), _dts, fld.getDisplayLength());
                        dts = _dts.value;
                    }
                    // store as chars
                    var.dataValue = dts;
                } else {
                    if (fld.isBlob()) {
                        var.dataValue = ((TypedValue2) v.getStartValues().getValueAt(i)).value;
                    } else {
                        // Values of the DBTIME SQL type are passed with skip_ua set.
                        boolean skip_ua = var.sqlVarType == SqlType.SQL3TYPE_DBTIME;
                        Holder<Object> _var_data = new Holder<>(var.dataValue);
                        appendSqldataValue(_var_data, var.length, var.sqlVarType, var.length,
                                fld, v.getStartValues().getValueAt(i).toString(), 3, skip_ua);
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


    private static String escapeLiteral(String s) {
        return s == null ? null : s.replace("'", "''");
    }


    public final void appendValue(Holder<String> res, Table table, SqlType sqlType, DbField field, String value,
            int convertVal, String format) {
        SqlType dataType = sqlType;
        String strValue = value;
        ConvertType convertType = ConvertType.NORMAL_TYPE;
        Logger.getInstance().logDev("Sql3AddVal(): >>>>>");
        if (field != null) {
            long fieldLength = field.getLength();
            if (field.isDoubleByte()) {
                // Double-byte field lengths are in bytes, so halve them to get characters.
                fieldLength /= 2L;
            }
            // Zero-terminated types reserve one character for the terminator, so a length of 10
            // holds 9 characters.
            long valueLength = field.getType() == FieldType2.ALPHA_ZSTRING
                    || field.getType() == FieldType2.UNICODE_ZSTRING ? fieldLength - 1L : fieldLength;
            // An empty type means the caller left the type open, so it is resolved from the column
            // mapping along with the conversion rule used later for timestamps.
            if (sqlType == SqlType.SQL3TYPE_EMPTY) {
                Holder<String> sqlName = new Holder<>(null);
                Holder<Integer> len = new Holder<>(0);
                Holder<SqlType> mappedType = new Holder<>(sqlType);
                Holder<ConvertType> mappedConvert = new Holder<>(convertType);
                Holder<String> userName = new Holder<>(null);
                Holder<AffinityType> affinityType = new Holder<>(null);
                mapColumnType(table, field, sqlName, len, mappedType, mappedConvert, userName, false, false,
                        affinityType);
                dataType = mappedType.value;
                convertType = mappedConvert.value;
            }
            Logger.getInstance().logDev(
                    "Sql3AddVal(): SQL3 type field = %1$s, field length = %2$s, datatype - %3$s",
                    field.getType(), valueLength, dataType);
        }
        switch (dataType) {
            case SQL3TYPE_BOOL:
                // Any value other than "1", including an empty string, is written as false.
                res.value = res.value + (!value.equals("1") ? "0" : "1");
                break;
            case SQL3TYPE_I2:
                // Parsing as short rejects values outside -32768..32767 with
                // NumberFormatException.
                res.value = res.value + (int) Short.parseShort(value);
                break;
            case SQL3TYPE_I4:
                res.value = res.value + Long.parseLong(value);
                break;
            case SQL3TYPE_R4:
                res.value = res.value + Float.parseFloat(value);
                break;
            case SQL3TYPE_R8: {
                double dblv = Double.parseDouble(value);
                String hint = field.getHint();
                if (!TextUtils.isNullOrEmpty(hint)) {
                    hint = hint.toUpperCase();
                    if (hint.contains("NUMERIC") || hint.contains("DECIMAL")) {
                        double maxDouble = 0.0,
                                fran = 10.0;
                        // Builds the largest value the declared precision allows: position 3 and
                        // order 2 give 999 + 0.9 + 0.09 = 999.99, and a larger value is clamped to
                        // it.
                        for (int n = 0; n < field.getPosition(); n++) maxDouble = maxDouble * 10.0 + 9.0;
                        for (int n = 0; n < field.getOrder(); n++) {
                            maxDouble += 9.0 / fran;
                            fran *= 10.0;
                        }
                        // Only the upper bound is clamped; negative values of any size pass
                        // through unchanged.
                        if (dblv > maxDouble) dblv = maxDouble;
                    }
                }
                res.value = res.value + dblv;
                break;
            }
            case SQL3TYPE_DECIMAL:
            case SQL3TYPE_NUMERIC: {
                String szFloat = value.trim();
                String hint = field.getHint();
                if (!TextUtils.isNullOrEmpty(hint)) {
                    hint = hint.toUpperCase();
                    if (hint.contains("NUMERIC") || hint.contains("DECIMAL")) {
                        char[] szMaxFloat = TextUtils.padRight("", field.getPosition() + field.getOrder() + 1, '9')
                                .toCharArray();
                        // The digit at index position becomes the decimal point, so position 3 and
                        // order 2 give "999.99", the largest literal the column accepts.
                        szMaxFloat[field.getPosition()] = '.';
                        String szFMax = String.valueOf(szMaxFloat);
                        // The comparison is on strings, not numbers, so it is character by
                        // character; with order 0 the template has a trailing dot, so a longer
                        // digit run is also treated as too large.
                        if (szFloat.compareTo(szFMax) > 0
                                || field.getOrder() == 0 && szFloat.length() > szFMax.length()) {
                            szFloat = szFMax;
                        }
                    }
                }
                res.value = res.value + szFloat;
                break;
            }
            case SQL3TYPE_UI1: {
                // Only the first character is kept; an empty value throws
                // StringIndexOutOfBoundsException.
                char firstChar = value.charAt(0);
                res.value = res.value + firstChar;
                break;
            }
            case SQL3TYPE_STR: {
                // Modes 1 and 3 write a quoted literal and modes 2 and 4 write the raw value;
                // modes 3 and 4 also trim. Any other mode appends nothing.
                if (convertVal == 1 || convertVal == 3) {
                    if (convertVal == 3) {
                        strValue = value.trim();
                    }
                    String hint = field.getHint();
                    if (!TextUtils.isNullOrEmpty(hint)) {
                        hint = hint.toUpperCase();
                    }
                    res.value = res.value + "'";
                    // Single quotes are doubled so the value cannot end the SQL literal early.
                    res.value = res.value + escapeLiteral(strValue);
                    res.value = res.value + "'";
                } else if (convertVal == 2 || convertVal == 4) {
                    if (convertVal == 4) {
                        strValue = value.trim();
                    }
                    res.value = res.value + strValue;
                    res.value = "" + res.value;
                }
                break;
            }
            case SQL3TYPE_WSTR:
            case SQL3TYPE_BSTR:
                if (convertVal == 1 || convertVal == 3) {
                    if (convertVal == 3) {
                        strValue = value.trim();
                    }
                    res.value = res.value + "'";
                    res.value = res.value + escapeLiteral(strValue);
                    res.value = res.value + "'";
                } else if (convertVal == 2 || convertVal == 4) {
                    if (convertVal == 4) {
                        strValue = value.trim();
                    }
                    res.value = res.value + strValue;
                    res.value = "" + res.value;
                }
                break;
            case SQL3TYPE_DBTIMESTAMP:
                if (field.getType() == FieldType2.DATE_STRING) {
                    String szDate;
                    // With an offset only the first 19 characters, a full timestamp, are taken;
                    // without one the whole field length is.
                    if (field.getOffset() != -1L) {
                        Holder<String> szTimeTamp = new Holder<>("");
                        executor.assignValue(value, szTimeTamp, 0, 19, format);
                        szDate = szTimeTamp.value;
                    } else {
                        Holder<String> szTimeTamp = new Holder<>("");
                        executor.assignValue(value, szTimeTamp, 0, field.getLength(), format);
                        szDate = szTimeTamp.value;
                    }
                    // Reformatting into an SQL date literal happens only when no explicit format
                    // is given and the column is not stored as text; otherwise the assigned text
                    // is quoted as it is.
                    if (convertType != ConvertType.DATE_TO_SQLCHAR && format == null) {
                        String szDate2;
                        if (field.getOffset() == -1L) {
                            // The substring indexes expect a "yyyy-mm-dd hh:mm:ss" layout from
                            // assignValue; shorter text throws StringIndexOutOfBoundsException.
                            szDate2 = String.format("'%1$s-%2$s-%3$s'",
                                    szDate.substring(0, 4),
                                    szDate.substring(5, 7),
                                    szDate.substring(8, 10));
                        } else {
                            szDate2 = String.format("'%1$s-%2$s-%3$s %4$s:%5$s:%6$s'",
                                    szDate.substring(0, 4),
                                    szDate.substring(5, 7),
                                    szDate.substring(8, 10),
                                    szDate.substring(11, 13),
                                    szDate.substring(14, 16),
                                    szDate.substring(17, 19));
                        }
                        res.value = res.value + szDate2;
                        break;
                    }
                    res.value = res.value + "'";
                    res.value = res.value + escapeLiteral(szDate);
                    res.value = res.value + "'";
                    break;
                }
                if (field.getType() == FieldType2.TIME_STRING) {
                    Holder<String> szTimeTamp = new Holder<>("");
                    executor.assignValue(value, szTimeTamp, 0, 19, format);
                    String szTime = szTimeTamp.value;
                    // Times carry no date, so they are stored on a fixed date and only the clock
                    // part is taken from the assigned text.
                    res.value = res.value + String.format("'2000-01-01 %1$s:%2$s:%3$s'",
                            szTime.substring(11, 13),
                            szTime.substring(14, 16),
                            szTime.substring(17, 19));
                    break;
                }
                res.value = res.value + "'";
                res.value = res.value + escapeLiteral(value);
                res.value = res.value + "'";
                break;
            case SQL3TYPE_DBDATE:
                if (field.getType() == FieldType2.DATE_STRING) {
                    Holder<String> szTimeTamp = new Holder<>("");
                    executor.assignValue(value, szTimeTamp, 0, 10, format);
                    String szDate = szTimeTamp.value;
                    res.value = res.value + String.format("'%1$s-%2$s-%3$s'",
                            szDate.substring(0, 4),
                            szDate.substring(4, 7),
                            szDate.substring(6, 10));
                }
                break;
            case SQL3TYPE_DBTIME:
                if (field.getType() == FieldType2.TIME_STRING) {
                    res.value = res.value + String.format("'%1$s'", escapeLiteral(value));
                }
                break;
            case SQL3TYPE_ROWID: {
                // Row ids must fit an int; larger numbers throw NumberFormatException.
                int rowId = Integer.parseInt(value);
                res.value = res.value + rowId;
                break;
            }
            default:
                break;
        }
        Logger.getInstance().logDev("Sql3AddVal(): <<<<<");
    }


    public final int appendSqldataValue(
            Holder<Object> res,
            int offset,
            SqlType dataType,
            int sqlTypeLength,
            DbField field,
            Object value,
            int convertVal,
            boolean conversion
    ) {
        // Values with decimals are first reformatted with an English-locale pattern, so the
        // decimal separator is always '.', whatever the default locale.
        if (field.getOrder() > 0 && value != null && value.getClass() == String.class) {
            String ds = buildNumericMask(field.getOrder(), field.getPosition());
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
            DecimalFormat df = new DecimalFormat(ds, otherSymbols);
            String strVal = df.format(Double.valueOf(value.toString()).doubleValue());
            value = strVal;
        }
        Logger.getInstance().logDev("Sql3AddValSqldata(): >>>>>");
        Logger.getInstance().logDev(
                "Sql3AddValSqldata(): SQL3 type field Name = %1$s, field length = %2$s, datatype - %3$s",
                field.getTitle(),
                sqlTypeLength,
                dataType);

        res.value = "";

        // cases that set the length to 0 report no value length to the caller
        switch (dataType) {
            case SQL3TYPE_BOOL:
                res.value = value;
                sqlTypeLength = 0;
                break;
            case SQL3TYPE_I2:
            case SQL3TYPE_I4:
            case SQL3TYPE_ROWID:
            case SQL3TYPE_I8:
                res.value = ((String) value).trim();
                sqlTypeLength = 0;
                break;
            case SQL3TYPE_R4:
                res.value = value;
                sqlTypeLength = 0;
                break;

            case SQL3TYPE_R8: {
                double dblv = Double.parseDouble((String) value);
                String hint = field.getHint();
                if (!TextUtils.isNullOrEmpty(hint)) {
                    hint = hint.toUpperCase();
                    if (hint.contains("NUMERIC") || hint.contains("DECIMAL")) {
                        double maxDouble = 0,
                                fran = 10.0;

                        for (int n = 0; n < field.getPosition(); n++) maxDouble = maxDouble * 10.0 + 9.0;
                        for (int n = 0; n < field.getOrder(); n++) {
                            maxDouble += 9.0 / fran;
                            fran *= 10.0;
                        }
                        if (dblv > maxDouble) dblv = maxDouble;
                    }
                }
                res.value = Double.valueOf(dblv).toString();
                sqlTypeLength = 0;
                break;
            }

            case SQL3TYPE_DECIMAL:
            case SQL3TYPE_NUMERIC: {
                String szFloat = ((String) value).trim();
                String hint = field.getHint();
                if (!TextUtils.isNullOrEmpty(hint)) {
                    hint = hint.toUpperCase();
                    if (hint.contains("NUMERIC") || hint.contains("DECIMAL")) {
                        // The format pads an empty string to position + order + 1 spaces, and each
                        // space then becomes '9'; the result matches the template built in
                        // appendValue.
                        String szfm = String.format("%1$-" + (field.getPosition() + field.getOrder() + 1) + "s", "")
                                .replace(' ', '9');
                        char[] szMaxFloat = szfm.toCharArray();
                        szMaxFloat[field.getPosition()] = '.';
                        String szFMax = String.valueOf(szMaxFloat);
                        if (szFloat.compareTo(szFMax) > 0
                                || (field.getOrder() == 0 && szFloat.length() > szFMax.length())) szFloat = szFMax;
                    }
                }
                res.value = String.format("%1$s", szFloat);
                // The length returned is that of the clamped text, not the incoming length.
                sqlTypeLength = szFloat.length();
                break;
            }
            case SQL3TYPE_UI1:
                res.value = value;
                sqlTypeLength = 0;
                break;

            case SQL3TYPE_STR: {
                // One is taken off for the terminator of a zero-terminated string; the trimmed
                // branches below replace this length.
                sqlTypeLength--;
                if (field.getType() != FieldType2.NUMERIC_FLOAT) {
                    if (convertVal == 1 || convertVal == 3) {
                        res.value = value;
                        if (convertVal == 3) {
                            if (field.getKind() == (char) FieldType.NUMERIC.getCode()
                                    && field.getConstraint() == ValueKind.NORMAL) {
                                res.value = ((String) res.value).trim();
                            } else if (field.getKind() != (char) FieldType.UNICODE.getCode()) {
                                sqlTypeLength = ((String) value).trim().length();
                            }
                        }
                    } else if (convertVal == 2 || convertVal == 4) {
                        res.value = value;
                        if (convertVal == 4 && field.getKind() != (char) FieldType.UNICODE.getCode()) {
                            sqlTypeLength = ((String) value).trim().length();
                        }
                    }
                    break;
                }

                if (conversion) {
                    // The template starts with a minus sign, so position 3 and order 2 give
                    // "-99.99"; the minus takes one of the position digits, and the dot goes one
                    // index further right than in the unsigned template.
                    String szfm = String.format("%1$" + (field.getPosition() + field.getOrder() + 1) + "s", "")
                            .replace(' ', '9');
                    char[] szMaxFloat = szfm.toCharArray();
                    szMaxFloat[0] = '-';
                    char[] sDblVal = String.valueOf(szMaxFloat).toCharArray();
                    sDblVal[field.getPosition() + 1] = '.';
                    String szFMax = String.valueOf(sDblVal);
                    double dbVal = Double.parseDouble(szFMax);
                    // A display length of 8 compares as double; any other length compares as
                    // float.
                    if (field.getDisplayLength() == 8) {
                        // Values below the negative bound are replaced by the bound; values above
                        // it pass through unchanged.
                        if (Double.parseDouble((String) value) < dbVal) {
                            res.value = String.format("%1$s", szFMax);
                            sqlTypeLength = res.toString().length();
                        } else {
                            res.value = value;
                            sqlTypeLength = 0;
                        }
                        break;
                    }
                    if (Float.parseFloat((String) value) < dbVal) {
                        res.value = String.format("%1$s", szFMax);
                        sqlTypeLength = szFMax.length();
                    } else {
                        res.value = value;
                        sqlTypeLength = res.toString().length();
                    }
                    break;
                }

                // Without conversion the template is unsigned, for example "999.99", and acts as
                // the upper bound instead.
                String szfm = String.format("%1$" + (field.getPosition() + field.getOrder() + 1) + "s", "")
                        .replace(' ', '9');
                char[] dVal = szfm.toCharArray();
                dVal[field.getPosition()] = '.';
                String szFMax = String.valueOf(dVal);
                double dbVal = Double.parseDouble(szFMax);
                if (field.getDisplayLength() == 8) {
                    if (Double.parseDouble((String) value) > dbVal) {
                        res.value = String.format("%1$s", szFMax);
                        sqlTypeLength = res.toString().length();
                    } else {
                        res.value = value;
                        sqlTypeLength = res.toString().length();
                    }
                } else {
                    if (Float.parseFloat((String) value) > dbVal) {
                        res.value = String.format("%1$s", szFMax);
                        sqlTypeLength = res.toString().length();
                    } else {
                        res.value = value;
                        sqlTypeLength = res.toString().length();
                    }
                }
                break;
            }

            case SQL3TYPE_WSTR:
                // Two bytes are taken off, the width of one wide terminator.
                sqlTypeLength -= 2;
                if (convertVal == 1 || convertVal == 2 || convertVal == 3 || convertVal == 4) {
                    res.value = value;
                }
                break;

            case SQL3TYPE_DBTIMESTAMP:
                if (field.getType() == FieldType2.DATE_STRING || field.getType() == FieldType2.TIME_STRING) {
                    res.value = value;
                }
                sqlTypeLength = 0;
                break;

            case SQL3TYPE_DBDATE:
                res.value = value;
                break;

            case SQL3TYPE_DBTIME:
                res.value = "";
                formatTimeValue((String) value, conversion, res.toString(), sqlTypeLength);
                sqlTypeLength = 16;
                break;

            case SQL3TYPE_BYTES:
                // Numeric strings with a non-normal constraint are sent as raw bytes of their text
                // in the default charset.
                if (field.getType() == FieldType2.NUMERIC_STRING && field.getConstraint() != ValueKind.NORMAL) {
                    res.value = value.toString().getBytes();
                    sqlTypeLength = 0;
                    break;
                }
                res.value = value;
                break;

            default:
                sqlTypeLength = 0;
                break;
        }
        Logger.getInstance().logDev("Sql3AddValSqldata(): <<<<<");
        return sqlTypeLength;
    }


    public void formatPlainValue(Holder<String> res, int if2siz, Table tField, Annotation ann, String value) {
        res.value = "";
        res.value += value;
    }


    public final void convertDateTimeToInternal(String szDate, String szTime, Holder<String> dateTimeVal, int len) {
        int pos;
        int igrossYear;
        String szYear, szMonth, szDay;
        String szHour, szMinute, szSecond;

        Logger.getInstance().logDev("Sql3DateTimeToInternal(): >>>>>");

        // A date length of 8 means a four-digit year; any other length is read as a two-digit year
        // in the first two characters.
        if (len == 8) {
            szYear = szDate.substring(0, 4);
            pos = 4;
        } else { /* must be six */
            igrossYear = Integer.parseInt(szDate.substring(2, 4));
            // The century pivot is 50, so under 50 maps to 20xx and 50 or more to 19xx.
            if (igrossYear < 50) {
                szYear = String.format("20%1$s", szDate.substring(0, 2));
            } else {
                szYear = String.format("19%1$s", szDate.substring(0, 2));
            }
            igrossYear = Integer.parseInt(szDate.substring(0, 2));
            pos = 2;
        }
        szMonth = szDate.substring(pos, pos + 2);
        pos += 2;
        szDay = szDate.substring(pos, pos + 2);

        // A null time becomes midnight; otherwise six digits in hhmmss form are expected.
        if (szTime == null) {
            szHour = "00";
            szMinute = "00";
            szSecond = "00";
        } else {
            szHour = szTime.substring(0, 2);
            szMinute = szTime.substring(2, 4);
            szSecond = szTime.substring(4, 6);
        }
        // For example, date "20240315" with time "134500" gives "2024-03-15T13:45:00".
        dateTimeVal.value = String.format("%1$s-%2$s-%3$sT%4$s:%5$s:%6$s",
                    szYear,
                    szMonth,
                    szDay,
                    szHour,
                    szMinute,
                    szSecond);
        Logger.getInstance().logDev("Sql3DateTimeToInternal(): <<<<<< %1$s", dateTimeVal.value);

    }


    public final void formatTimeValue(String value, boolean is_tmic, String szRes, long nres) {
        Logger.getInstance().logDev("Sql3Time (): >>>>>");
        String szDate = value;

        String day = szDate.substring(0, 2),
                month = szDate.substring(2, 4),
                year = szDate.substring(4, 6);
        short dayID = Short.parseShort(day),
                monthID = Short.parseShort(month),
                yearID = Short.parseShort(year);

        // An hour of 99 is limited to 23.
        if (dayID == 99) dayID = 23;

        // The conversion flag picks the start of the second (.0000000) or its end (.9999999).
        if (is_tmic)
            szRes = String.format("%02d:%02d:%02d.0000000",
                dayID,
                monthID,
                yearID);
        else
            szRes = String.format("%02d:%02d:%02d.9999999",
                dayID,
                monthID,
                yearID);
        Logger.getInstance().logDev("Sql3Time (): <<<<<");
    }


    public final void convertToFullTime(String szTime, Holder<String> fullTime, int nTies) {
        Logger.getInstance().logDev("Sql3ConvertToFullTime(): >>>>>");
        String szHour = szTime.substring(0, 2),
                szMinute = szTime.substring(2, 4),
                szSecond = szTime.substring(4, 6);
        // For example, "134500" gives "'13:45:00:000'", quoted and with milliseconds set to zero.
        fullTime.value = String.format("'%1$s:%2$s:%3$s:000'",
                    szHour,
                    szMinute,
                    szSecond);

        Logger.getInstance().logDev("Sql3ConvertToFullTime(): <<<<<< %1$s", fullTime.value);
    }


    public final boolean isWithinMaxLength(String value) {
        // Values up to 260 characters, inclusive, count as within the limit.
        return value.length() <= 260;
    }


    /**
     * Only the conversion rule is returned; the other mapped outputs are discarded.
     */
    public final ConvertType mapSqlType(Table table, DbField field) {
        Holder<String> sqlName = new Holder<>(null);
        Holder<Integer> len = new Holder<>(0);
        Holder<SqlType> sqlType = new Holder<>(null);
        Holder<ConvertType> convertType = new Holder<>(null);
        Holder<String> userName = new Holder<>(null);
        Holder<AffinityType> affinityType = new Holder<>(null);
        mapColumnType(table, field, sqlName, len, sqlType, convertType, userName, false, false, affinityType);
        return convertType.value;
    }


    public final void mapBlobType(
            DbField field,
            Holder<String> sqlName,
            Holder<Integer> len,
            Holder<SqlType> sqlType,
            Holder<ConvertType> convertType,
            Holder<AffinityType> affinityType
    ) {
        String hint;
        hint = field.getHint();
        // CLOB hints and ANSI blobs map to narrow text and Unicode blobs or TEXT hints to wide
        // text; everything else is stored as a raw BLOB. A null hint throws NullPointerException.
        if (hint.equals("CLOB") || field.getType() == FieldType2.ANSI_BLOB) {
            sqlName.value = hint;
            sqlType.value = SqlType.SQL3TYPE_STR;
            affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;
        } else {
            if (hint.equals("TEXT") || field.getType() == FieldType2.UNICODE_BLOB) {
                sqlName.value = hint;
                sqlType.value = SqlType.SQL3TYPE_WSTR;
                affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;
            } else {
                sqlName.value = "BLOB";
                sqlType.value = SqlType.SQL3TYPE_BYTES;
                affinityType.value = AffinityType.TYPE_AFFINITY_NONE;
            }
        }
        // Blob-like columns are declared with no length.
        len.value = 0;
        convertType.value = ConvertType.NORMAL_TYPE;
        Logger.getInstance().logDev("Sql3GetBlobType(): mapping blob to %1$s len %2$s", sqlName.value, len.value);

    }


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
        return (!TextUtils.isNullOrEmpty(isClause) && isClause.toUpperCase().contains(ti));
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


    // Maps a field's storage type and hint to the SQLite type name, length, conversion and affinity.
    public final void mapColumnType(Table table, DbField f, Holder<String> sqlTypeName, Holder<Integer> typeLength, Holder<SqlType> sqlType, Holder<ConvertType> convertType, Holder<String> sqlTypeEx, boolean createTableStmt, boolean checkTypeDecimal, Holder<AffinityType> affinityType) {
        Logger.getInstance().logDev("Sql3GetType(): >>>>> storage : %1$s", f.getType());

        sqlTypeName.value = "";
        sqlType.value = SqlType.SQL3TYPE_EMPTY;
        sqlTypeEx.value = "";
        affinityType.value = AffinityType.TYPE_AFFINITY_NONE;
        typeLength.value = f.getDisplayLength();
        convertType.value = ConvertType.NORMAL_TYPE;

        int len = f.getDisplayLength();
        // Unicode fields report their display length in bytes, two per character, so it is halved
        // to get a character count; a display length of 20 declares NVARCHAR(10).
        if (f.getType() == FieldType2.UNICODE_ZSTRING) len /= 2;
        String hint = f.getHint();
        // An absent hint becomes an empty string, so the contains() checks below are simply false;
        // the BLOB branch still reads the raw hint and NUMERIC_STRING reads getHint() again.
        String hintUpper = !TextUtils.isNullOrEmpty(hint) ? hint.toUpperCase() : "";

        switch (f.getType()) {
            case UNICODE_ZSTRING: {
                affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;
                // NCHAR is tested before NVARCHAR, and the match is a substring match, so a hint
                // containing both words is treated as NCHAR.
                if (hintUpper.contains("NCHAR")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NCHAR(%1$s)", len);
                    sqlTypeName.value = String.format("%1$s(%2$s)", "NCHAR", len);
                    sqlType.value = SqlType.SQL3TYPE_WSTR;
                    sqlTypeEx.value = "SQL3TYPE_WCHAR";

                } else if (hintUpper.contains("NVARCHAR")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NVARCHAR(%1$s)", len);
                    sqlTypeName.value = String.format("%1$s(%2$s)", "NVARCHAR", len);
                    sqlType.value = SqlType.SQL3TYPE_WSTR;
                    sqlTypeEx.value = "SQL3TYPE_WVARCHAR";

                } else if (hintUpper.contains("NTEXT")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NTEXT");
                    sqlTypeName.value = "NTEXT";
                    sqlType.value = SqlType.SQL3TYPE_WSTR;
                    sqlTypeEx.value = "SQL3TYPE_WSTR";

                } else {
                    // Without a recognised hint, up to 4000 characters becomes NVARCHAR(len) and
                    // anything longer becomes NTEXT.
                    if (len <= 4000) {
                        Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NVARCHAR(%d)", len);
                        sqlTypeName.value = String.format("%1$s(%2$s)", "NVARCHAR", len);
                        sqlType.value = SqlType.SQL3TYPE_WSTR;
                        sqlTypeEx.value = "SQL3TYPE_WCHAR";

                    } else {
                        Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NTEXT");
                        sqlTypeName.value = "NTEXT";
                        sqlType.value = SqlType.SQL3TYPE_WSTR;
                        sqlTypeEx.value = "SQL3TYPE_WLONGVARCHAR";
                    }
                }
                break;
            }

            case ALPHA_ZSTRING: {
                affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;

                // "SMALLDATETIME" also contains "DATETIME", so for that hint the next block runs
                // as well and overwrites the conversion with DATETIME_TO_CHAR.
                if (hintUpper.contains("SMALLDATETIME")) {
                    sqlTypeName.value = "DATETIME";
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to DATETIME");
                    convertType.value = ConvertType.DATETIME4_TO_CHAR;
                    // The SQL type is switched to string only while building a CREATE TABLE
                    // statement; otherwise it keeps whatever the earlier steps set.
                    if (createTableStmt) {
                        sqlType.value = SqlType.SQL3TYPE_STR;
                        sqlTypeEx.value = "SQL3TYPE_STR";
                    }
                }

                if (hintUpper.contains("DATETIME")) {
                    sqlTypeName.value = "DATETIME";
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to DATETIME");
                    convertType.value = ConvertType.DATETIME_TO_CHAR;
                    if (createTableStmt) {
                        sqlType.value = SqlType.SQL3TYPE_STR;
                        sqlTypeEx.value = "SQL3TYPE_STR";
                    }
                }

                // This chain is not an else of the DATETIME checks, so a date hint that reaches
                // the final fallback has its DATETIME type name replaced by CHARACTER(len) or
                // TEXT.
                if (hintUpper.contains("NCHAR")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NCHAR(%1$s)", len);
                    sqlTypeName.value = String.format("%1$s(%2$s)", "NCHAR", len);
                    sqlType.value = SqlType.SQL3TYPE_STR;
                    sqlTypeEx.value = "SQL3TYPE_CHAR";
                } else {
                    if (hintUpper.contains("NVARCHAR")) {
                        Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NVARCHAR(%1$s)", len);
                        sqlTypeName.value = String.format("%1$s(%2$s)", "NVARCHAR", len);
                        sqlType.value = SqlType.SQL3TYPE_STR;
                        sqlTypeEx.value = "SQL3TYPE_VARCHAR";
                    } else {
                        if (hintUpper.contains("NTEXT")) {
                            Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NTEXT");
                            sqlTypeName.value = "NTEXT";
                            sqlType.value = SqlType.SQL3TYPE_STR;
                            sqlTypeEx.value = "SQL3TYPE_LONGVARCHAR";
                        } else {

                            // Below 8000 bytes a binary-like hint gives BINARY(len) and anything
                            // else CHARACTER(len); from 8000 on the field becomes IMAGE or TEXT.
                            if (len < 8000) {
                                // "TIMESTAMP" is treated as binary here, alongside BINARY and
                                // IMAGE.
                                if (hintUpper.contains("BINARY") || hintUpper.contains("IMAGE") || hintUpper.contains("TIMESTAMP")) {
                                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to BINARY(%1$s)", len);
                                    sqlTypeName.value = String.format("%1$s(%2$s)", "BINARY", len);

                                    sqlType.value = SqlType.SQL3TYPE_BYTES;
                                    sqlTypeEx.value = "SQL3TYPE_BINARY";

                                } else {
                                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to CHAR(%1$s)", len);
                                    sqlTypeName.value = String.format("%1$s(%2$s)", "CHARACTER", len);

                                    sqlType.value = SqlType.SQL3TYPE_STR;
                                    sqlTypeEx.value = "SQL3TYPE_CHAR";
                                }

                            } else {
                                if (hintUpper.contains("IMAGE")) {
                                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to IMAGE");
                                    sqlTypeName.value = "IMAGE";
                                    sqlType.value = SqlType.SQL3TYPE_BYTES;
                                    sqlTypeEx.value = "SQL3TYPE_LONGVARBINARY";
                                } else {
                                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to TEXT");
                                    sqlTypeName.value = "TEXT";
                                    sqlType.value = SqlType.SQL3TYPE_STR;
                                    sqlTypeEx.value = "SQL3TYPE_LONGVARCHAR";
                                }
                            }
                        }
                    }

                }
                break;
            }

            case NUMERIC_SIGNED:
                // Only lengths 1, 2 and 4 are mapped; any other signed length leaves the empty
                // defaults from the top of the method, including no affinity.
                switch (len) {
                    case 1:
                        Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to TINYINT 1");
                        // A one-byte signed integer is declared TINYINT(1) but tagged
                        // SQL3TYPE_BOOL in the extended type.
                        sqlTypeName.value = String.format("%1$s(%2$s)", "TINYINT", 1);
                        sqlType.value = SqlType.SQL3TYPE_UI1;
                        sqlTypeEx.value = "SQL3TYPE_BOOL";
                        affinityType.value = AffinityType.TYPE_AFFINITY_INTEGER;
                        break;

                    case 2:
                        // A two- or four-byte integer whose hint mentions BIT is declared as
                        // BOOLEAN instead of SMALLINT or INT.
                        if (hintUpper.contains("BIT")) {
                            sqlTypeName.value = "BOOLEAN";
                            sqlType.value = SqlType.SQL3TYPE_BOOL;
                            sqlTypeEx.value = "SQL3TYPE_BOOL";
                            affinityType.value = AffinityType.TYPE_AFFINITY_INTEGER;
                        } else {
                            Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to SMALL 2");
                            sqlTypeName.value = "SMALLINT";
                            sqlType.value = SqlType.SQL3TYPE_I2;
                            sqlTypeEx.value = "SQL3TYPE_I2";
                            affinityType.value = AffinityType.TYPE_AFFINITY_INTEGER;
                        }
                        break;

                    case 4:
                        if (hintUpper.contains("BIT")) {
                            sqlTypeName.value = "BOOLEAN";
                            sqlType.value = SqlType.SQL3TYPE_BOOL;
                            sqlTypeEx.value = "SQL3TYPE_BOOL";
                            affinityType.value = AffinityType.TYPE_AFFINITY_INTEGER;
                        } else {
                            Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to INT 4");
                            sqlTypeName.value = "INT";
                            sqlType.value = SqlType.SQL3TYPE_I4;
                            sqlTypeEx.value = "SQL3TYPE_I4";
                            affinityType.value = AffinityType.TYPE_AFFINITY_INTEGER;
                        }
                        break;
                }
                break;

            case NUMERIC_FLOAT:
                affinityType.value = AffinityType.TYPE_AFFINITY_REAL;
                if (hintUpper.contains("REAL")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to REAL");
                    sqlTypeName.value = "REAL";
                    sqlType.value = SqlType.SQL3TYPE_R4;
                    sqlTypeEx.value = "SQL3TYPE_R4";

                } else if (hintUpper.contains("DOUBLE") || hintUpper.contains("DOUBLE PRECISION") || hintUpper.contains("FLOAT")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to %1$s", hintUpper);
                    sqlTypeName.value = hintUpper;
                    sqlType.value = SqlType.SQL3TYPE_R8;
                    sqlTypeEx.value = "SQL3TYPE_R8";

                } else if (hintUpper.contains("DECIMAL")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to %1$s", hintUpper);
                    sqlTypeName.value = hintUpper;
                    sqlType.value = SqlType.SQL3TYPE_R8;
                    sqlTypeEx.value = "SQL3TYPE_R8";

                } else {
                    // Without a hint, length 4 maps to REAL; 8 and every other length map to FLOAT
                    // and force the reported length to 8.
                    switch (len) {
                        case 4:
                            Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to REAL 4");
                            sqlTypeName.value = "REAL";
                            sqlType.value = SqlType.SQL3TYPE_R4;
                            sqlTypeEx.value = "SQL3TYPE_R4";
                            break;

                        case 8:
                        default:
                            Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to FLOAT");
                            sqlTypeName.value = "FLOAT";
                            sqlType.value = SqlType.SQL3TYPE_R8;
                            sqlTypeEx.value = "SQL3TYPE_R8";
                            typeLength.value = 8;
                            break;
                    }
                }
                break;

            case BOOLEAN_INTEGER:
                affinityType.value = AffinityType.TYPE_AFFINITY_INTEGER;
                // Length 1 becomes BOOLEAN; 2 and every other length become SMALLINT.
                switch (len) {
                    case 1:
                        Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_BOOLEAN_INTEGER to BIT");

                        sqlTypeName.value = "BOOLEAN";
                        sqlType.value = SqlType.SQL3TYPE_BOOL;
                        sqlTypeEx.value = "SQL3TYPE_BOOL";
                        break;

                    case 2:
                    default:
                        Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_BOOLEAN_INTEGER len 2 to SMALLINT");

                        sqlTypeName.value = "SMALLINT";
                        sqlType.value = SqlType.SQL3TYPE_I2;
                        sqlTypeEx.value = "SQL3TYPE_I2";
                        break;
                }
                break;

            case NUMERIC_STRING:
                affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;
                if (f.getConstraint() == ValueKind.NORMAL) {
                    // sqlTypeEx was set to "" at the top of the method, so this test cannot match
                    // here and NUMERIC is always declared.
                    if (sqlTypeEx.value.contains("DECIMAL")) {
                        // Precision is position plus order and scale is order; position 5 and
                        // order 2 give DECIMAL(7,2).
                        sqlTypeName.value = String.format("%1$s(%2$s,%3$s)", "DECIMAL", f.getPosition() + f.getOrder(), f.getOrder());
                        sqlType.value = SqlType.SQL3TYPE_DECIMAL;
                        sqlTypeEx.value = "SQL3TYPE_DECIMAL";
                    } else {
                        sqlTypeName.value = String.format("%1$s(%2$s,%3$s)", "NUMERIC", f.getPosition() + f.getOrder(), f.getOrder());
                        sqlType.value = SqlType.SQL3TYPE_NUMERIC;
                        sqlTypeEx.value = "SQL3TYPE_NUMERIC";
                    }
                } else {
                    // The raw hint is used here, not hintUpper, so this test is case-sensitive.
                    if (f.getHint().contains("BINARY")) {
                        Logger.getInstance().logDev("Sql3GetType(): mapping UNSUPPORTED TYPE to BINARY %1$s", len);
                        sqlTypeName.value = String.format("%1$s(%2$s)", "BINARY", len);
                        sqlType.value = SqlType.SQL3TYPE_BYTES;
                        sqlTypeEx.value = "SQL3TYPE_BINARY";
                        affinityType.value = AffinityType.TYPE_AFFINITY_NONE;
                    } else {
                        Logger.getInstance().logDev("Sql3GetType(): mapping UNSUPPORTED TYPE to CAHR %1$s", len);
                        sqlTypeName.value = String.format("%1$s(%2$s)", "CHARACTER", len);
                        sqlType.value = SqlType.SQL3TYPE_STR;
                        sqlTypeEx.value = "SQL3TYPE_CHAR";
                    }
                }
                break;

            case DATE_STRING:

                // Tests run in order: CHAR, then binary or TIMESTAMP, then DATETIME or a positive
                // offset, then DATE or a zero offset.
                if (hintUpper.contains("CHAR")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to CHAR(%d)", len);
                    sqlTypeName.value = String.format("%1$s(%2$s)", "CHARACTER", len);
                    sqlType.value = SqlType.SQL3TYPE_STR;
                    convertType.value = ConvertType.DATE_TO_SQLCHAR;
                    sqlTypeEx.value = "SQL3TYPE_CHAR";
                    affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;
                    typeLength.value = len;

                } else if (hintUpper.contains("BINARY") || hintUpper.contains("VARBINARY") || hintUpper.contains("TIMESTAMP")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to BINARY(8)");
                    sqlTypeName.value = String.format("%1$s(8)", "BINARY");
                    sqlType.value = SqlType.SQL3TYPE_BYTES;
                    sqlTypeEx.value = "SQL3TYPE_BINARY";

                } else if (hintUpper.contains("DATETIME") || f.getOffset() > 0) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATETIME");
                    sqlTypeName.value = "DATETIME";
                    sqlType.value = SqlType.SQL3TYPE_DBTIMESTAMP;
                    typeLength.value = 19;
                    sqlTypeEx.value = "SQL3TYPE_DBTIMESTAMP";
                    convertType.value = ConvertType.DATE_TO_DATE;
                    affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;

                } else if (hintUpper.contains("DATE") || f.getOffset() == 0) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATE");
                    sqlTypeName.value = "DATE";
                    sqlType.value = SqlType.SQL3TYPE_DBDATE;
                    sqlTypeEx.value = "SQL3TYPE_DBDATE";
                    typeLength.value = 10;
                    convertType.value = ConvertType.DATE_TO_DATE;
                    affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;

                } else {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATETIME");
                    sqlTypeName.value = "DATETIME";
                    sqlType.value = SqlType.SQL3TYPE_DBTIMESTAMP;
                    typeLength.value = 19;
                    convertType.value = ConvertType.DATE_TO_DATE;
                    affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;
                }
                break;

            case TIME_STRING:

                if (hintUpper.contains("BINARY") || hintUpper.contains("VARBINARY")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_TIME_STRING to BINARY(%1$s)", len);
                    sqlTypeName.value = String.format("%1$s(%2$s)", "BINARY", len);
                    sqlType.value = SqlType.SQL3TYPE_BYTES;
                    sqlTypeEx.value = "SQL3TYPE_BINARY";

                } else if ((hintUpper.contains("MGTIME") || hintUpper.contains("DATETIME")) && f.getOffset() == 0) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_TIME_STRING to DATETIME", len);
                    sqlTypeName.value = "DATETIME";
                    typeLength.value = 16;
                    convertType.value = ConvertType.DATE_TO_DATE;

                } else if (hintUpper.contains("TIME")) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_TIME_STRING to TIME");
                    sqlTypeName.value = "TIME";
                    sqlType.value = SqlType.SQL3TYPE_DBTIME;
                    convertType.value = ConvertType.DATE_TO_DATE;
                    sqlTypeEx.value = "SQL3TYPE_CHAR";
                    affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;
                    typeLength.value = 16;

                } else {
                    Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_TIME_STRING to CHAR(%1$s)", len);
                    sqlTypeName.value = String.format("%1$s(%2$s)", "CHARACTER", len);
                    sqlType.value = SqlType.SQL3TYPE_STR;
                    sqlTypeEx.value = "SQL3TYPE_CHAR";
                    affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;
                }
                break;

            case DATE_INTEGER:
            case TIME_INTEGER:
                Logger.getInstance().logDev("Sql3GetType(): mapping one of magic integers to INT 4");
                affinityType.value = AffinityType.TYPE_AFFINITY_INTEGER;
                sqlTypeName.value = "INT";
                sqlType.value = SqlType.SQL3TYPE_I4;
                sqlTypeEx.value = "SQL3TYPE_I4";
                break;

            case BLOB:
            case ANSI_BLOB:
            case UNICODE_BLOB:
                Logger.getInstance().logDev("Sql3GetType(): mapping blob to INT 4");
                // A plain string comparison, so the hint must be exactly "CLOB" or "TEXT". ANSI
                // blobs always become CLOB and Unicode blobs TEXT; other blobs become BLOB unless
                // the hint says otherwise.
                if (hint.equals("CLOB") || f.getType() == FieldType2.ANSI_BLOB) {
                    sqlTypeName.value = "CLOB";
                    sqlType.value = SqlType.SQL3TYPE_STR;
                    affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;

                } else if (hint.equals("TEXT") || f.getType() == FieldType2.UNICODE_BLOB) {
                    sqlTypeName.value = "TEXT";
                    sqlType.value = SqlType.SQL3TYPE_WSTR;
                    affinityType.value = AffinityType.TYPE_AFFINITY_TEXT;

                } else {
                    sqlTypeName.value = "BLOB";
                    sqlType.value = SqlType.SQL3TYPE_BYTES;
                    affinityType.value = AffinityType.TYPE_AFFINITY_NONE;
                }
                // Every blob kind reports a fixed length of 65534, whatever its display length.
                typeLength.value = 65534;
                break;

            default:
                affinityType.value = AffinityType.TYPE_AFFINITY_NONE;
                // Unknown storage types become BINARY(len) up to and including 8000 bytes and a
                // long variable binary beyond that.
                if (len <= 8000) {
                    Logger.getInstance().logDev("Sql3GetType(): mapping UNSUPPORTED TYPE to BINARY %1$s", len);
                    sqlTypeName.value = String.format("%1$s(%2$s)", "BINARY", len);
                    sqlType.value = SqlType.SQL3TYPE_BYTES;
                    affinityType.value = AffinityType.TYPE_AFFINITY_NONE;
                    sqlTypeEx.value = "SQL3TYPE_BYTES";
                } else {
                    Logger.getInstance().logDev("Sql3GetType(): mapping UNSUPPORTED TYPE to IMAGE");
                    sqlTypeName.value = "TEXT";
                    sqlType.value = SqlType.SQL3TYPE_BYTES;
                    sqlTypeEx.value = "SQL3TYPE_LONGVARBINARY";
                }
                break;
        }

        Logger.getInstance().logDev("Sql3GetType(): <<<<<");
    }



    /**
     * Encodes a boxed value as bytes: booleans as one byte 0 or 1, numbers and chars little-endian
     * at their Java width, strings in the platform default charset. Any other type returns null,
     * and a null parameter throws.
     */
    public final byte[] toBytes(Object param) {
        byte[] buff = null;
        if (param.getClass() == Boolean.class) {
            buff = new byte[]{0};
            buff[0] = (byte) (((Boolean) param) ? 0x01 : 0x00);

        } else if (param.getClass() == Character.class) {
            ByteBuffer b = ByteBuffer.allocate(2);
            // Little-endian order is used for every fixed-width value; Integer 1 becomes 01 00 00
            // 00.
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putChar((Character) param);
            buff = b.array();

        } else if (param.getClass() == String.class) {
            String sparam = (String) param;
            buff = sparam.getBytes();

        } else if (param.getClass() == Double.class) {
            ByteBuffer b = ByteBuffer.allocate(8);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putDouble((Double) param);
            buff = b.array();

        } else if (param.getClass() == Float.class) {
            ByteBuffer b = ByteBuffer.allocate(4);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putFloat((Float) param);
            buff = b.array();

        } else if (param.getClass() == Integer.class) {
            ByteBuffer b = ByteBuffer.allocate(4);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putInt((Integer) param);
            buff = b.array();

        } else if (param.getClass() == Long.class) {
            ByteBuffer b = ByteBuffer.allocate(8);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putLong((Long) param);
            buff = b.array();

        } else if (param.getClass() == Short.class) {
            ByteBuffer b = ByteBuffer.allocate(2);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putShort((Short) param);
            buff = b.array();
        }
        return buff;
    }


    /**
     * Copies all of value into buff starting at rowOfs and returns the number of bytes written;
     * buff must have room for rowOfs plus value.length bytes or the copy throws.
     */
    public final int copyInto(byte[] value, byte[] buff, int rowOfs) {
        for (int i = 0; i < value.length; i++)
            buff[i + rowOfs] = value[i];
        return value.length;
    }


    /**
     * Returns a new array of len bytes taken from value starting at first; the range must lie
     * inside value.
     */
    public final byte[] copyRange(byte[] value, int first, int len) {
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = value[first + i];
        return result;
    }


    /**
     * Decodes bytes written by toBytes back to a value for the given field type; unlisted field
     * types give null.
     */
    public final Object fromBytes(byte[] value, FieldType type) {
        Object result = null;

        switch (type) {
            case ALPHA:
                int i = 0;
                while (i < value.length && value[i] != 0x00)
                    i++;
                // The text ends at the terminator found above; it is decoded in the platform
                // default charset.
                result = new String(value, 0, i);
                break;

            case UNICODE:
                i = 0;
                while (i < value.length && value[i] != 0x00)
                    i++;
                result = new String(value, 0, i);
                break;

            case BOOLEAN:
                // Any positive first byte is true; an empty array throws.
                result = (value[0] > 0);
                break;

            case NUMERIC:
                int i4 = 0;
                long i8 = 0;
                short i2 = 0;
                // Reads little-endian, matching toBytes: 2 bytes give a Short, 4 an Integer, and
                // more than 4 a Long from the first 8 bytes. Lengths 1 and 3 give null, and
                // lengths 5 to 7 throw because getLong needs 8 bytes.
                ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
                if (value.length == 2) {
                    i2 = b.getShort();
                    result = i2;

                } else if (value.length == 4) {
                    i4 = b.getInt();
                    result = i4;

                } else if (value.length > 4) {
                    i8 = b.getLong();
                    result = i8;
                }
                break;
        }
        return result;
    }


    @Override
    public ErrorCode bind(Table oldTable, Table newTable, Annotation annotation) {

        /* Local variable declarations */
        int retc;
        ErrorCode result = ErrorCode.ANY;

        SqlColumn column = new SqlColumn();
        String oldTableName = oldTable.getName();
        String newTableName = newTable.getName();

        Logger.getInstance().logSupport(true, "FilRename(): >>>>> database = %s, file : %s", annotation.getCaption(), oldTableName);
        /* Open database */
        retc = connect(annotation);
        // connect() status codes are mapped here. Any other status, including a failed connect,
        // falls through to the rename.
        if (retc == 9998) {
            /* No database name given */
            Logger.getInstance().logSupport(true, "FilRename(): <<<<< no database name given\n");
            result = ErrorCode.BAD_OPEN;
            return result;
        } else if (retc == 27) {
            /* Wrong password */
            Logger.getInstance().logSupport(true, "FilExist(): \n");
            result = ErrorCode.GET_USER_PASSWORD;
            return result;
        }

        // The handle is looked up by alias after connect(). It is the handle used to run the copy
        // statement.
        DbHandle handle = databasesByName.get(annotation.getAlias());
        column.sqlName = annotation.getAlias();
        column.valueA = newTable;

        /* Prepare the physical table names */
        Holder<String> src = new Holder<String>("");
        Holder<String> dst = new Holder<String>("");
        formatPlainValue(src, 0, oldTable, annotation, oldTableName);
        formatPlainValue(dst, 0, newTable, annotation, newTableName);

        String srcName = src.value;
        String dstName = dst.value;

        column.label = newTableName;
        column.sqlType = dstName;
        column.desc = LockMode.WRITE;

        /** rename table of SQL databases */
        /* If no different names --> only reindexing is necessary */
        if (srcName.equals(dstName)) {
            // dropIndexes reads the old table, label and name from the column. These fields are
            // switched to the old values for the drop and restored before addIndexes uses them.
            column.valueA = oldTable;
            column.label = oldTableName;
            column.sqlType = oldTableName;
            dropIndexes(column);
            column.valueA = newTable;
            column.label = newTableName;
            column.sqlType = dstName;
            retc = addIndexes(column, ReindexMode.CREATE_MODE, false);
            // A status of 101 is accepted as success, the same as 0, here and in the later steps.
            if (retc != 0 && retc != 101) {
                result = ErrorCode.CANNOT_RENAME;
            }
        }
        /* 1. drop existing new table 2. create new table 3. copy data 4. drop old table 5. create new indexes 6. validate */
        else {
            /* 1. Drop existing new table if it exists */
            retc = dropObject(databasesByName.get(column.sqlName), newTableName);
            if (retc != 0 && retc != 101) {
                result = ErrorCode.CANNOT_RENAME;
            }
            else {
                /* 2.create new table */
                retc = createTable(column, null, annotation);
            }
            // If the drop failed, retc is still non-zero, so createTable is skipped and the
            // failure carries through.
            if (retc != 0) {
                result = ErrorCode.CANNOT_RENAME;
            }
            else {
                /* 3.copy data */
                buildRenameStatement(newTable, oldTableName, newTableName);
            }
            if (retc == 0) {
                retc = executor.executeSql(sql, handle);
                if (retc != 0 && retc != 101) {
                    result = ErrorCode.CANNOT_RENAME;
                }

                /* 4.Drop old table */
                if (retc == 0 || retc == 101) {
                    // The old table is dropped only after the copy returned 0 or 101, so a failed
                    // copy leaves the source data in place.
                    retc = dropObject(databasesByName.get(column.sqlName), srcName);
                }

                /* 5.create indexes */
                if (retc == 0) {
                    retc = addIndexes(column, ReindexMode.CREATE_MODE, false);
                    if (retc != 0 && retc != 101) {
                        result = ErrorCode.CANNOT_RENAME;
                    }
                }

                /* 6.validate */
                if (retc == 0) {
                    retc = validateFile(column, null, annotation);
                    if (retc != 0 && retc != 101) {
                        result = ErrorCode.CANNOT_RENAME;
                    }
                }
            }
            else {
                result = ErrorCode.CANNOT_RENAME;
            }
        }

        // On success, result keeps its initial value ANY. Only failures replace it.
        Logger.getInstance().logSupport(true, "sql3_fil_rename(): <<<<< retcode = %1$s\n", result);

        return result;
    }


    public void buildRenameStatement(final Table pDefn, final String oldTableName, final String newTableName) {
        Logger.getInstance().logDev("StmtBuildRename(): >>>>>");

        boolean bFirst = true;
        String fieldList = "";
        sql = "";

        for (int i = 0; i < pDefn.fields.size(); i++) {
            DbField field = pDefn.fields.get(i);

            // Fields are left out when they are TIME_STRING with a non-zero offset, or when their
            // text value contains "INTEGER PRIMARY KEY" or "TIMESTAMP". The same list is used on
            // both sides of the INSERT ... SELECT, so columns pair up by name and order.
            if ((field.getType() != FieldType2.TIME_STRING ||
                    field.getOffset() == 0L) &&
                    !containsInTextValue(field, "INTEGER PRIMARY KEY") &&
                    !containsInTextValue(field, "TIMESTAMP")) {
                String fieldName = field.getTitle();
                // Only fields after the first get a leading comma. For fields a and b, the
                // statement is "INSERT INTO new (a,b) SELECT a,b FROM old". With no eligible
                // fields, the statement gets empty parentheses.
                if (!bFirst){
                    fieldList += String.format(",%1$s", fieldName);
                }
                else {
                    fieldList += String.format("%1$s", fieldName);
                }
                bFirst = false;
            }
        }
        sql += String.format("INSERT INTO %1$s ", newTableName);
        sql += String.format("(%1$s) SELECT %2$s ", fieldList, fieldList);
        sql += String.format("FROM %1$s", oldTableName);

        Logger.getInstance().logDev("StmtBuildRename(): <<<<<\n\tSQL: %1$s", sql);
    }


    public String buildKeyName(final String keyName, final Index key) {
        // Magic keys get a generated name: "KEY", then the key type zero-padded to three digits,
        // then keyName. For example, type 7 with keyName "X" gives "KEY007X". Other keys keep
        // their own name.
        String keyNameEnd = key.hasFlag(Index.IndexFlag.MAGIC_KEY_MASK) ?
                "KEY" + TextUtils.padLeft(String.valueOf(key.getType()), 3, '0') + keyName :
                key.getName();
        return keyNameEnd;
    }


    private Object convertValue(Object valToConvert, FieldType entityFieldType, DbField field) {
        switch (entityFieldType) {
            case BLOB:
                valToConvert = new TypedValue2(valToConvert, field.getCodec());
                break;
            case BOOLEAN:
                // Only the integer 1 becomes 1. Every other integer becomes 0. Values that are
                // neither Integer nor Boolean pass through unchanged.
                if (valToConvert instanceof Integer) {
                    int val = (int) valToConvert;
                    short valToSet = (short) (val == 1 ? 1 : 0);
                    valToConvert = valToSet;
                } else if (valToConvert instanceof Boolean) {
                    Boolean val = (Boolean) valToConvert;
                    short valToSet = (short) (val ? 1 : 0);
                    valToConvert = valToSet;
                }
                break;
            case DATE:
                // A hyphenated date string such as "yyyy-mm-dd" loses its hyphens, giving
                // "yyyymmdd". A Date object is formatted with a two-digit year (yyMMdd), so the
                // two paths give different widths.
                if (valToConvert instanceof String) {
                    String val = (String) valToConvert;
                    valToConvert = val.replace("-", "");
                } else if (valToConvert instanceof Date){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                    valToConvert = sdf.format(valToConvert);
                }
                break;
            default:
                break;
        }
        return valToConvert;
    }


    private FieldType2 resolveFieldType(final FieldType entityFieldType, Object value,
                                           final Holder<DbField> field) {
        // Entity types that are not listed keep the field's current storage type.
        FieldType2 type = field.value.getType();
        switch (entityFieldType) {
            case NUMERIC:
                if (value instanceof Integer) {
                    type = FieldType2.NUMERIC_SIGNED;
                    // Integer values are stored as a 4-byte signed number. The field length is
                    // changed on the caller's holder.
                    field.value.setLength(4);

                } else if (value instanceof Double) {
                    type = FieldType2.NUMERIC_FLOAT;
                } else {
                    // A NUMERIC value that is neither Integer nor Double is stored as a string.
                    type = FieldType2.NUMERIC_STRING;
                }
                break;
            case DATE:
                type = value instanceof String ? FieldType2.DATE_STRING : FieldType2.DATE_INTEGER;
                break;
            case TIME:
                type = value instanceof String ? FieldType2.TIME_STRING : FieldType2.TIME_INTEGER;
                break;
            case ALPHA:
                type = FieldType2.ALPHA_ZSTRING;
                break;
            case UNICODE:
                type = FieldType2.UNICODE_ZSTRING;
                // The byte length is twice the display length, for example 10 characters gives 20.
                field.value.setLength(field.value.getDisplayLength() * 2);
                break;
            case BOOLEAN:
                type = FieldType2.BOOLEAN_INTEGER;
                break;
            default:
                break;
        }
        return type;
    }


    public final int validateFile(SqlColumn column, List<Table> tables, Annotation annotation) {
        // This always reports success, so the rename's validation step can never fail.
        return 0;
    }


    public final void applyField(QueryContext queryContext, String fullName, DbField dbField, int index) {
    }


    public final void logStep(String message, int messageCode) {
    }


    public final void setHeader(String sqlName, String succCode, int index) {
    }


    public final void closeHandle(QueryContext queryContext) {
    }
}
