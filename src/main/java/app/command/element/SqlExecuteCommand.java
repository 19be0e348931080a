/*
 * Dataview command tagged SQL_EXECUTE that carries the SQL text, its name, an array of FieldType
 * values and an array of DbField entries, each set and read through accessors.
 */
package app.command.element;

import app.common.FieldType;
import app.dataview.OperationCode;
import app.db.schema.DbField;

public class SqlExecuteCommand extends DataviewCommand {
    private String sql,
                   sqlName;
    private FieldType[] params;
    private DbField[] paramTypes;
    /**
     * A public field with no accessor; code outside the class reads and writes it directly.
     */
    public Object[] values;

    public SqlExecuteCommand() {
        setSource(OperationCode.SQL_EXECUTE);
    }

    public void setParams(FieldType[] params) {
        this.params = params;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }

    public String getSql() {
        return sql;
    }

    public DbField[] getParamTypes() {
        return paramTypes;
    }

    public String getSqlName() {
        return sqlName;
    }

    public FieldType[] getParams() {
        return params;
    }

    public void setParamTypes(DbField[] paramTypes) {
        this.paramTypes = paramTypes;
    }
}
