/*
 * An AddUserRangeCommand whose constructor replaces the source with ADD_USER_LOCATE.
 */
package app.command.element;

import app.dataview.OperationCode;

public class AddUserLocateCommand extends AddUserRangeCommand {
    public AddUserLocateCommand() {
        setSource(OperationCode.ADD_USER_LOCATE);
    }
}
