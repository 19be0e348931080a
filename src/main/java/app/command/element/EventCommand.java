package app.command.element;

import app.gui.subform.DataManager;
import app.gui.subform.Task;
import com.prirara.java.elemnts.Holder;

/*
 * Command which has simple arguments -- a task name etc.
 */
public class EventCommand extends XmlCommand implements Named {

  private String name;

  private int eventId;

  private int sequence;

  // id of the client record the event refers to
  private int clientRecId;

  public EventCommand(int eventId) {
    setEventId(eventId);
  }

  protected void setEventId(int eventId) {
    this.eventId = eventId;
  }

  @Override
  public String getName() {
    return name;
  }
  
  public void setSequence(int sequence) {
    this.sequence = sequence;
  }
  
  /**
   * Emitted when there is no name, when no task has that name, or when the named task is
   * cancelable; otherwise it is suppressed.
   */
  @Override
  protected boolean shouldEmit() {
    // The lookup runs twice and its result is cast to Task, so findTask must return a Task
    // whenever it is non-null.
    return getName() == null || DataManager.getInstance().findTask(getName()) == null ||
      ((Task) DataManager.getInstance().findTask(getName())).isCancelable();
  }
  
  public void setClientRecId(int clientRecId) {
    this.clientRecId = clientRecId;
  }

  public int getClientRecId() {
    return clientRecId;
  }

  public int getSequence() {
    return this.sequence;
  }
  
  public int getEventId() {
    return eventId;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    args.appendMagicEvent(getEventId());
    return args.build();
  }

  @Override
  protected String getType() {
    return "event";
  }
}
