/*
 * Execoper command that asks for one operation of a task's handler to run, chosen by handler id
 * and operation index, with an optional step, value and check-only flag. After initExecutor builds
 * an execution stack, that stack is written as the element's closing tail, and handler id and
 * operation index are left out of the attributes because the stack's first pushed entry holds
 * them.
 */
package app.command.element;

import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.links.ExecStack;
import app.links.Operation;
import app.device.xml.XmlParser;
import com.prirara.java.elemnts.Holder;

public class ExecOperCommand extends XmlCommand implements Named {

  private String  name;
  private String  handlerId;
  private int     operIdx;
  
  private int     step;
  private String  value;
  
  private Task    operand;
  private Operation target;
  private boolean checkOnly;
  /**
   * This is package-private and stays null until initExecutor runs, and an empty stack counts the
   * same as none.
   */
  ExecStack executor;
  
  public ExecOperCommand() {
    // Integer.MIN_VALUE stands for no step and is passed to appendDitIdx unchanged.
    setStep(Integer.MIN_VALUE);
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  public void setHandlerId(String handlerId) {
    this.handlerId = handlerId;
  }
  
  public void setStep(int step) {
    this.step = step;
  }
  
  public void setOperIdx(int operIdx) {
    this.operIdx = operIdx;
  }
  
  /* Serialized execution stack, or null when there is none. */
  @Override
  protected String closingTail()  {
    String xml = null;
    // Null comes back both when no stack was built and when the stack has no entries.
    if (executor != null && !executor.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      executor.appendXml(sb);
      xml = sb.toString();
    }
    return xml;
  }

  public boolean isCheckOnly() {
    return checkOnly;
  }

  public int     getStep()    {
    return step;
  }
  
  public String  getHandlerId()  {
    return handlerId;
  }
  
  public Task    getOperand()    {
    return operand;
  }
  
  public int getOperIdx() {
    return operIdx;
  }
  
  public Operation getTarget() {
    return target;
  }
  
  public String  getValue()     {
    return value;
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setCheckOnly(boolean checkOnly) {
    this.checkOnly = checkOnly;
  }

  public void setOperand(Task operand) {
    this.operand = operand;
  }

  public void setTarget(Operation target) {
    this.target = target;
  }
  /**
   * Pushes this command's own entry first and then every entry of refs. Name, handler id and
   * operation index are read here, so they must be set before this call.
   */
  public void initExecutor(ExecStack refs) {
    executor = new ExecStack();
    executor.pushEntry(DataManager.getInstance().translate(getName()), getHandlerId(), getOperIdx());
    executor.pushAll(refs);
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    // This uses the same test as closingTail, so the attributes and the tail agree on whether a
    // stack is present.
    boolean exec = (executor != null && !executor.isEmpty());
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    if (getHandlerId() != null && exec == false) {
      args.appendAttribute("handlerid",  getHandlerId());
    }
    // operIdx defaults to 0, not MIN_VALUE, so it is written unless it was set to MIN_VALUE on
    // purpose.
    if (getOperIdx() > Integer.MIN_VALUE && exec == false) {
      args.appendAttribute("operidx",  getOperIdx());
    }
    args.appendDitIdx(getStep());
    // A null value leaves out val, but an empty string still writes it.
    if (getValue() != null) {
      args.appendAttribute("val", XmlParser.escape(getValue()));
    }
    if (isCheckOnly()) {
      args.appendAttribute("checkOnly", "1");
    }
     
    return args.build();
  }
  
  @Override
  protected String getType() {
    return "execoper";
  }
}
