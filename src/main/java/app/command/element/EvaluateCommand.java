/*
 * Evaluate command that asks for the expression at a given index to be evaluated for a named task,
 * optionally with an expected result type and a source task. buildAttributes always writes expidx,
 * writes exptype only for a type other than NONE, and writes mprg_source only when a source task
 * is set.
 */
package app.command.element;

import app.common.FieldType;
import app.gui.subform.Task;
import com.prirara.java.elemnts.Holder;

public class EvaluateCommand extends XmlCommand implements Named {

  private String name;

  private int expIdx;
  
  /**
   * This starts as null, which is not NONE, so a type must be set before serializing or getCode
   * fails.
   */
  private FieldType expType;

  private int expSuffix;

  private Task mprgSource;
  

  public EvaluateCommand() {
    // Integer.MIN_VALUE marks no suffix, and any value of 0 or below leaves exptype as the bare
    // type code.
    setExpSuffix(Integer.MIN_VALUE);
  }

  @Override
  public String getName() {
    return name;
  }

  public void setExpIdx(int expIdx) {
    this.expIdx = expIdx;
  }
  
  public void setExpSuffix(int expSuffix) {
    this.expSuffix = expSuffix;
  }
  
  public int getExpIdx() {
    return this.expIdx;
  }
  
  public FieldType getExpType() {
    return this.expType;
  }

  public int getExpSuffix() {
    return this.expSuffix;
  }
  
  public Task getMprgSource() {
    return mprgSource;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  public void setExpType(FieldType expType) {
    this.expType = expType;
  }
  
  public void setMprgSource(Task mprgSource) {
    this.mprgSource = mprgSource;
  }
  
  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    args.appendAttribute("expidx", getExpIdx());
    if (getExpType() != FieldType.NONE) {
      // Example: a type whose code is the character A with suffix 5 gives exptype A5, while the
      // default suffix gives just A.
      String exptype = (getExpSuffix() > 0 ? "" + getExpSuffix() : "");
      args.appendAttribute("exptype", (char) getExpType().getCode() + exptype);
    }
    if (getMprgSource() != null) {
      args.appendAttribute("mprg_source", getMprgSource().getName());      
    }
    return args.build();
  }
  
  @Override 
  protected String getType() {
    return "evaluate";
  }

}
