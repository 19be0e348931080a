package app.sqlite;

import app.common.FieldType;
import app.common.Logger;
import app.common.FieldType2;
import app.common.ValueKind;
import app.db.cursor.model.DatabaseApi;
import app.db.schema.DbField;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Maps the application's field storage types onto SQLite column declarations and converts
 * parameter values to and from little-endian byte arrays.
 */
public class SqliteGateway implements DatabaseApi {

    public String errorMessage;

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
                // The whole array is decoded, including any zero bytes after the terminator found
                // above, in the platform default charset.
                result = new String(value);
                break;

            case UNICODE:
                i = 0;
                while (i < value.length && value[i] != 0x00)
                    i++;
                result = new String(value);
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
}
