/*
 * Holds the value and reserved flag of one setting and reads them from, or writes them to, the XML
 * form of a setting element. resolve reads the attributes of the current element up to "/>". Its
 * result tells the caller whether to keep the key's case, uppercase the key, delete the entry or
 * report a failure. getName writes back the escaped value with writeToINI=F.
 */
package app.env.config;

import app.command3.ParseResult;
import app.command3.Resolver;
import app.device.xml.XmlParser;

import com.prirara.java.elemnts.TextUtils;

public class SettingValue implements Resolver {

  private String value;
  private Boolean reserved;

  public SettingValue() {
    reserved = false;
  }

  @Override
  public String getName() {
    return "value=\"" + XmlParser.escape(value) + "\" writeToINI=F";
  }

  public boolean isReserved() {
    return reserved;
  }

  @Override
  public String toString() {
    return value;
  }

  @Override
  public ParseResult resolve(String key, XmlParser parser) {
    int pos, third;
    String xml = parser.getXml();
    int end = xml.indexOf("/>", parser.getPosition());
    pos = TextUtils.indexOfInRange(xml, "value=\"", parser.getPosition(), end - parser.getPosition());
    if (pos != -1) {
      pos = pos + 7;
      third = TextUtils.indexOfInRange(xml, "reserved=\"", parser.getPosition(), end - parser.getPosition());
      if (third != -1) {
        end = xml.indexOf("reserved=\"", pos) - 2;
      } else {
        // Without reserved, the value ends at the last quote before "/>", which drops the closing quote.
        end = xml.lastIndexOf('"', end - 1);
      }
      this.value = XmlParser.unescape(xml.substring(pos, end).trim());

      if (third != -1) {
        third = third + 10;
        // Only an uppercase 'Y' as the first character of the reserved attribute sets the flag.
        this.reserved = xml.charAt(third) == 'Y' ? true : false;
      } else {
        this.reserved = false;
      }
      // Logical names keep their case (OK); every other key is uppercased (TOUPPER).
      parser.setPosition(end);
      if (key.startsWith("[MAGIC_LOGICAL_NAMES]")) {
        return ParseResult.OK;
      }
      return ParseResult.TOUPPER;

    }
    // An element without a value attribute but containing "removed" asks for the entry to be
    // deleted; otherwise resolving fails.
    pos = TextUtils.indexOfInRange(xml, "removed", parser.getPosition(), end - parser.getPosition());
    if (pos != -1) {
      return ParseResult.DELETE;
    }
    return ParseResult.FAILED;
  }

  public SettingValue(String value) {
    this.value = value;
    this.reserved = false;
  }

}
