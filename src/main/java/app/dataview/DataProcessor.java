/*
 * Base for the processors that run a task's commands. It holds the task and an optional field
 * descriptor as context. The default execute returns a new, empty ConfigValue, and the default row
 * count is the data view's current record index; RowController overrides both.
 */
package app.dataview;

import app.command.CommandMarker;
import app.field.DataView;
import app.links.FieldDescriptor;
import app.gui.subform.Task;
import app.command3.ConfigValue;

public abstract class DataProcessor {
    protected Task view;
    private FieldDescriptor context;

    public DataProcessor(Task t) {
        view = t;
    }

    public void setContext(FieldDescriptor context) {
        this.context = context;
    }

    public Task getView() {
        return view;
    }

    public FieldDescriptor getContext() {
        return context;
    }

    /** The data view of the task's parent, or null for a task without one. */
    public DataView getParentView() {
        return view.getParent() != null ? view.getParent().getDataView() : null;
    }

    public ConfigValue execute(CommandMarker command) {
        return new ConfigValue();
    }

    public int getRowCount() {
        // The task's data view is cast to DataView before its current record index is read.
        return  ((DataView) getView().getDataView()).getCurrRecIdx();
    }
}
