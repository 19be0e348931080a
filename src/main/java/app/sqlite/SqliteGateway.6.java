package app.sqlite;

import app.common.FieldType;
import app.common.KeyType;
import app.common.Logger;
import app.common.SortOrder;
import app.common.FieldType2;
import app.common.TextUtils;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.FieldValueList;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.QueryContext;
import app.db.cursor.model.RangeType;
import app.db.cursor.model.RowSpec;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.Table;
import com.prirara.java.elemnts.DateUtils;
import com.prirara.java.elemnts.Holder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SqliteGateway implements DatabaseApi {
	public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
	public HashMap<String, DbHandle> databasesByName = new HashMap<>();
	public ArrayList<CursorBinding> cursorSlots = new ArrayList<>();
	public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
	public ArrayList<CursorHandle> statements = new ArrayList<>();

	public String sql;
	public String errorMessage;
	public int lastErrorCode;
	public long resultCode;

	public SqliteLib executor = new SqliteLib(this);

	public boolean checkLocks = false;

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
	public final ErrorCode openCursor(QueryContext query) {
		boolean hasStartPos = !(query.getOptions().getStartPosition().isEmpty());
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

		Logger.getInstance().logSupport(true, "CrsrOpen(): >>>>> db = %1$s, table = %2$s, dir = %3$s, dirRev = %4$s , rngs = %5$s, Range:%6$s, Start Pos:%7$s", db.name, tableCmd.value.sqlType, query.getOptions().sortOrder, query.getOptions().hasFlag(CursorFlag.DIR_REVERSED), query.getRanges().size(), hasRange ? "TRUE" : "FALSE", hasStartPos ? "TRUE" : "FALSE");

		if (((query.getOptions().sortOrder == SortOrder.ASCENDING) && query.getOptions().hasFlag(CursorFlag.DIR_REVERSED)) || ((query.getOptions().sortOrder == SortOrder.DESCENDING) && !(query.getOptions().hasFlag(CursorFlag.DIR_REVERSED)))) {
			forward = false;
		}

		if (cursor.value.tableName == null) {
			if ((opt = query.getOptions().index) == null) {
				opt = query.getOptions().index;
			}

			Holder<String> whereClause2 = new Holder<>(sql);
			buildOrderBy(query, whereClause2, opt);
			sql = whereClause2.value;
			whereClause = sql;

			if (!(com.prirara.java.elemnts.TextUtils.isNullOrEmpty(whereClause))) {
				if (query.getOptions().sortOrder == SortOrder.ASCENDING) {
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

					if (!(query.getOptions().getStartPosition().isEmpty())) {
						Logger.getInstance().logDev("CrsrOpen(): start position exist");

						if (cursor.value.startRange.equals(query.getOptions().getStartPosition())) {

							Logger.getInstance().logSupport(true, "CrsrOpen(): <<<<< reusing cursor %1$s\n", cursorSlots.get(pos).name);

							cursorSlots.get(pos).reused = true;
							cursorSlots.get(pos).keepPosition = true;

							return ErrorCode.fromCode(0);
						}
					}
				}
			}
		}

		int statementId = cursorSlots.get(pos).statementIndex;

		int rc = 0;
		CursorHandle context = null;
		if (statementId != 9999) {
			context = statements.get(statementId);
			if (context.isOpen) {
				rc = executor.closeStatement(databasesByName.get(tableCmd.value.sqlName), context);
			}
		}

		cursor.value.posP = 0;
		cursorSlots.get(pos).endOfData = false;
		cursorSlots.get(pos).rowPosition = 0;

		Logger.getInstance().logDev("CrsrOpen(): is_open - %1$s", context != null && context.isOpen ? "TRUE" : "FALSE");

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
				opt = query.getOptions().index;
				if (opt == null) {
					if (cursor.value.segment != null) {
						query.getOptions().index = cursor.value.segment;
					}
				}

				rc = startPosOpen(query, false, forward);
				query.getOptions().index = opt;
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
	public final ErrorCode getIndexInfo(Annotation db, boolean reset, Holder<Integer> errorCode, Holder<String> errorText) {
		errorCode.value = lastErrorCode;

		Logger.getInstance().logSupport(true, "lastError(): >>>>> database = %1$s", db.getCaption());

		if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(db.getAlias())) {
			errorText.value = "SQLite: Connection to database failed - No database name given";
			Logger.getInstance().logSupport(true, "lastError(): <<<<<  %1$s\n", errorText.value);

			return ErrorCode.ANY;
		}

		errorText.value = errorMessage;
		if (reset) {
			lastErrorCode = 0;
			resultCode = 0;
			errorMessage = "";
		}

		Logger.getInstance().logSupport(true, "lastError(): <<<<< %1$s\n", errorText.value);

		return ErrorCode.ANY;
	}

	@Override
	public final ErrorCode getSchemaText(String databaseName, Holder<String> outName) {
		ErrorCode result = ErrorCode.ANY;
		int connection = 0;
		outName.value = "";

		Logger.getInstance().logDev("DbDisconnect(): >>>>> database = {0} SQL3 connection cnt = {1}", databaseName, databasesByName.size());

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

		Logger.getInstance().logDev("DbDisconnect(): <<<<< connection = {0}", connection);

		return result;
	}

	public String reverseOrderSql(String sql) {
		Logger.getInstance().logDev("SQL3StmtReverseOrder(): >>>>>");

		String[] origList = {">", "<"};
		String[] destinList = {"<", ">"};
		String searchString = TextUtils.replaceEach(sql, origList, destinList);

		origList = new String[]{" ASC", " DESC", " DESC,"};
		destinList = new String[]{" DESC", " ASC", " ASC, "};

		String result = TextUtils.replaceEach(searchString, origList, destinList);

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
			c.statementIndex = 9999;
			c.isRange = false;

			cursor = i;
		} else {
			Logger.getInstance().logDev("Sql3CursorAlloc(): cursor exist, doing nothing");
		}

		Logger.getInstance().logDev("Sql3CursorAlloc(): <<<<< cursor index = %1$s", cursor);
		return cursor;
	}


	@Override
	public ErrorCode insertRow(Annotation db, String tableName, FieldType[] displayTypes, Holder<Object[]> values, DbField[] fields) {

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
		boolean isEqual = (range.getLower().getValue().getData() != null && range.getUpper().getValue().getData() != null && range.getLower().getValue().getData().equals(range.getUpper().getValue().getData()) && range.getLower().getValue().isNull() == range.getLower().getValue().isNull()) && !(isForward && isStartUpperThanEnd == 1 && myField.getType() == FieldType2.DATE_STRING);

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
					DbField field = query.getOptions().getFields().get(dummy.getIndex());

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
				if (range.getLower().getValue().isNull() || range.getUpper().getValue().isNull()) {
					if (range.getLower().getValue().isNull() && !range.getUpper().getValue().isNull()) {
						rangeCase = 7;
					} else if (!range.getLower().getValue().isNull() && range.getUpper().getValue().isNull()) {
						rangeCase = 6;
					} else {
						rangeCase = 5;
					}
				} else {
					if (isEqual) {
						rangeCase = 4;
					} else if (myField.isString() && !com.prirara.java.elemnts.TextUtils.isNullOrEmpty(range.getLower().getValue().getData().toString()) && com.prirara.java.elemnts.TextUtils.isNullOrEmpty(range.getUpper().getValue().getData().toString())) {
						rangeCase = 1;
					} else if (myField.isString() && com.prirara.java.elemnts.TextUtils.isNullOrEmpty(range.getLower().getValue().getData().toString()) && !com.prirara.java.elemnts.TextUtils.isNullOrEmpty(range.getUpper().getValue().getData().toString())) {
						rangeCase = 2;
					} else {
						rangeCase = 3;
					}
				}
			} else if ((range.getLower().getType() == RangeType.RANGE_PARAM) && !range.getLower().isIgnored() && (range.getUpper().getType() != RangeType.RANGE_PARAM || (range.getUpper().getType() == RangeType.RANGE_PARAM && range.getUpper().isIgnored()))) {
				if (range.getLower().getValue().isNull()) {
					rangeCase = 5;
				}
			} else if ((range.getUpper().getType() == RangeType.RANGE_PARAM) && !range.getUpper().isIgnored() && !(range.getLower().getType() == RangeType.RANGE_PARAM && (range.getLower().getType() == RangeType.RANGE_PARAM && !range.getLower().isIgnored()))) {
				if (range.getUpper().getValue().isNull()) {
					rangeCase = 5;
				} else {
					rangeCase = 2;
				}
			} else {
				rangeCase = 8;
			}
		} else {
			if (range.getLower().getValue().isNull()) {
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
			cursorSlots.get(cursor).statement.free();
		}

		if (cursorSlots.get(cursor).secondaryStatement != null) {
			cursorSlots.get(cursor).secondaryStatement.free();
		}

		cursorSlots.set(cursor, null);
	}

	public final boolean hasCursorState(QueryContext query, DbField field) {
		for (int i = 0; i < query.getOptions().getFields().size(); i++) {
			if (field == query.getOptions().getFields().get(i)) {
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
				if (field.getNullable() && values.getItem(lp).isNull()) {
					sql += String.format("%1$s", " IS NULL) ");
				} else {
					Holder<String> result = new Holder<>(sql);
					if (field.getVisible()) {
						appendValue(result, null, SqlType.SQL3TYPE_EMPTY, field, values.getItem(lp).getData().toString(), 2, null);
					} else {
						appendValue(result, null, SqlType.SQL3TYPE_EMPTY, field, values.getItem(lp).getData().toString(), 1, null);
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

}
