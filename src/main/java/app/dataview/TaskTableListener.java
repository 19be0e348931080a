/*
 * Collects task table settings. Each result named "taskTable" becomes a new TableConfig, filled
 * from its property list and appended to the shared list passed in. Results with any other name
 * are ignored.
 */
package app.dataview;

import app.common.Listener;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.List;

public class TaskTableListener implements Listener {

    private final List<TableConfig> tasks;

    public TaskTableListener(List<TableConfig> tasks) {
        this.tasks = tasks;
    }

    @Override
    public void onResult(String name, String value, NamedValuesList list) {
        if (name.equals("taskTable")) {
            TableConfig task = new TableConfig();
            task.readProperties(list);
            tasks.add(task);
        }
    }
}
