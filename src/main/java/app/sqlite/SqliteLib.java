/*
 * Runs SQL against an SQLCipher database held in a DbHandle, and most methods report the outcome
 * as an int code: 0 for success and 101 when no row or object is found. Statement work follows one
 * of two paths. In the first, prepare compiles into CursorHandle.statement, then bindParams runs
 * before executing. In the second, prepareAndExecute or executeQuery opens a cursor on the first
 * row, and repeated fetch calls each copy one row into an Sqlda and advance; closeStatement or
 * resetStatement ends either path. Most entry points catch exceptions, turn them into codes with
 * toErrorCode, store them on the DbHandle, and call recordError, which copies the code and message
 * into the shared SqliteGateway.
 */
package app.sqlite;

import app.common.FieldType2;
import app.common.Logger;
import app.common.Logger.LogLevel;
import app.common.ObjectType;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class SqliteLib
{
	/**
	 * Holds the state this class reads and writes across calls: the statements list that fetch and
	 * readRow index by CursorBinding.cursorIndex, the autoCommit flag open uses to guard native
	 * library loading, the resultCode and errorMessage set by recordError, and the sql text built
	 * by dropObject and fileExists.
	 */
	private SqliteGateway	sqliteGateway;

	public SqliteLib(SqliteGateway sqliteGateway)
	{
		this.sqliteGateway = sqliteGateway;
	}

	/**
	 * Returns 101 without touching the Sqlda when the cursor has no rows or has already stepped
	 * past the last one. Otherwise readRow copies the current row and moves the cursor forward, so
	 * each call consumes one row. It expects the slot's cursor to be open, as prepareAndExecute
	 * and executeQuery leave it.
	 */
	public int fetch(CursorBinding curBind, Sqlda sqlda)
	{
		CursorHandle curHandle = this.sqliteGateway.statements.get(curBind.cursorIndex);

		Logger.getInstance().logDev("LibFetch(): >>>>> ");

		if (curHandle.cursor.getCount() == 0 || curHandle.cursor.isAfterLast()) return 101;

		int retCode = readRow(sqlda, curBind);

		if (Logger.getInstance().getLevel().compareTo(LogLevel.SUPPORT) >= 0)
		{
			if (retCode == 0)
			{
				Logger.getInstance().logSupport(true, "\tFETCH %1$s", curBind.name);
				// Per-column values are logged only at SUPPORT level or above, and never at BASIC.
				if (Logger.getInstance().getLevel().compareTo(LogLevel.SUPPORT) >= 0 && Logger.getInstance().getLevel() != LogLevel.BASIC)
				{
					for (int i = 0; i < sqlda.count; i++)
						SqlLog.logResult(sqlda.sqlvars.get(i));
				}
			}
		}

		Logger.getInstance().logDev("LibFetch():  <<<<< retcode = %1$s", retCode);
		return retCode;

	}

	/**
	 * Opens or creates the database through DbOpenHelper at schema version 1 and stores the
	 * writable database on the handle. A failure is converted by toErrorCode, kept on the handle
	 * and passed to recordError. When the message says the file is not a database, the code
	 * becomes WrongUserPassword, which recordError reports with a fixed password message.
	 */
	public int open(DbHandle pbrDbHandle)
	{
		int ret = 0;
		// the native libraries are loaded only once
		if (this.sqliteGateway.autoCommit)
		{
			SQLiteDatabase.loadLibs(CoreApplication.getInstance().currentActivity);
			this.sqliteGateway.autoCommit = false;
		}

		SQLiteOpenHelper helper = new DbOpenHelper(CoreApplication.getInstance().currentActivity, pbrDbHandle.name, null, 1);
		try
		{
			pbrDbHandle.database = helper.getWritableDatabase(pbrDbHandle.path);
		}
		catch (Exception e)
		{
			ret = this.toErrorCode(e);
			pbrDbHandle.errorCode = ret;
			pbrDbHandle.error = e;
		}

		if (ret != 0)
			this.recordError(pbrDbHandle);

		return ret;
	}

	/**
	 * Only SQLiteException is caught. On that path the exception is stored and its code returned,
	 * but errorCode is left as it was, the database reference is not cleared, and recordError is
	 * not called.
	 */
	public int close(DbHandle pbrDbHandle)
	{
		int retCode = 0;
		try
		{
			pbrDbHandle.database.close();
			pbrDbHandle.database = null;
		}
		catch (SQLiteException e)
		{
			retCode = this.toErrorCode(e);
			pbrDbHandle.error = e;
		}
		return retCode;
	}

	/**
	 * Publishes the handle's last error to the gateway. resultCode always takes errorCode, while
	 * errorMessage is replaced only by a non-empty message, so an exception without a message
	 * leaves the previous text in place. Callers set errorCode and error on the handle before
	 * calling this.
	 */
	public void recordError(DbHandle pbrDbHandle)
	{
		String errorMessage = "";

		this.sqliteGateway.resultCode = pbrDbHandle.errorCode;
		if (pbrDbHandle.errorCode == ResultCode.WrongUserPassword.getCode())
			errorMessage = "Database cannot be opened. Invalid password";
		else
			errorMessage = pbrDbHandle.error.getMessage();
		if (!TextUtils.isNullOrEmpty(errorMessage))
			this.sqliteGateway.errorMessage = errorMessage;
		Logger.getInstance().logDev("\t\t Message String: %1$s", this.sqliteGateway.errorMessage);

		return;
	}

	/**
	 * last_insert_rowid() gives the rowid of the most recent successful insert on this connection.
	 * queryScalar returns it as a Long, and the status written to retcode is not inspected here.
	 */
	public long lastInsertId(DbHandle pbrDbHandle)
	{
		String sql = "SELECT last_insert_rowid()";

		Holder<Integer> retcode = new Holder<Integer>(0);

		long res = ((Long)queryScalar(pbrDbHandle, sql, SqlType.SQL3TYPE_ROWID, retcode)).intValue();

		return res;
	}

	/**
	 * Binds the Sqlda into the statement compiled earlier by prepare and runs it without reading
	 * results. success becomes 1 only when execute returns without throwing. Binding and execution
	 * failures both end in recordError, and their code is returned.
	 */
	public int executeWithParams(Sqlda sqlda, CursorHandle statement, DbHandle pbrHandle, Holder<Integer> success, boolean insertStmt)
	{
		success.value = 0;

		Logger.getInstance().logDev("LibExecuteWithParams(): >>>>> ");

		if (Logger.getInstance().getLevel().compareTo(LogLevel.SUPPORT) >= 0)
			Logger.getInstance().logSupport(true, "STMT: %1$s", statement.tableRef);

		int retCode = this.bindParams(statement, sqlda, pbrHandle, insertStmt);
		if (retCode != 0)
		{
			if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) == 0)
				Logger.getInstance().logDev("LibExecuteWithParams(): LibBindParam() FAILED");
			this.recordError(pbrHandle);

			return retCode;
		}
		else
		{
			try
			{
				statement.statement.execute();

				success.value = 1;
			}
			catch (Exception e)
			{
				retCode = toErrorCode(e);
				pbrHandle.errorCode = retCode;
				pbrHandle.error = e;
			}

			// Marks the handle with isOpenK, so a later resetStatement will release its statement.
			if (retCode == 0)
			{
				statement.isOpenK = true;
				statement.isClosed = true;
			}

			else
				recordError(pbrHandle);


			if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) == 0)
				Logger.getInstance().logDev("LibExecuteWithParams(): <<<<<  retcode = %1$s", retCode);

			return retCode;
		}
	}

	/**
	 * Opens a read cursor for the SQL text in tableRef and positions it on the first row, ready
	 * for fetch. When input values exist they go through bindParams first, which uses
	 * curHandle.statement compiled by prepare. A binding failure skips the query.
	 */
	public int prepareAndExecute(DbHandle pbrDbHandle, CursorHandle curHandle, CursorBinding curBind)
	{

		boolean bindVariables = false;

		// Parameters are bound only when there is a non-empty Sqlda. The rawQuery below receives
		// the same values as its arguments.
		if ((curBind != null) && (curBind.input != null) && (curBind.input.size != 0)) bindVariables = true;

		Logger.getInstance().logDev("LibPrepareAndExecute(): >>>>> stmt name = %1$s", curHandle.sql);

		Logger.getInstance().logSupport(true, " \n\tSTMT: = %1$s", curHandle.tableRef);

		int retCode = 0;
		try
		{
			if (bindVariables)
				retCode = this.bindParams(curHandle, curBind.input, pbrDbHandle, false);

			if (retCode == 0)
			{
				curHandle.cursor = pbrDbHandle.database.rawQuery(curHandle.tableRef, bindVariables ? this.paramValues(curBind.input, curHandle) : null);
				curHandle.cursor.moveToFirst();
			}
		}
		catch (Exception e)
		{
			retCode = this.toErrorCode(e);
			pbrDbHandle.errorCode = retCode;
			pbrDbHandle.error = e;
		}

		// isOpenK lets resetStatement release the handle, and isClosed tells closeStatement there
		// is a cursor to close.
		if (retCode == 0)
		{
			curHandle.isOpenK = true;
			curHandle.isClosed = true;
		}

		else
			this.recordError(pbrDbHandle);
		Logger.getInstance().logDev("LibPrepareAndExecute(): <<<<< retcode = %d", retCode);

		return retCode;
	}

	/**
	 * Copies the current cursor row into the Sqlda variables and then steps the cursor to the next
	 * row. The conversion is chosen by isUnsigned and sqlVarType. A NULL column sets nullInd to 1,
	 * fills a type default and marks the linked indicator variable. An exception on one column
	 * records its code and the loop goes on, so the returned code is that of the last failing
	 * column.
	 */
	private int readRow(Sqlda sqlda, CursorBinding curBind)
	{
		CursorHandle curHndl = this.sqliteGateway.statements.get(curBind.cursorIndex);

		int column_count = curHndl.cursor.getColumnCount();
		int ret_code = ResultCode.Ok.getCode();
		String timeStr = "";
		boolean isNull = false;
		int counter;
		int position = 0;
		int i = 0;
		// The loop ends when every cursor column is used, not when the variables run out. A
		// continue skips the col++ at the bottom, so a virtual field consumes a variable but no
		// column.
		int col = 0;

		// counter walks the variables, col only the cursor columns (virtual fields have no column)
		for (counter = 0; col < column_count; counter++)
		{
			try
			{
				// virtual field
				if (sqlda.sqlvars.get(counter).indicator == -2)
					continue;

				// unsigned blobs take their buffer length from the column itself
				if (sqlda.sqlvars.get(counter).isUnsigned && (sqlda.sqlvars.get(counter).sqlVarType == SqlType.SQL3TYPE_BYTES && !curHndl.cursor.isNull(col)))
					i = curHndl.cursor.getBlob(col).length;

				// i keeps its value from earlier iterations because only the unsigned blob case
				// resets it. For signed variables it is clipped to the declared length.
				if (!sqlda.sqlvars.get(counter).isUnsigned && i > sqlda.sqlvars.get(counter).length)
					i = sqlda.sqlvars.get(counter).length;

				if (sqlda.sqlvars.get(counter).isUnsigned)
				{
					switch (sqlda.sqlvars.get(counter).sqlVarType)
					{

					case SQL3TYPE_STR:
					case SQL3TYPE_WSTR:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							sqlda.sqlvars.get(counter).dataValue = curHndl.cursor.getString(col);
							sqlda.sqlvars.get(counter).nullInd = 0;
						}
						break;

					case SQL3TYPE_BYTES:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							// set the length for byte array for the length of the column
							byte[] values_bytes = new byte[i];
							sqlda.sqlvars.get(counter).dataValue = values_bytes;
							sqlda.sqlvars.get(counter).dataValue = curHndl.cursor.getBlob(col);
							sqlda.sqlvars.get(counter).nullInd = 0;

						}
						break;
					}
				}
				else
				{
					switch (sqlda.sqlvars.get(counter).sqlVarType)
					{
					case SQL3TYPE_STR:
						if ((sqlda.sqlvars.get(counter).varName.equals("SQL3TYPE_NUMERIC"))
								&& (sqlda.sqlvars.get(counter).length >= 20))
						{
							if (curHndl.cursor.isNull(col))
								isNull = true;
							else
							{
								// dataValue becomes a Double here rather than a String, so later
								// readers of this variable see a number.
								sqlda.sqlvars.get(counter).dataValue = curHndl.cursor.getDouble(col);
							}
						}

						else
						{
							if (curHndl.cursor.isNull(col))
								isNull = true;
							else
							{
								sqlda.sqlvars.get(counter).dataValue = curHndl.cursor.getString(col);
							}
						}
						break;
					case SQL3TYPE_WSTR:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							sqlda.sqlvars.get(counter).dataValue = curHndl.cursor.getString(col);
						}
						break;
					case SQL3TYPE_BYTES:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							// numeric string fields receive the blob as text
							if (sqlda.sqlvars.get(counter).rangeVar.getType() == FieldType2.NUMERIC_STRING)
							{
								// new String decodes the blob bytes with the platform default
								// charset.
								String str = new String(curHndl.cursor.getBlob(col));
								sqlda.sqlvars.get(counter).dataValue = str;
							}
							else
							{
								byte[] values_bytes = new byte[i];
								sqlda.sqlvars.get(counter).dataValue = values_bytes;
								sqlda.sqlvars.get(counter).dataValue = curHndl.cursor.getBlob(col);
							}
						}
						break;
					case SQL3TYPE_BOOL:
					case SQL3TYPE_UI1:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							// BOOL and UI1 both arrive as a short, matching the (short)0 used for
							// a NULL BOOL below.
							short values_short = curHndl.cursor.getShort(col);
							sqlda.sqlvars.get(counter).dataValue = values_short;
						}
						break;
					case SQL3TYPE_I2:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							short values_short = curHndl.cursor.getShort(col);
							sqlda.sqlvars.get(counter).dataValue = values_short;
						}
						break;
					case SQL3TYPE_I4:
					case SQL3TYPE_ROWID:
						// ROWID stays an int: the dbpos keeps it in 4 bytes and reads it back as int.
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							int values_int = curHndl.cursor.getInt(col);
							sqlda.sqlvars.get(counter).dataValue = values_int;
						}
						break;
					case SQL3TYPE_I8:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							// I8 is read with getLong to keep the full 64-bit value.
							long values_long = curHndl.cursor.getLong(col);
							sqlda.sqlvars.get(counter).dataValue = values_long;
						}
						break;
					case SQL3TYPE_R4:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							float values_float = curHndl.cursor.getFloat(col);
							sqlda.sqlvars.get(counter).dataValue = values_float;
						}
						break;
					case SQL3TYPE_R8:
						if (curHndl.cursor.isNull(col))
							isNull = true;
						else
						{
							double values_double = curHndl.cursor.getDouble(col);
							sqlda.sqlvars.get(counter).dataValue = values_double;
						}
						break;
					case SQL3TYPE_DBTIMESTAMP:
					case SQL3TYPE_DBDATE:
					case SQL3TYPE_DBTIME:
						if (curHndl.cursor.isNull(col))
						{
							isNull = true;
						}
						else
						{
							sqlda.sqlvars.get(counter).dataValue = curHndl.cursor.getString(col);
						}
						break;
					default:
						// Types without a case get the Integer 0, even when the column holds data.
						sqlda.sqlvars.get(counter).dataValue = 0;
						break;
					}
				}

				if (isNull)
				{

					// Here indicator is either -1 or an index into sqlvars naming the linked
					// variable; virtual fields (-2) never reach this point because they continued
					// earlier.
					sqlda.sqlvars.get(counter).nullInd = 1;

					if (sqlda.sqlvars.get(counter).indicator != -1)
						sqlda.sqlvars.get(sqlda.sqlvars.get(counter).indicator).nullInd = 1;

					// NULL defaults work as follows: text and date types get an empty string,
					// numeric and blob types the Integer 0, and BOOL a short 0. DBTIME and
					// unlisted types keep whatever dataValue they held before.
					switch (sqlda.sqlvars.get(counter).sqlVarType)
					{
					case SQL3TYPE_STR:
					case SQL3TYPE_DBDATE:
						sqlda.sqlvars.get(counter).dataValue = "";
						break;
					case SQL3TYPE_WSTR:
						sqlda.sqlvars.get(counter).dataValue = "";
						break;
					case SQL3TYPE_BYTES:
					case SQL3TYPE_I2:
					case SQL3TYPE_I4:
					case SQL3TYPE_I8:
					case SQL3TYPE_R4:
					case SQL3TYPE_R8:
					case SQL3TYPE_UI1:
						sqlda.sqlvars.get(counter).dataValue = 0;
						break;
					case SQL3TYPE_BOOL:
						sqlda.sqlvars.get(counter).dataValue = (short)0;
						break;
					case SQL3TYPE_DBTIMESTAMP:
						// A NULL timestamp becomes a run of spaces as long as the variable; for
						// example, length 19 gives 19 spaces.
						char[] time = new char[sqlda.sqlvars.get(counter).length];
						for (position = 0; position < sqlda.sqlvars.get(counter).length; position++)
							time[position] = ' ';
						sqlda.sqlvars.get(counter).dataValue = new String(time);
						break;
					}

					// col is advanced here because continue bypasses the col++ at the bottom of
					// the loop. isNull is reset so the next variable starts clean.
					col++;
					isNull = false;
					continue;
				}

				else
					sqlda.sqlvars.get(counter).nullInd = 0;

				// copy the time part (HHMMSS) of the value into the linked field
				if (sqlda.sqlvars.get(counter).indicator != -1)
				{
					Holder<String> holder = new Holder<String>(timeStr);
					this.assignValue(sqlda.sqlvars.get(counter).dataValue, holder, timeStr.length(), sqlda.sqlvars.get(counter).length, null);
					timeStr = holder.value;
					// assignValue returns the value as a String, or an empty string when the
					// variable length is 6 or 8. The substrings take characters 11-12, 14-15 and
					// 17-18, which are the hour, minute and second of a value laid out as
					// yyyy-MM-dd HH:mm:ss; a time of 07:05:09 yields 070509.
					String hhmmss = String.format("%1$s%2$s%3$s", timeStr.substring(11, 13), timeStr.substring(14, 16), timeStr.substring(17, 19));
					sqlda.sqlvars.get(sqlda.sqlvars.get(counter).indicator).dataValue = hhmmss;

					// A non-NULL variable has nullInd 0 at this point, so the linked variable's
					// nullInd receives its own length.
					if (sqlda.sqlvars.get(counter).nullInd == 1)
						sqlda.sqlvars.get(sqlda.sqlvars.get(counter).indicator).nullInd = 1;
					else
						sqlda.sqlvars.get(sqlda.sqlvars.get(counter).indicator).nullInd = sqlda.sqlvars.get(sqlda.sqlvars.get(counter).indicator).length;
				}
			}
			catch (Exception ex)
			{
				// The failing column is skipped, and col still advances below, so later columns
				// stay aligned with their variables.
				ret_code = toErrorCode(ex);
			}

			col++;
		}

		// Advancing here is what lets fetch return 101 through isAfterLast once the last row has
		// been read.
		curHndl.cursor.moveToNext();

		return ret_code;
	}

	/**
	 * Same flow as executeWithParams, but runs executeInsert, which returns the new rowid. success
	 * is 1 only for a positive rowid, and the handle flags are left unchanged.
	 */
	public int executeInsert(Sqlda inData, CursorHandle statement, DbHandle pbrDbHandle, Holder<Integer> success, boolean insertStmt)
	{
		int retCode = 0;
		success.value = 0;

		Logger.getInstance().logDev("LibExecuteWithParams(): >>>>> ");

		Logger.getInstance().logSupport(true, "STMT: %1$s", statement.tableRef);

		retCode = bindParams(statement, inData, pbrDbHandle, insertStmt);

		if (retCode != 0)
		{
			Logger.getInstance().logDev("LibExecuteWithParams(): LibBindParam() FAILED");
			recordError(pbrDbHandle);

			return retCode;
		}
		else
		{
			try
			{
				if (statement.statement.executeInsert() > 0)
					success.value = 1;
			}
			catch (Exception e)
			{
				retCode = this.toErrorCode(e);
				pbrDbHandle.errorCode = retCode;
				pbrDbHandle.error = e;
			}

			if (retCode != 0)
				this.recordError(pbrDbHandle);

			Logger.getInstance().logDev("LibExecuteWithParams(): <<<<<  retcode = %1$s", retCode);

			return retCode;
		}
	}

	/**
	 * Builds the DDL text into the gateway's sql field and runs it with executeSql. For
	 * SQL3_DROP_PRMKEY, object_name is used as the whole statement. An unknown type only logs and
	 * still calls executeSql with the text reset above.
	 */
	public int dropObject(DbHandle pbrDbHandle, String object_name, DropType object_type)
	{
		this.sqliteGateway.sql = "";

		Logger.getInstance().logDev("LibDrop(): >>>>> drop  %s", object_name);

		switch (object_type)
		{
		case SQL3_DROP_TABLE:
			this.sqliteGateway.sql += String.format("DROP TABLE %1$s ", object_name);
			break;
		case SQL3_DROP_VIEW:
			this.sqliteGateway.sql += String.format("DROP VIEW %1$s ", object_name);
			break;
		case SQL3_DROP_INDEX:
			this.sqliteGateway.sql += String.format("DROP INDEX %1$s ", object_name);
			break;
		case SQL3_DROP_PRMKEY:
			this.sqliteGateway.sql += String.format("%1$s ", object_name);
			break;
		default:
			Logger.getInstance().logDev("LibDrop(): unkown object_type");
		}

		int retCode = this.executeSql(this.sqliteGateway.sql, pbrDbHandle);

		Logger.getInstance().logDev("LibDrop(): <<<<< retcode - %s", retCode);

		return retCode;
	}

	/**
	 * Only SQLiteException is caught. It maps to the fixed code -4 instead of going through
	 * toErrorCode or recordError, and nothing is stored on the handle.
	 */
	public int beginTransaction(DbHandle pbrHandle)
	{
		int retCode = 0;
		try
		{
			/*
			 * Begins a transaction in EXCLUSIVE mode.
			 * 
			 * Transactions can be nested. When the outer transaction is ended all of the work done in that transaction and all of the
			 * nested
			 * transactions will be committed or rolled back. The changes will be rolled back if any transaction is ended without being marked
			 * as clean
			 * (by calling setTransactionSuccessful). Otherwise they will be committed.
			 * 
			 * Here is the standard idiom for transactions:
			 * 
			 * <pre>
			 * db.beginTransaction();
			 * try {
			 *   ...
			 *   db.setTransactionSuccessful();
			 * } finally {
			 *   db.endTransaction();
			 * }
			 * </pre>
			 */
			pbrHandle.database.beginTransaction();
		}
		catch (SQLiteException e)
		{
			retCode = -4;
		}

		return retCode;
	}

	/**
	 * Resolves the name through the gateway's setResultString, then looks it up case-insensitively
	 * in sqlite_master, doubling single quotes so the name stays inside the literal. Any schema
	 * object with that name counts, including views and indexes. Returns 0 on a match, 101 when
	 * the query succeeds with an empty or null name, and otherwise the code from queryScalar.
	 */
	public int fileExists(DbHandle pbrDbHandle, String table)
	{
		Logger.getInstance().logDev("LibFilExist()>>>>> ");

		Holder<String> retVal = new Holder<String>(null);

		this.sqliteGateway.setResultString(table, retVal);

		String tableName = retVal.value;

		Logger.getInstance().logSupport(true, "LibFilExist() : table - %1$s", tableName);

		String table_name = tableName.toUpperCase();

		this.sqliteGateway.sql = String.format("SELECT name FROM sqlite_master WHERE upper(name) = '%1$s'", table_name.replace("'", "''"));

		Logger.getInstance().logSupport(true, "LibFilExist(): \n\t%1$s", this.sqliteGateway.sql);
		Holder<Integer> retCode = new Holder<Integer>(0);

		String res = (String)queryScalar(pbrDbHandle, this.sqliteGateway.sql, SqlType.SQL3TYPE_STR, retCode);
		if (retCode.value == 0)
		{
			if (TextUtils.isNullOrEmpty(res))
				retCode.value = 101;
		}
		else
		{
			if (retCode.value == 101)
				Logger.getInstance().logDev("LibFilExist(): file %S does not exist", table);
		}

		if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) >= 0)
		{
			if (retCode.value == 0)
				Logger.getInstance().logDev("LibFilExist(): <<<<< %1$s exists", table);
			else
				Logger.getInstance().logDev("LibFilExist(): <<<<< returnCode = %1$s", retCode.value);

		}
		return retCode.value;
	}

	/**
	 * Compiles sql and reads the first column of the first row as a String or a Long, depending on
	 * answerType; any other answerType returns null. Errors set retCode and the handle's errorCode
	 * and error but are not passed to recordError. The compiled statement is closed in finally on
	 * both outcomes.
	 */
	public Object queryScalar(DbHandle pbrDbHandle, String sql, SqlType answerType, Holder<Integer> retCode)
	{

		retCode.value = 0;

		Object result = null;
		Logger.getInstance().logDev("LibFetchRow(): >>>>>");
		SQLiteStatement sqStmt = null;
		try
		{
			sqStmt = pbrDbHandle.database.compileStatement(sql);
			switch (answerType)
			{
			case SQL3TYPE_STR:
				result = sqStmt.simpleQueryForString();
				break;
			case SQL3TYPE_ROWID:
				result = sqStmt.simpleQueryForLong();
				break;
			}
		}
		catch (Exception e)
		{
			retCode.value = this.toErrorCode(e);
			pbrDbHandle.errorCode = retCode.value;
			pbrDbHandle.error = e;

		}
		finally
		{
			if (sqStmt != null)
				sqStmt.close();

		}

		Logger.getInstance().logDev("LibFetchRow(): <<<<< %1$s", retCode.value);

		return result;
	}

	/**
	 * objType starts as Table, and only a sqlite_master type of view changes it. Missing objects
	 * and other types, such as index, therefore also report Table, so the return code, not
	 * objType, tells whether the lookup worked.
	 */
	public int tableType(DbHandle pbrDbHandle, String table, Holder<ObjectType> objType)
	{

		objType.value = ObjectType.Table;

		Logger.getInstance().logDev("LibTableType() >>>>> table - %1$s", table);

		String sql = "";

		int retCode = 0;

		if (!TextUtils.isNullOrEmpty(table))
			sql = String.format("SELECT type FROM sqlite_master WHERE upper(name) = '%1$s';", table.toUpperCase().replace("'", "''"));

		Logger.getInstance().logSupport(true, "STMT: \t%1$s", sql);

		Holder<Integer> retVal = new Holder<Integer>(retCode);

		String res = (String)queryScalar(pbrDbHandle, sql, SqlType.SQL3TYPE_STR, retVal);

		retCode = retVal.value;
		if (res != null)
		{
			if (res.equals("table"))
				objType.value = ObjectType.Table;
			else if (res.equals("view"))
				objType.value = ObjectType.View;
		}

		if (retCode == 101)
			Logger.getInstance().logDev("LibTableType(): table %1$s does not exist", table);

		if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) >= 0)
			if (retCode == 0)
				Logger.getInstance().logDev("LibTableType(): <<<<< table type is %1$s", objType.value);
			else
				Logger.getInstance().logDev("LibTableType(): <<<<< FAILED, retcode = %1$s", retCode);

		return retCode;
	}


	/**
	 * Runs a statement that returns no rows by delegating with hasResult false; the row holder is
	 * discarded.
	 */
	public int executeSql(String sql, DbHandle pbrDbHandle)
	{
		Holder<Object[]> row = new Holder<Object[]>(null);
		return this.executeSqlWithResult(sql, pbrDbHandle, false, row);
	}


	/**
	 * With hasResult false the text goes to execSQL. With hasResult true, only the first row is
	 * read into row.value, one entry per column. row.value starts as an empty array, so it stays
	 * empty when the query fails before reading and holds column_count null entries when the query
	 * returns no rows.
	 */
	public int executeSqlWithResult(String sql, DbHandle pbrDbHandle, boolean hasResult, Holder<Object[]> row)
	{
		row.value = new Object[] {};
		int retCode = 0;
		Logger.getInstance().logDev("libExecuteStatement(): >>>>> ");
		Logger.getInstance().logSupport(true, "STMT : %1$s", sql);
		if (!hasResult)
		{
			try
			{
				pbrDbHandle.database.execSQL(sql);
			}
			catch (Exception e)
			{
				retCode = toErrorCode(e);
				pbrDbHandle.errorCode = retCode;
				pbrDbHandle.error = e;
			}
		}
		else
		{
			Cursor cursor = null;
			try
			{
				cursor = pbrDbHandle.database.rawQuery(sql, null);
				cursor.moveToFirst();
				int column_count = cursor.getColumnCount();
				if (column_count > 0)
				{
					row.value = new Object[column_count];
					if (cursor.getCount() > 0)
					{
						for (int i = 0; i < column_count; i++)
						{
							Object value = null;
							// Each value is taken by the storage type of this row's cell. NULL
							// cells and unmapped types leave null in the slot, and integers come
							// back as Integer.
							SqliteType type = SqliteType.fromValue(cursor.getType(i));
							switch (type)
							{
							case SQLITE_TEXT:
								value = cursor.getString(i);
								row.value[i] = value;
								break;
							case SQLITE_FLOAT:
								value = cursor.getDouble(i);
								row.value[i] = value;
								break;
							case SQLITE_INTEGER:
								value = cursor.getInt(i);
								row.value[i] = value;
								break;
							case SQLITE_BLOB:
								value = null;
								if (cursor.isNull(i))
									value = null;
								else
								{
									byte[] values_bytes = null;
									int l = cursor.getBlob(i).length;
									values_bytes = new byte[l];
									value = values_bytes;
									value = cursor.getBlob(i);
								}
								row.value[i] = value;
								break;
							default:
								break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				retCode = toErrorCode(e);
				pbrDbHandle.errorCode = retCode;
				pbrDbHandle.error = e;
			}

			// The cursor is closed after the catch, so it is released whether or not the read
			// failed.
			if (cursor != null)
				cursor.close();
		}
		if (retCode != 0)
		{
			Logger.getInstance().logDev("LibExecuteImmed():sqCommand.ExecuteReader() FAILED");
			this.recordError(pbrDbHandle);
			return retCode;
		}

		Logger.getInstance().logDev("LibExecuteImmed(): <<<<<  retcode = %1$s", retCode);
		return retCode;
	}


	/**
	 * Releases any previous cursor and statement on the handle through resetStatement, then
	 * compiles the SQL text kept in tableRef; within this class, sql serves only as the name
	 * written to logs. On success, isOpenK marks the handle for the next reset.
	 */
	public int prepare(DbHandle pbrHandle, CursorHandle statementHandle, CursorBinding curBind)
	{
		int retCode = 0;

		Logger.getInstance().logDev("LibPrepare(): >>>>>");
		try
		{
			this.resetStatement(statementHandle);
			statementHandle.statement = pbrHandle.database.compileStatement(statementHandle.tableRef);
		}
		catch (Exception e)
		{
			retCode = toErrorCode(e);
			pbrHandle.errorCode = retCode;
			pbrHandle.error = e;
		}

		if (retCode == 0)
			statementHandle.isOpenK = true;
		else
			this.recordError(pbrHandle);

		Logger.getInstance().logDev("LibPrepare(): <<<<< retcode = %1$s", retCode);
		return retCode;
	}

	/**
	 * Binds the non-virtual variables of usingData into currentStmt.statement at 1-based
	 * positions, choosing the bind call by each variable's affinity. With dropRowid set, ROWID
	 * variables are left out; executeWithParams and executeInsert pass their insertStmt flag here.
	 * For a null or empty Sqlda, nothing is bound and 0 is returned.
	 */
	public int bindParams(CursorHandle currentStmt, Sqlda usingData, DbHandle pbrDbHandle, boolean dropRowid)
	{

		boolean validParam = false;
		int retCode = 0;
		int numberOfArguments = 0;
		int counter;
		long nullVfld = 0;
		int rowid = 0;

		if ((usingData != null) && (usingData.size != 0))
			validParam = true;

		if (!validParam)
			return retCode;

		Logger.getInstance().logDev("LibBindParams(): >>>>> stmt name = %1$s", currentStmt.sql);

		for (counter = 0; counter < usingData.size; counter++)
		{

			// virtual field
			if (usingData.sqlvars.get(counter).indicator == -2)
				nullVfld++;

			if ((usingData.sqlvars.get(counter).sqlVarType == SqlType.SQL3TYPE_ROWID) && dropRowid)
				rowid++;
		}

		// For example, size 5 with one virtual field and one ROWID under dropRowid gives 3
		// bindings, at positions 1 to 3.
		numberOfArguments = (int)(usingData.size - nullVfld - rowid);

		counter = 0;

		SqlVar currentVar = null;

		try
		{

			// Clearing first removes values left from a previous execution of the same compiled
			// statement.
			currentStmt.statement.clearBindings();

			// bindCount advances for every bound variable, counter for every variable
			int bindCount = 1;
			// bindCount counts only the variables that are bound, while counter also counts
			// skipped virtual fields. Dropped rowid variables do not move bindCount forward. Null
			// values are bound at bindCount like all other values.
			while (bindCount <= numberOfArguments)
			{
				counter++;
				currentVar = usingData.sqlvars.get(counter - 1);

				if (currentVar.indicator == -2)
					continue;

				if (!((currentVar.sqlVarType == SqlType.SQL3TYPE_ROWID) && dropRowid))
				{
					// nullInd 1 binds SQL NULL whatever the affinity.
					if (currentVar.nullInd == 1)
					{
						currentStmt.statement.bindNull(bindCount);
					}
					else
					{
						switch (currentVar.affinity)
						{
						case TYPE_AFFINITY_TEXT:
							if (currentVar.sqlVarType == SqlType.SQL3TYPE_DBTIMESTAMP)
							{}

							else if (currentVar.sqlVarType == SqlType.SQL3TYPE_BYTES)
							{}

							else if (currentVar.sqlVarType == SqlType.SQL3TYPE_DBDATE)
							{}

							else if (currentVar.sqlVarType == SqlType.SQL3TYPE_DBTIME)
							{}

							if (currentVar.sqlVarType == SqlType.SQL3TYPE_WSTR)
								currentStmt.statement.bindString(bindCount, currentVar.dataValue.toString());

							else if (currentVar.sqlVarType == SqlType.SQL3TYPE_STR)
							{
								String val = currentVar.dataValue.toString();
								currentVar.dataPtr = currentVar.dataValue;
								currentStmt.statement.bindString(bindCount, val);
							}
							else
							{
								currentStmt.statement.bindString(bindCount, currentVar.dataValue.toString());
							}

							break;
						case TYPE_AFFINITY_NUMERIC:
							// NUMERIC affinity requires dataValue to be a Long already. Any other
							// type throws, which ends the binding with an error code.
							currentStmt.statement.bindLong(bindCount, (Long)currentVar.dataValue);
							break;
						case TYPE_AFFINITY_INTEGER:
							// pbr boolean value
							if (currentVar.sqlVarType == SqlType.SQL3TYPE_BOOL)
							{

								// Binds 1 only when the value's text is exactly "1"; anything
								// else, such as "true", binds 0.
								if (currentVar.dataValue.toString().equals("1"))
									currentStmt.statement.bindLong(bindCount, 1);

								else
									currentStmt.statement.bindLong(bindCount, 0);
							}
							else
								currentStmt.statement.bindLong(bindCount, Long.valueOf(currentVar.dataValue.toString()));
							break;

						case TYPE_AFFINITY_REAL:
							// REAL values are parsed from their text, so either a String or any
							// Number is accepted.
							currentStmt.statement.bindDouble(bindCount, Double.parseDouble(currentVar.dataValue.toString()));
							break;

						case TYPE_AFFINITY_NONE:
							currentStmt.statement.bindBlob(bindCount, (byte[])currentVar.dataValue);
							break;
						}
					}
					bindCount++;
				}
			}
		}
		catch (Exception e)
		{
			// The first failure stops binding. Positions not yet reached stay unbound because the
			// bindings were cleared above.
			retCode = toErrorCode(e);
			pbrDbHandle.errorCode = retCode;
			pbrDbHandle.error = e;

			Logger.getInstance().logDev("LibBindParams(): Binding failed for Type Affinity %1$s", currentVar.affinity);
		}

		Logger.getInstance().logDev("LibBindParams(): <<<<<");
		return retCode;
	}

	/**
	 * Turns every non-virtual variable into a String for rawQuery, in Sqlda order, decoding blobs
	 * with the platform default charset. Unlike bindParams, it does not drop ROWID variables and
	 * does not look at nullInd; each value passes through toString.
	 */
	public String[] paramValues(Sqlda inData, CursorHandle statement)
	{
		String[] parameters = null;
		int i = 0;
		long countvfld = 0;

		for (int count = 0; count < inData.size; count++)
		{
			if (inData.sqlvars.get(count).indicator == -2)
			{
				countvfld += 1;
			}
		}

		// For example, size 4 with one virtual field gives an array of 3 strings.
		parameters = new String[(int)(inData.size - countvfld)];

		for (int counter = 0; counter < inData.size; counter++)
		{
			String currentVar;
			if (inData.sqlvars.get(counter).indicator == -2)
				continue;

			if (inData.sqlvars.get(counter).affinity == AffinityType.TYPE_AFFINITY_NONE)
				currentVar = new String((byte[])inData.sqlvars.get(counter).dataValue);
			else
				currentVar = inData.sqlvars.get(counter).dataValue.toString();
			parameters[i++] = currentVar;
		}

		return parameters;
	}

	/**
	 * Acts only on a handle marked by isOpenK. It closes the cursor, clears and closes the
	 * compiled statement, and resets both flags so prepare can compile afresh. Always returns 0;
	 * exceptions from close are not caught here.
	 */
	public int resetStatement(CursorHandle statementHandle)
	{
		int retCode = 0;

		if (statementHandle.isOpenK)
		{
			if (statementHandle.cursor != null)
			{
				statementHandle.cursor.close();
				statementHandle.cursor = null;
			}

			if (statementHandle.statement != null)
			{
				statementHandle.statement.clearBindings();
				statementHandle.statement.close();
				statementHandle.statement = null;
			}

			statementHandle.isOpenK = false;
			statementHandle.isClosed = false;
		}

		return retCode;
	}

	public int executeQuery(Sqlda inData, CursorHandle statement, DbHandle pbrDbHandle, Holder<Integer> success, boolean insertStmt)
	{
		int retCode = 0;

		success.value = 0;

		Logger.getInstance().logDev("LibExecuteWithParams(): >>>>> ");

		Logger.getInstance().logSupport(true, "STMT: %1$s", statement.tableRef);

		// Opens the cursor with these strings as query arguments; no compiled statement and no
		// bindParams are involved. The cursor is left on the first row for fetch.
		String parameters[] = paramValues(inData, statement);
		try
		{
			statement.cursor = pbrDbHandle.database.rawQuery(statement.tableRef, parameters);
			statement.cursor.moveToFirst();

			success.value = 1;
		}
		catch (Exception e)
		{
			retCode = toErrorCode(e);
			pbrDbHandle.errorCode = retCode;
			pbrDbHandle.error = e;
		}

		if (retCode == 0)
		{
			statement.isOpenK = true;
			statement.isClosed = true;
		}
		else
			recordError(pbrDbHandle);

		Logger.getInstance().logDev("LibExecuteWithParams(): <<<<<  retcode = %1$s", retCode);

		return retCode;
	}


	/**
	 * Closes only the cursor, when isClosed says one is open. The compiled statement and isOpenK
	 * are kept so the statement can run again, and resetStatement releases the rest.
	 */
	public int closeStatement(DbHandle pbrDbHandle, CursorHandle statementHandle)
	{
		int retCode = 0;
		Logger.getInstance().logDev("libClose(): >>>>> stmt name = %1$s", statementHandle.sql);

		try
		{
			{
				if (statementHandle.isClosed)
				{
					statementHandle.cursor.close();
					statementHandle.cursor = null;
				}
				statementHandle.isClosed = false;
			}
		}
		catch (Exception e)
		{
			retCode = toErrorCode(e);
			pbrDbHandle.errorCode = retCode;
			pbrDbHandle.error = e;
		}

		Logger.getInstance().logDev("libClose(): <<<<< retcode = %1$s", retCode);

		return retCode;
	}

	/**
	 * Copies format into value as a String, casting it directly. A size of 6 or 8 yields an empty
	 * string instead.
	 */
	public void assignValue(Object format, Holder<String> value, int bufflen, int size, String fromLib)
	{
		value.value = "";
		String strTmp = null;

		if (size == 6 || size == 8)
		{
			value.value = "";
			return;
		}

		strTmp = (String)format;

		value.value = strTmp;
		return;
	}

	/**
	 * Maps an exception to a ResultCode by testing the specific SQLCipher subclasses first. The
	 * order matters because those subclasses are also SQLiteException, which would otherwise turn
	 * them all into Error.
	 */
	public int toErrorCode(Exception e)
	{
		int ret_code;
		String message = e.getMessage();

		if (e instanceof SQLiteDatabaseCorruptException) ret_code = ResultCode.Corrupt.getCode();
		else
		if (e instanceof SQLiteAbortException)
			ret_code = ResultCode.Abort.getCode();
		else
		if (e instanceof SQLiteConstraintException)
			ret_code = ResultCode.Constraint.getCode();
		else
		if (e instanceof SQLiteDoneException) ret_code = ResultCode.Done.getCode();
		else
		if (e instanceof SQLiteFullException) ret_code = ResultCode.Full.getCode();
		else
		if (e instanceof SQLiteMisuseException) ret_code = ResultCode.Misuse.getCode();
		else
		if (e instanceof SQLiteDiskIOException)
		{
			ret_code = ResultCode.IOErr.getCode();
		}
		else
		if (message != null && message.contains("is not a database"))
		{
			// The message test comes before the generic SQLiteException check, so an
			// SQLiteException saying the file is not a database maps to WrongUserPassword, which
			// recordError reports as an invalid password.
			ret_code = ResultCode.WrongUserPassword.getCode();
		}
		else
		if (e instanceof SQLiteException) ret_code = ResultCode.Error.getCode();
		else
		if (message != null && message.contains("no such"))
		{
				// All remaining exceptions end as Error, whether or not the message mentions "no
				// such".
				ret_code = ResultCode.Error.getCode();
		}
		else
		{
			ret_code = ResultCode.Error.getCode();
		}

		return ret_code;
	}
}
