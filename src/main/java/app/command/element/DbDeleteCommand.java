/*
 * Dataview command tagged DB_DELETE in its constructor that carries a numeric id and a table name,
 * both read back through getters.
 */
package app.command.element;

import app.dataview.OperationCode;

public class DbDeleteCommand extends DataviewCommand {
    private int id;
    private String table;

    public DbDeleteCommand() {
        setSource(OperationCode.DB_DELETE);
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTable() {
        return table;
    }

    public int getId() {
        return id;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
