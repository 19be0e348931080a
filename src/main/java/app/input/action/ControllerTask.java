/*
 * Holds a DataProcessor for subclasses, set through setController, and declares the execute step
 * they implement.
 */
package app.input.action;

import app.command3.ConfigNode;
import app.dataview.DataProcessor;

public abstract class ControllerTask {

  private DataProcessor controller;

  public void setController(DataProcessor targetController) {
    controller = targetController;
  }

  public DataProcessor getController() {
    return controller;
  }

  public abstract ConfigNode execute();
}
