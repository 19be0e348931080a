/*
 * Shared accessor through which commands expose the task name they refer to.
 */
package app.command.element;

public interface Named {
  
  public String getName();

}
