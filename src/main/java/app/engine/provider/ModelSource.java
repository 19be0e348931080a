/*
 * Contract for supplying a TaskHandler.
 */
package app.engine.provider;

import app.gui.subform.TaskHandler;

public interface ModelSource {
    TaskHandler getModel();
}
