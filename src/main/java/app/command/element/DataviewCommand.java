/*
 * Base for data-view operations that exist only in memory. The source operation code and a name
 * travel with the command, but it never produces XML: shouldEmit returns false, getType throws,
 * and buildAttributes fails an assertion.
 */
package app.command.element;

import app.common.CommonUtils;
import app.dataview.OperationCode;
import com.prirara.java.elemnts.Holder;

/*
 * All commands implementing the Dataview operations.
 */
public class DataviewCommand extends XmlCommand implements Named {
  
  private OperationCode source;
  
  private String name;
  
  public void setSource(OperationCode source) {
    this.source = source;
  }

  @Override
  protected String getType() {
    // There is no element type, because the command is never emitted.
    throw new UnsupportedOperationException();
  }

  public OperationCode getSource() {
    return source;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    // Passing false makes this check fail with its message, so reaching serialization counts as a
    // programming error.
    CommonUtils.assertWithMessage("Dataview commands need not be serialized", false);
    return null;
  }
  
  @Override
  protected boolean shouldEmit() {
    return false;
  }
}
