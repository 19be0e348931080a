/*
 * Command that carries one input parameter, writes it escaped as its only attribute, and declares
 * that it has no focus list.
 */
package app.command.element;

import app.device.xml.XmlParser;
import com.prirara.java.elemnts.Holder;

public class InputParamCommand extends XmlCommand {

  private String inputParam;

  InputParamCommand() {
  }

  public void setInputParam(String newInputParam) {
    this.inputParam = newInputParam;
  }
  
  public String getInputParam() {
    return this.inputParam;
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    // The attribute string is built by hand, with a leading space, instead of through
    // ArgumentBuilder.
    return " iniputParam=\"" + XmlParser.escape(getInputParam()) + "\"";
  }

  @Override
  protected String getType() {
    return "iniputForceWrite";
  }
  @Override
  protected boolean hasFocusList() {
    return false;
  }
}
