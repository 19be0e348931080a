package app.sqlite;

import app.common.FieldType;
import app.common.FieldType2;
import app.common.Logger;
import app.common.ValueKind;
import app.db.cursor.model.DatabaseApi;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SqliteGateway implements DatabaseApi {
    public String errorMessage;
    public SqliteLib executor = new SqliteLib(this);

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
                    field.getSqlTypeCode(), valueLength, dataType);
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
            String ds = makePattern(field.getOrder(), field.getPosition());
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
}
