/*
 * Command of type unload that overrides only the element type and adds no state of its own.
 */
package app.command.element;

public class UnloadCommand extends XmlCommand {

  @Override
  protected String getType() {
    return "unload";
  }

}
