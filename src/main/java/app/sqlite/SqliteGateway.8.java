package app.sqlite;

import app.common.FieldType;
import app.common.FieldType2;
import app.common.Logger;
import app.common.ValueKind;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.QueryContext;
import app.db.cursor.model.RangeType;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class SqliteGateway implements DatabaseApi {

	public String errorMessage;
	public HashMap<Table, SqlColumn> tableInfos = new HashMap<>();
	public HashMap<QueryContext, CursorState> cursorStates = new HashMap<>();
	public String sql;
	public String aliasPrefix;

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
		if ((ctx.getOptions().index != null) && (tableInfo.value != null) && (tableInfo.value.nullable)) {
			firstField = true;
			index = ctx.getOptions().index;
			for (int i = 0; i < index.segments.size(); i++) {
				IndexSegment segment;
				segment = index.segments.get(i);
				// fields that already take part in a range are not added again
				if (!isRangeField(ctx, segment.getField())) {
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
				if (null == state.value.sizes) {
					makeSegmentArray(ctx);
				}

				Index idx = state.value.segment;
				for (int si = 0; si < idx.segments.size(); si++) {
					IndexSegment s = idx.segments.get(si);
					DbField field;
					field = s.getField();
					if (state.value.sizes.get(si).intValue() >= ctx.getOptions().getFields().size()) {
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
		state.keyBuffer = key.getBytes();
		Index index = state.segment;
		Logger.getInstance().logDev("BuildWhereViewStmt(): Regular file, segs = %1$s", index.segments.size());
		int paramIndex = 0;
		int offset = 0;
		boolean firstField = true;
		for (short i = 0; i < index.segments.size(); i++) {
			// every key segment is stored as a 2-byte length followed by its value
			short segLength = ByteBuffer.wrap(subArray(state.keyBuffer, offset, 2)).getShort(0);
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
			field = (DbField) ctx.getOptions().getFields().get(range.getIndex());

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
						DbField tmpField = (DbField) ctx.getOptions().getFields().get(r.getIndex());
						if ((tmpField.getNumber() == field.getOffset()) && ((r.getLower().getRangeType() == RangeType.RANGE_NO_VAL && dummyRange.getLower().getRangeType() == RangeType.RANGE_PARAM) || (r.getUpper().getRangeType() == RangeType.RANGE_NO_VAL && dummyRange.getUpper().getRangeType() == RangeType.RANGE_PARAM))) {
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
				if (field.getKind() == (char) FieldType.ALPHA.getCode() && range.getUpper().getValueHolder().getValue() != null) {
					tmpStr = (String) range.getUpper().getValueHolder().getValue();

					logStep(tmpStr, flag);
				}
			}

			if (haveToConvert) {
				// upper limits at the highest date or time value become inclusive
				if (dateHandling == 1) {
					if (range.getUpper().getValueHolder().getValue() != null && !range.getUpper().getValueHolder().isNull() && (range.getUpper().getValueHolder().getValue().toString().equals("99991231") || (field.getType() == FieldType2.TIME_STRING && range.getUpper().getValueHolder().getValue().toString().equals("235959")))) {
						range.getUpper().setInclusive(true);
					}
				} else if (dateHandling == 3) {
					if (range.getUpper().getValueHolder().getValue() != null && !range.getUpper().isInclusive() && !range.getUpper().getValueHolder().isNull() && (range.getUpper().getValueHolder().getValue().toString().equals("99991231"))) {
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
				range.getUpper().getValueHolder().setValue(tmpStr);
			}
		}
		Logger.getInstance().logDev("BuildRangesStmt(): <<<<< %1$s", sql);
		return paramIndex;
	}
}
