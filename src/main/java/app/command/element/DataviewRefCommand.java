/*
 * Data-view command that refers to rows by index and count or by key, and carries a value and a
 * text alongside. The operation code is fixed when it is built, and every other field has a plain
 * setter and getter.
 */
package app.command.element;

import app.dataview.OperationCode;

public class DataviewRefCommand extends DataviewCommand {
  
  /**
   * index and count start at 0, and key, value and text start as null, until they are set.
   */
  private int index;
  private int count;
  private String key;
  private String value;
  private String text;

  public DataviewRefCommand(OperationCode src) {
    // The source must be given up front because the class has no no-argument constructor.
    setSource(src);
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setCount(int count) {
    this.count = count;
  }
  
  public void setKey(String key) {
    this.key = key;
  }
  
  public String getValue() {
    return value;
  }
  
  public String getText() {
    return text;
  }
  
  public int getIndex() {
    return index;
  }
  
  public int getCount() {
    return count;
  }
  
  public String getKey() {
    return key;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setText(String text) {
    this.text = text;
  }
}
