/*
 * Picks a TaskHandler once at construction, a SubformHandler when create is true and a
 * DefaultTaskHandler otherwise, and returns it every time.
 */
package app.engine.provider;

import app.gui.subform.DefaultTaskHandler;
import app.gui.subform.SubformHandler;
import app.gui.subform.TaskHandler;

public class ModelProvider implements ModelSource {
    TaskHandler model;

    public ModelProvider(boolean create) {
        model = create ? new SubformHandler() : new DefaultTaskHandler();
    }

    @Override
    public TaskHandler getModel() {
        return model;
    }
}
