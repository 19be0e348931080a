/*
 * Dataview command tagged ADD_USER_SORT at construction that carries one SortEntry, stored by
 * setSort and read back through getSort.
 */
package app.command.element;

import app.dataview.OperationCode;
import app.engine.sort.SortEntry;

public class AddUserSortCommand extends DataviewCommand {
    private SortEntry sort;
    public AddUserSortCommand() {
        setSource(OperationCode.ADD_USER_SORT);
    }

    public void setSort(SortEntry sort) {
        this.sort = sort;
    }

    public SortEntry getSort() {
        return sort;
    }
}
