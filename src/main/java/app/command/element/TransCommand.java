/*
 * Trans command that carries a transaction operation character, a level and a reversible flag for
 * a named task.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

/*
 * The TRANS command.
 */
public class TransCommand extends XmlCommand implements Named {
  
  private String name;
  
  private char oper;

  private boolean reversible;

  private char level;

  @Override
  public String getName() {
    return name;
  }
  
  public void setOper(char oper) {
    this.oper = oper;
  }
  
  public char getLevel() {
    return level;
  }
  
  public char getOper() {
    return oper;
  }
  
  public boolean isReversible() {
    return reversible;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  public void setReversible(boolean reversible) {
    this.reversible = reversible;
  }

  public void setLevel(char level) {
    this.level = level;
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    // oper is always written, as the NUL character when it was never set.
    args.appendAttribute("oper", getOper());
    // reversible defaults to false, so reversible=0 is written unless setReversible(true) was
    // called, and true leaves the attribute out.
    if (!isReversible()) {
      args.appendAttribute("reversible", "0");
    }
    // The NUL character is the level field's default and means unset, so it suppresses the
    // attribute.
    if (getLevel() != '\0') {
      args.appendAttribute("level", getLevel());
    }
    return args.build();
  }

  @Override
  protected String getType() {
    return "trans";
  }
  
}
