package app.sqlite;

import app.common.FieldType2;
import app.common.Logger;
import app.common.SortOrder;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.CursorMode;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds SQLite statement fragments (ORDER BY, select list, key list) and row positions for a
 * cursor, using per-table state in tableInfos and per-query state in cursorStates.
 */
public class SqliteGateway implements DatabaseApi
{
	public HashMap<Table, SqlColumn> tableInfos = new HashMap<Table, SqlColumn>();
	public HashMap<QueryContext, CursorState> cursorStates = new HashMap<QueryContext, CursorState>();
	public String sql;
	public String errorMessage;
	public ArrayList<CursorHandle> statements = new ArrayList<CursorHandle>();
	public String aliasPrefix;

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
				if (qctx.getOptions().getCursorMode() != CursorMode.BATCH)
				{
					inkey = new Holder<Index>(crsrState.value.segment);
					// Recurses once with the cursor's segment index; that call takes the non-null
					// branch, so the recursion ends there.
					rc = buildOrderBy(qctx, stmt, inkey.value);
				}
			}
			else
			{
				if (qctx.getOptions().getCursorMode() != CursorMode.BATCH)
				{
					if (qctx.getJoinType() == JoinType.JOIN)
					{
						prefix = String.format("%1$s.", crsrState.value.fieldIndexes.get(0));
					}

					fieldName = new Holder<String>(String.format("%1$s%2$s", prefix, "rowid"));
					if (qctx.getOptions().direction == SortOrder.ASCENDING)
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
			boolean kptr = true;
			// Segments are emitted in index order. The first one written has no leading comma;
			// kptr tracks whether anything has been written yet.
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
						if (qctx.getOptions().direction == SortOrder.ASCENDING)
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
						if (qctx.getOptions().direction == SortOrder.ASCENDING)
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
						if (qctx.getOptions().direction == SortOrder.ASCENDING)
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
						if (qctx.getOptions().direction == SortOrder.ASCENDING)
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
		for (fldIdx = 0; fldIdx < qctx.getOptions().getFields().size(); ++fldIdx)
		{
			dbFld = new Holder<DbField>((DbField) qctx.getOptions().getFields().get(fldIdx));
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

		if (qctx.getOptions().key != null)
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
				qctx.getOptions().getFields().size());
		for (fldIdx = 0; fldIdx < qctx.getOptions().getFields().size(); fldIdx++)
		{
			DbField dbField = (DbField) qctx.getOptions().getFields().get(fldIdx);
			// In sequential mode, fields that are not selected keep their previous indicator.
			if (isseq && !(Boolean) qctx.getOptions().getSelectedFields().get(fldIdx))
			{
				continue;
			}
			if (dbField.getNullable())
			{
				if (qctx.getStartValues().isNull(fldIdx))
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
							crsrState.value.sizes.get(j));

					if (dbField.isNumeric() == true)
					{
						if (dbField.getLength() == 2)
						{
							Logger.getInstance().logDev(
									"BuildDbPos(): field = %1$s, data = %2$s",
									vars.get(crsrState.value.sizes.get(j)).sqlNameVar,
									Short.parseShort(vars.get(crsrState.value.sizes.get(j)).dataValue.toString()));
						}
						else if (dbField.getLength() == 4)
						{
							Logger.getInstance().logDev(
									"BuildDbPos(): field = %1$s, data = %2$s",
									vars.get(crsrState.value.sizes.get(j)).sqlNameVar,
									Long.parseLong(vars.get(crsrState.value.sizes.get(j)).dataValue.toString()));
						}
						else
							Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s", vars.get(crsrState.value.sizes.get(j)).sqlNameVar, vars.get(crsrState.value.sizes.get(j)).dataValue.toString());
					}
					else
						Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s", vars.get(crsrState.value.sizes.get(j)).sqlNameVar, vars.get(crsrState.value.sizes.get(j)).dataValue.toString());
				}
				// A null segment is written as just a zero length, with no value bytes after it.
				if (vars.get(crsrState.value.sizes.get(j)).nullInd == 1)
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

					if (vars.get(crsrState.value.sizes.get(j)).sqlVarType == SqlType.SQL3TYPE_STR)
					{
						str = ((String) vars.get(crsrState.value.sizes.get(j)).dataValue).getBytes();
						copyInto(str, _dbpos, size);
					}
					else if (dbField.getHint().contains("REAL") && dbField.getDisplayLength() == 8)
					{
						double amount = ((Float) vars.get(crsrState.value.sizes.get(j)).dataValue).doubleValue();
						bb = ByteBuffer.allocate(8);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						str = bb.putDouble(amount).array();
						copyInto(str, _dbpos, size);
					}
					else if (vars.get(crsrState.value.sizes.get(j)).sqlVarType != SqlType.SQL3TYPE_DBTIME)
					{
						str = toBytes(vars.get(crsrState.value.sizes.get(j)).dataValue);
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
			if ((qctx.getJoinType() == JoinType.PART_OF_JOIN || qctx.getJoinType() == JoinType.MAIN_PART_OF_JOIN || qctx.getJoinType() == JoinType.PART_OF_OUTER) && crsrState.value.sizes != null)
			{
				nullIdx = crsrState.value.sizes.get(0);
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

}
