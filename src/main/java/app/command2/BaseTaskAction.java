/*
 * Base for command actions tied to a task. It keeps the task id, a mode index that is reported as
 * the code, an old id and a target name, set from named attributes or by subclasses.
 */
package app.command2;

import app.command.Command;
import app.common.TextUtils;

public abstract class BaseTaskAction implements Command {

	private String oldId = null;

	private String taskId;

	private int index;

	private String targetName;

	@Override
	public void setMode(int index) {
		this.index = index;	
	}

	@Override
	public boolean isActive() {
		// The action counts as active only after an oldid attribute has been received.
		return this.oldId!=null;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isReady() {
		return true;
	}


	@Override
	public int getCode(){
		return this.index;
	}

	@Override
	public String getName(){
		return this.taskId;
	}

	protected void setTaskId(String name) {
		this.taskId = name;
	}

	protected void setTargetName(String value){
		this.targetName = value;
	}

	@Override
	public void setAttribute(String attr, String value) {
		// Unknown attribute names are ignored here, so subclasses forward to this method whatever
		// they do not handle.
		if (attr.equals("taskid")){
			this.taskId = value;
		} else if (attr.equals("oldid")){
			this.oldId = TextUtils.trimTrailing(value);
		}
	}

}
