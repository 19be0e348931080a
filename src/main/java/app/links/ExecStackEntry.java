/*
 * Holds a task id, handler id and operation index for one ExecStack record. equals and hashCode
 * use all three fields, which lets ExecStack compare stacks entry by entry.
 */
package app.links;

public class ExecStackEntry 
{
	
	private String taskId;
	private String handlerId;
	private int operIdx;

	public ExecStackEntry(String taskId, String handlerId, int operIdx) 
	{
		setTaskId(taskId);
		setHandlerId(handlerId);
		setOperIdx(operIdx);
	}
	
	public final String getHandlerId() 
	{
		return handlerId;
	}

	public final void setTaskId(String taskId) 
	{
		this.taskId = taskId;
	}

	public final String getTaskId() 
	{
		return taskId;
	}

	@Override
	public boolean equals(Object obj) 
	{
		ExecStackEntry entry = (ExecStackEntry)obj;
		
		if (entry == null)
			return false;
		
		// Ids are compared with String.equals and the index numerically, so separate instances
		// with equal values match.
		return entry.getHandlerId().equals(handlerId) && entry.getTaskId().equals(taskId) && entry.getOperIdx() == operIdx;
	}

	@Override
	public int hashCode() 
	{
		// Hashes the same fields that equals compares.
		return java.util.Objects.hash(taskId, handlerId, operIdx);
	}

	public final void setHandlerId(String handlerId) 
	{
		this.handlerId = handlerId;
	}

	public final int getOperIdx() 
	{
		return operIdx;
	}

	public final void setOperIdx(int operIdx) 
	{
		this.operIdx = operIdx;
	}
}
