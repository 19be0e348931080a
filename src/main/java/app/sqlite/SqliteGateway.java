package app.sqlite;

import app.common.AccessMode;
import app.common.KeyType;
import app.common.Logger;
import app.common.LockMode;
import app.common.ObjectType;
import app.common.RecoveryMode;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.QueryContext;
import app.db.schema.Annotation;
import app.db.schema.Index;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SQLite gateway implementation of {@link DatabaseApi}.
 */
public class SqliteGateway implements DatabaseApi {
    public String sql;
    public String aliasPrefix;
    public long lastModified;
    public long lastInsertRowId;
    public String errorMessage;
    public int lastErrorCode;
    public long resultCode;
    public int defaultFieldIndex = 0;
    public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
    public HashMap<String, DbHandle> databasesByName = new HashMap<>();
    public ArrayList<CursorBinding> cursorSlots = new ArrayList<>();
    public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
    public ArrayList<CursorHandle> statements = new ArrayList<>();
    public SqliteLib executor = new SqliteLib(this);

    public boolean autoCommit = true;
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
    public final ErrorCode updateRow(QueryContext queryContext) {
        ErrorCode returnCode = ErrorCode.fromCode(0);
        Logger.getInstance().logSupport(true, "CrsrRelease(): >>>>> ");

        Holder<CursorState> cursorState = new Holder<>(null);
        cursorState.value = cursorStates.get(queryContext);
        Holder<SqlColumn> fi = new Holder<>(null);
        fi.value = tableInfos.get(queryContext.getRecord().table);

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

        Logger.getInstance().logDev("CrsrRelease(): keyDbName - %1$s", (queryContext.getRecord().keyDatabase == null) ? "No key" : queryContext.getRecord().keyDatabase.getLogicalName());

        // The strings are reset to empty rather than null so that any holder still referencing
        // this state can call string methods on them safely.
        cursorState.value.keyBuffer = null;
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
        cursorState.value.sizes = null;
        // Removing the entry last means the cursor cannot be released twice through the map; a
        // second call finds no state and fails on the first dereference.
        cursorStates.remove(queryContext);
        Logger.getInstance().logSupport(true, "CrsrRelease(): <<<<< retcode = %1$s\n", returnCode);
        return returnCode;
    }

    @Override
    public final ErrorCode fetchPrevious(QueryContext queryContext) {
        ErrorCode returnCode;
        int rc = 0;
        int stmtID = 0;
        boolean sqldaHasChanged = false;
        boolean update = false;
        Holder<CursorState> cursorState = new Holder<>(null);
        cursorState.value = this.cursorStates.get(queryContext);
        Holder<SqlColumn> fi = new Holder<>(null);
        fi.value = this.tableInfos.get(queryContext.getRecord().table);
        Index cd1 = cursorState.value.segment;

        returnCode = ErrorCode.fromCode(0);
        Logger.getInstance().logSupport(true, "CrsrUpdate(): >>>>>");

        // A record with no values has nothing to update, so the call returns at once without
        // touching the statement or the transaction.
        if (queryContext.getRecord().getValues().size() == 0) {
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
            if (cursorState.value.sizes == null)
                this.makeSegmentArray(queryContext);

            for (int segment = 0; segment < cd1.segments.size(); segment++) {
                // A segment index at or past the value count cannot be checked, so it counts as
                // unchanged; the loop stops at the first changed key value, leaving update true.
                if (cursorState.value.sizes.get(segment) < queryContext.getRecord().getValues().size()) {
                    if (queryContext.getRecord().getChangedFlags().get(cursorState.value.sizes.get(segment))) {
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
        int[] valuesA = new int[queryContext.getRecord().getValues().size()];
        /* adjust for assume all values will be changed */
        for (int x = 0; x < queryContext.getRecord().getValues().size(); x++)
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
                this.buildSql(pStmt.tableRef, queryContext.getRecord().table, cursorState.value.keyF, pStmt, false);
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
            this.buildDbpos(queryContext.getRecord().getDbPos(), queryContext, 0, false);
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
    public final ErrorCode dropIndex(Table table, Annotation dbf, String indexName) {
        ErrorCode returnCode = ErrorCode.ANY;

        Logger.getInstance().logSupport(true, "FilExist(): >>>>> database = %1$s, file : %2$s", dbf.getLogicalName(), indexName);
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
        if (!this.isWithinLimit(indexName)) {
            this.errorMessage = "SQLite: Table name too long";
            Logger.getInstance().logDev("FilExist(): <<<<< Table name : %1$s\n too long", indexName);
            return ErrorCode.BAD_OPEN;
        }
        // Database names longer than 260 characters are rejected before the existence check; the
        // stored message keeps the %d placeholder unformatted.
        if (dbf.getDatabaseName().length() > 260) {
            this.errorMessage = "SQLite: database name is too long, maximum is %d characters";
            Logger.getInstance().logSupport(true, "FilExist(): <<<<< SQLite: database name is too long, maximum is %d characters\n", 260);
            return ErrorCode.BAD_OPEN;
        }
        Holder<String> name = new Holder<>("");
        this.formatPlainValue(name, 0, table, dbf, indexName);
        String fileName = name.value;
        int engineCode = this.executor.fileExists(this.databasesByName.get(dbf.getDatabaseName()), fileName);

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
    public ErrorCode createIndexWithOptions(Table table, Annotation dbf, String txid, AccessMode accessMode, LockMode lockMode, RecoveryMode recoveryMode, List<Table> parameters) {
        ErrorCode returnCode = ErrorCode.ANY;

        ObjectType typab = ObjectType.Table;

        Logger.getInstance().logSupport(true, "FileOpen(): >>>>> database = %1$s, table = %2$s, share = %3$s", dbf.getLogicalName(), txid, lockMode);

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
            asignTable(table);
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
            fi.value.sqlName = dbf.getDatabaseName();
            fi.value.label = txid.toUpperCase();
            fi.value.meta = recoveryMode;
            fi.value.desc = lockMode;
            // position holds the requested array size; -1 means none was given, as the log below
            // reports.
            fi.value.position = table.getArraySize();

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
                this.lastErrorCode = 0;
                this.resultCode = 0L;
                returnCode = ErrorCode.fromCode(0);
            }
        }

        Logger.getInstance().logSupport(true, "FileOpen(): <<<<< returnCode = %1$s\n", returnCode);
        return returnCode;
    }
}
