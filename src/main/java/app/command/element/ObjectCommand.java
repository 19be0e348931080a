/*
 * Event command whose only extra content is a boolean flag; when the flag is set, a fixed object
 * attribute follows the task id and the event id.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

/*
 * the OBJECT command.
 */
public class ObjectCommand extends EventCommand {
  
  private boolean object;

  public ObjectCommand() {
    super(1020);
  }

  public void setObject(boolean object) {
    this.object = object;
  }
  
  public boolean isObject() {
    return object;
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    args.appendMagicEvent(getEventId());
    // When the flag is false the attribute is left out entirely, not written with some other
    // value.
    if (isObject()) {
      args.appendAttribute("object", "99999");
    }    
    return args.build();
  }
  

}
