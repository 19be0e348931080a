/*
 * Event command that requests a generation, with an output type, a destination data source, task
 * variables and the indexes of the selected destination fields. It is written after the task id
 * and the fixed event id.
 */
package app.command.element;

import app.common.FileType;
import com.prirara.java.elemnts.Holder;

public class GenerateCommand extends EventCommand {

  private String    generation;
  private String    taskVarList;
  private FileType  outputType;
  private int       destDataSource;
  private String    selectedFieldIndexes;

  public GenerateCommand() {
    // Every generate command carries this same event id.
    super(563);
  }

  public void setOutputType(FileType type) {
    this.outputType = type;
  }

  public void setGeneration(String generation) {
    this.generation = generation;
  }

  public void setDestDataSource(int ds) {
    this.destDataSource = ds;
  }

  public void setTaskVarList(String taskVarList) {
    this.taskVarList = taskVarList;
  }
  
  public int getDestDataSource() {
    return destDataSource;
  }

  public String getGeneration() {
    return generation;
  }
  
  public String getSelectedFieldIndexes() {
    return selectedFieldIndexes;
  }

  public FileType getOutputType() {
    return outputType;
  }

  public String getTaskVarList() {
    return taskVarList;
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {   
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    args.appendMagicEvent(getEventId());
    args.appendAttribute("generation", getGeneration());
    args.appendAttribute("taskVarList", getTaskVarList());
    // outputType must be set first: its code is cast to char and written as one character, and a
    // null type fails here.
    args.appendAttribute("outputType", (char)getOutputType().getCode());
    // destDataSource goes out even when unset, as 0.
    args.appendAttribute("destDataSource", getDestDataSource());
    // This is the string given to setSelectedFieldIndexes, passed through unchanged.
    args.appendAttribute("listOfIndexesOfSelectedDestinationFields", getSelectedFieldIndexes());

    return args.build();
  }

  public void setSelectedFieldIndexes(String selectedDestFieldIndexes) {
    this.selectedFieldIndexes = selectedDestFieldIndexes;
  }
}
