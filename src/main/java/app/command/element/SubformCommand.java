/*
 * Event command that opens a subform. It takes its location from UserSortCommand, writes that
 * location as the real-refresh attribute, and adds the subform task name.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

/*
 * SUBFORM command.
 */
public class SubformCommand extends UserSortCommand {

  private String subformTask;
  /**
   * The enabled flag is only kept for callers; buildAttributes does not write it.
   */
  private boolean enabled;


  public SubformCommand() {
    // Passes a fixed number to the UserSortCommand constructor.
    super(432);
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    args.appendMagicEvent(getEventId());
    args.appendRealRefresh(getLocation());
    args.appendAttribute("subform_task", getSubformTask());
    return args.build();
  }

  public void setSubformTask(String subformTask) {
    this.subformTask = subformTask;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getSubformTask() {
    return subformTask;
  }
}
