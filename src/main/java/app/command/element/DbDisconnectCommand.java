/*
 * Dataview command tagged DB_DISCONNECT that stores the connection passed to its constructor;
 * setConnection can replace it later.
 */
package app.command.element;

import app.dataview.OperationCode;

public class DbDisconnectCommand extends DataviewCommand {
    private String connection;

    public DbDisconnectCommand(String connection) {
        setConnection(connection);
        setSource(OperationCode.DB_DISCONNECT);
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String getConnection() {
        return connection;
    }
}
