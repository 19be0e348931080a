/*
 * Expand command that names a tree path for a task, with the values and null markers along that
 * path. All three are written as plain string attributes, in the order path, values, null markers.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class ExpandCommand extends XmlCommand implements Named {

  private String name;

  private String treeIsNulls;

  private String treePath;

  private String treeValues;

  /**
   * The constructor is package-private, so only code in app.command.element can create instances.
   * Every field starts as null and is filled through setters before serialization.
   */
  ExpandCommand() {
  }

  @Override
  public String getName() {
    return name;
  }

  public void setTreeIsNulls(String treeIsNulls) {
    this.treeIsNulls = treeIsNulls;
  }

  public void setTreePath(String newTreePath) {
    this.treePath = newTreePath;
  }

  public void setTreeValues(String newTreeValues) {
    this.treeValues = newTreeValues;
  }

  
  
  public String getTreeIsNulls() {
    return this.treeIsNulls;
  }

  public String getTreePath() {
    return treePath;
  }

  public String getTreeValues() {
    return treeValues;
  }


  public void setName(String name) {
    this.name = name;
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    // These three strings are passed through as given. Nothing here checks that the path, values
    // and null markers line up.
    args.appendAttribute("treePath", getTreePath());
    args.appendAttribute("treeValues", getTreeValues());
    args.appendAttribute("treeIsNulls", getTreeIsNulls());
    return args.build();
  }

  @Override
  protected String getType() {
    return "expand";
  }
  
}
