/*
 * A non-null task always takes precedence over the form, and the form is only touched when task is
 * null. A caller that passes a task may therefore pass a null form, and
 * ClientManager.refreshDisplay runs only for an immediate refresh.
 */
package app.bridge;

import app.data.query.TableForm;
import app.gui.subform.Task;

/**
 * Redisplays a form for the task it was found under.
 */
public class FieldDisplay {

    /**
     * Refreshes the form of the given task, or the form itself when no task was found; an
     * immediate refresh also flushes the layout queue at once.
     */
    public static void refresh(TableForm form, Task task, boolean immediate) {
        if (task != null)
            task.refreshView();
        else
            form.refreshAll();

        if (immediate)
            ClientManager.refreshDisplay();
    }
}
