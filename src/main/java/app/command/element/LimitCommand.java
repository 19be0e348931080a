/*
 * Event command that sends a numeric limit, written as the key after the task id and the event id.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class LimitCommand extends EventCommand {
  
  private int limit;

  public LimitCommand() {
    super(585);
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    args.appendMagicEvent(getEventId());
    // The limit travels in the key slot through appendKey, and it is 0 when never set.
    args.appendKey(getLimit());
    return args.build();
  }
  

  public void setLimit(int limit) {
    this.limit = limit;
  }
  
  public int getLimit() {
    return limit;
  }
}
