/*
 * Event command that reports an error message, written as the task id, the fixed event id and an
 * errorMessage attribute.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class ErrorCommand extends EventCommand {
  
  private String errorMessage;

  public ErrorCommand() {
    // Every error command shares this event id, set once through EventCommand.
    super(574);
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    args.appendMagicEvent(getEventId());
    args.appendAttribute("errorMessage", getErrorMessage());
    return args.build();
  }
  

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
  
  public String getErrorMessage() {
    return errorMessage;
  }

}
