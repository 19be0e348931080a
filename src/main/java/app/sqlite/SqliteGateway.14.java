package app.sqlite;

import app.common.FieldType;
import app.common.FieldType2;
import app.common.LockMode;
import app.common.Logger;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.QueryContext;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.Table;
import app.db.schema.TypedValue2;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SqliteGateway implements DatabaseApi {
    public String sql;
    public String errorMessage;
    public HashMap<String, DbHandle> databasesByName = new HashMap<String, DbHandle>();
    /**
     * The executor is bound to this gateway instance.
     */
    public SqliteLib executor = new SqliteLib(this);

    @Override
    public ErrorCode linkTables(Table oldTable, Table newTable, Annotation annotation) {

        /* Local variable declarations */
        int retc;
        ErrorCode result = ErrorCode.ANY;

        SqlColumn column = new SqlColumn();
        String oldTableName = oldTable.getName();
        String newTableName = newTable.getName();

        Logger.getInstance().logSupport(true, "FilRename(): >>>>> database = {0}, file : {1}", annotation.getCaption(), oldTableName);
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
