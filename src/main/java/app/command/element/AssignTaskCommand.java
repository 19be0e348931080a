/*
 * Event command for a task assignment, with a destination data source given by number and optional
 * name, destination columns, task variables and a source data view. Callers fill it through
 * setters, and buildAttributes writes the task id, the fixed event id and then each attribute in a
 * set order. Whether it is sent at all follows EventCommand's shouldEmit, which checks the named
 * task.
 */
package app.command.element;

import app.data.view.Field;
import app.db.schema.DbField;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import java.util.ArrayList;

public class AssignTaskCommand extends EventCommand {

  private int     destDataSource;
  private String  taskVarList;
  private String  destDataSourceName;
  private String  destColumnList;
  /**
   * The source and destination field lists are only stored for callers; buildAttributes writes
   * neither of them.
   */
  private ArrayList<DbField> sourceFields;
  private String  sourceDataView;
  private ArrayList<Field> destFields;

  public AssignTaskCommand() {
    // Every instance carries the same event id, which buildAttributes writes through
    // appendMagicEvent.
    super(571);
  }


  
  
  public void setSourceFields(ArrayList<DbField> newSourceFields){  
    this.sourceFields = newSourceFields;
  }
  
  public void setSourceDataView(String newSourceDataView){
    this.sourceDataView=newSourceDataView;
  }
  
  public void setDestColumnList(String colList) {
    this.destColumnList = colList;
  }
  
  public void setDestDataSourceName(String dataSourceName){
    this.destDataSourceName = dataSourceName;
  }

  public void setTaskVarList(String taskVarList) {
    this.taskVarList = taskVarList;
  }
  
  public String getSourceDataView(){
    return this.sourceDataView;
  }
   
  public String getDestColumnList() {
    return destColumnList;
  }

  public int getDestDataSource() {
    return destDataSource;
  }

  public String getDestDataSourceName() {
    return destDataSourceName;
  }

  public ArrayList<DbField >getSourceFields() {
    return sourceFields;
  }

  public ArrayList<Field> getDestFields() {
    return destFields;
  }

  public String getTaskVarList() {
    return taskVarList;
  }

  public void setDestFields(ArrayList<Field> newDestFields){
    this.destFields=newDestFields;
  }


  public void setDestDataSource(int ds) {
    this.destDataSource = ds;
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {   
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    args.appendMagicEvent(getEventId());
    args.appendAttribute("taskVarList", getTaskVarList());
    // destDataSource is always written, as 0 if setDestDataSource was never called.
    args.appendAttribute("destDataSource", getDestDataSource());
    // A null or empty name leaves the destDataSourceName attribute out entirely, unlike the other
    // string attributes, which are appended whatever their value.
    if(!TextUtils.isNullOrEmpty(getDestDataSourceName()))
      args.appendAttribute("destDataSourceName", getDestDataSourceName());
    args.appendAttribute("destColumnList", getDestColumnList());
    args.appendAttribute("sourceDataView", getSourceDataView());
    return args.build();    
  }
}
