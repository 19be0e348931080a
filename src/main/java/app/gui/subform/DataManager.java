package app.gui.subform;

import app.client.ClientManager;
import app.command.CommandMarker;
import app.command.element.CommandFactory;
import app.field.DataView;
import app.links.AttributeSetter;
import app.command3.FlowMonitorQueue;
import app.task.schedule.BaseTask;
import app.task.schedule.TaskDescriptor;
import app.task.schedule.TaskFinder;
import app.common.CommonUtils;
import app.common.Filter2;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton registry of MGData slots indexed by position; slots may hold null after deletion, so
 * every lookup checks for null before use.
 */
public class DataManager implements TaskFinder 
{
	private static DataManager 	 instance=null;
	private MGData mainData = null;
	private final ArrayList<MGData> dataList = new ArrayList<MGData>();
	private int taskIndex;
	private int subIndex;
	private int activeIndex;

	/**
	 * made private in order to enforce singleton instantiation.
	 */
	private DataManager()
	{
		;
	}

	public static DataManager getInstance()
	{	if (instance==null)
		{	synchronized (DataManager.class)
			{	if (instance==null)
					instance= new DataManager();
			}
		}
		return instance;
	}
	
	/**
	 * drops the singleton instance, so the next getInstance() call creates a new one.
	 */
	public static void clearInstance()
	{	if (instance!=null)
			instance=null;
	}
	
	/**
	 * 
	 * @param data - the given MGData object to be considered as the main one.
	 */
	public final void setMainData(MGData data) 
	{	this.mainData = data;	
	}

	public final int indexOfData(MGData data)
	{	return (dataList.indexOf(data));		
	}

	public final MGData getMainData() 
	{	return mainData;	
	}

	public final void setActiveIndex(int index) 
	{	activeIndex=index;
	}

	/**
	 * the function searches the 'data array' for a free (null) item and returns its index.
	 */
	public final int findFreeIndex()
	{	int index;
		// Returns the first null slot, or the list size when none is free, which setData accepts
		// as an append position.
		for (index=0; (index < dataList.size()) && (dataList.get(index)!=null); index++);
		return index;
	}
	
	public final MGData getActiveData() 
	{	return getData(getActiveIndex());
	}
	
	/**
	 * iterate over MGDatas
	 */
	public final Task nextTask() 
	{	MGData data=getData(taskIndex);
		// A null slot at taskIndex ends the iteration, so a deleted slot in the middle stops
		// nextTask before later slots are visited.
		if(data==null)
			return null;
		// subIndex is the position inside the current MGData; it is reset to 0 when moving to the
		// next slot.
		Task task=data.getTask(subIndex);
		
		// none at current tasks set, move to the next tasks set.
		if (task==null)
		{	// find next data, until it is not empty.
			while ((++taskIndex < getDataCount()) && (getData(taskIndex)==null));
			
			subIndex=0;
			// iterate recursively on the next tasks set.
			return nextTask();
		}
		
		// Advanced only after a task is found, so the next call returns the following task of the
		// same MGData.
		subIndex++;
		return (task);
	}

	public final int getDataCount() 
	{	return dataList.size();
	}

	public final int getActiveIndex() 
	{	return activeIndex;
	}
	
	/**
	 * iterates over all the DataViews in the application and invokes 
	 * on each one of them a matching callback.
	 */
	public final void refreshAllViews() 
	{	int dataIndex;
		for (dataIndex = 0; dataIndex < getDataCount(); dataIndex++)
		{	MGData data = getData(dataIndex);
			if (data!=null)
			{	int taskIndex;
				for (taskIndex = 0; taskIndex < data.getTaskCount(); taskIndex++)
				{	BaseTask task = data.getTask(taskIndex);
					if (task!=null)
						((DataView)task.getDataView()).processPendingAction(); // the action a server answer left pending
				}
			}
		}
	}	
	
	/**
	 * Must be called before a nextTask loop, because the iterator state is shared by all callers
	 * of this singleton.
	 */
	public final void resetIterator() 
	{	taskIndex=0;
		subIndex=0;
	}	

	/**
	 * releases the active task of every MGData whose active task is neither started nor offline.
	 */
	public void removeIdleTasks()
	{	for (int mgDataIndex = 0; mgDataIndex < dataList.size(); mgDataIndex++)
		{	MGData data = dataList.get(mgDataIndex);
		
			// seems to be enough to check the active task only
			if ((data!=null)&&(!data.isFilled()))
			{	Task task = data.findActiveTask();
				// Only the active task is checked; findActiveTask is assumed to return non-null
				// for an unfilled MGData.
				if (!(task.isStartedFlag() || task.isOffline()))
					releaseTask(data.findActiveTask());
			}
		}
	}
	
	/**
	 * finds a task in any of the MGDatas.
	 */
	@Override
	public final TaskDescriptor findTask(String id)
	{	TaskDescriptor taskObj=null;
		
		// Stops at the first MGData that yields a match, so earlier indexes win when ids repeat.
		for (int dataIndex=0; (dataIndex < getDataCount()) && (taskObj==null); dataIndex++)
		{	MGData data = getData(dataIndex);
			if (data!=null)
				taskObj = data.findTaskById(id);
		}
		return taskObj;
	}

	/**
	 * Finds task to delete according to the given data and if necessary deletes child tasks.
	 */
	public final void deleteData(int index) throws Exception
	{
		// Index must be within the current list size; an out-of-range index throws, while a null
		// slot just returns.
		if (index<0 || index>=getDataCount())
			throw new Exception("in deleteMGData() illegal index: "+ index);

		MGData data = getData(index);
		if (data==null) 
			return;
		
		// Slot 0 and parentless data are never cleared here, yet their children are still deleted
		// below.
		if (index>0 && data.getParent()!=null) 
		{	
			dataList.set(index, null);
			app.client.GuiController.removeWindow(index);
		}
		//delete child tasks if any
		for (int i=0;i<getDataCount(); i++) 
		{
			MGData temp = getData(i);
			// Recursion removes descendants; the loop rereads getDataCount because deleting never
			// shrinks the list, only nulls slots.
			if (temp!=null && temp.getParent()==data)
				deleteData(i);
		}
	}
	
	public final MGData getData(int index)
	{	return (index>=0 && index<getDataCount() ? dataList.get(index) : null);
	}
	
	/**
	 * Returns true if there is at least one data in one of the tasks that is currently on busy state.
	 */
	public boolean hasBusyData()
	{
		boolean hasBusyTask = false;
		for (MGData data : dataList)
		{
			// Reassigned each pass, but the break right after a true value keeps the result
			// correct.
			hasBusyTask = data != null && data.isBusy();
			if (hasBusyTask)
				break;
		}
		return hasBusyTask;
	}
	
	/**
	 * index may equal the size to append; a larger index throws, rethrown unchecked through
	 * sneakyThrow.
	 */
	public final void setData(MGData data, int index, boolean isMain)
	{ 
		try 
		{	if (index< 0 || index > getDataCount())
				throw new Exception("Illegal MGData requested");

			if (isMain)
				setMainData(data);
			
			if (index == getDataCount()) 
			{	dataList.add(data);
			} 
			else 
			{	// remove old data if possible
				MGData old = getData(index);
				// An unfilled old MGData has its active task stopped and is marked filled before
				// it is replaced.
				if ((old==null)||old.isFilled())
					dataList.set(index,data);
				else 
				{	Task activeTask = old.findActiveTask();
					if (activeTask != null)
						activeTask.stopProcessing();
					old.markFilled();
					dataList.set(index,data);
				}
			}			
		} 
		catch (Throwable e)
		{	throw sneakyThrow(e);
		}
	}
	
	/**
	 * releases the content of every MGData.
	 */
	public void releaseAll()
	{	
				for (int mgDataIndex = 0; mgDataIndex < getDataCount(); mgDataIndex++) 
				 {	
					MGData data = getData(mgDataIndex);
					if(data != null)
					{
					data.getContent().clear();
					}
				 }
	}
	
	/**
	 * returns the name of the task found for the given text, or the text itself when no task is found.
	 */
	public final String translate(String text)
	{	TaskDescriptor task;
		
		task = findTask(text);
		if (task!=null)
			text = task.getTaskName();
		return text;
	}

	/**
	 * this is the core recursive method that traverses the object graph.
	 * the task passed is released. its children if exist, are to be released recursively.
	 */
	private boolean releaseTask(Task task)
	{	boolean found=false;
		
		if (task.hasChildren())
		{	int i=0;
			// The index is advanced only when the child was not released, since a released child
			// may be removed from the children list.
			while (i < task.getChildren().getTaskCount())
				if (!releaseTask(task.getChildren().getTaskAt(i)))
					i++;
		}
		
		// a task that is not nested gets a command queued on its MGData.
		if (!(task.isNested()))
		{	MGData data = task.getTaskList();
			CommandMarker outgoing = CommandFactory.createNamed(task.getTaskName());
			data.getCommands().add(outgoing);
			data.getCommands().flush((AttributeSetter) null);
			found=true;
		}
		return found;
	}

	/**
	 * searches all the MGDatas for the task with the given 'tag'
	 */
	@Override
	public final TaskDescriptor findTask(long descriptor, int tag)
	{	TaskDescriptor taskObj=null; 
		
		for (int dataIndex=0; (dataIndex < getDataCount()) && (taskObj==null); dataIndex++)
		{	MGData data = getData(dataIndex);
			if (data!=null)
				taskObj = data.findTaskByTag(tag);
		}
		return taskObj;
	}
	
	/**
	 * The descriptor argument is ignored by the tag search, so -1 is passed.
	 */
	public final Task getTask(int tag)
	{	return (Task)findTask(-1, tag);
	}

	// a task by its tag, which callers also call its id or name

	public final Task getTask(String tag)
	{	return (Task)findTask(tag);
	}

	public final Task getTaskById(String id)
	{	return (Task)findTask(id);
	}

	public final Task getTaskByName(String name)
	{	return (Task)findTask(name);
	}

	public final Task findTaskByName(String name)
	{	return (Task)findTask(name);
	}

	public final MGData getCurrentData()
	{	return getActiveData();
	}
	
	/**
	 * appends the state of every MGData that is not filled, followed by the flow monitor queue.
	 */
	public final void appendState(StringBuilder builder, boolean isRefreshMode)
	{	for (int dataIndex=0; dataIndex < getDataCount(); dataIndex++)
		{	MGData data=getData(dataIndex);
			if (data!=null && !data.isFilled())
				data.appendTo(builder, isRefreshMode);
		}
		FlowMonitorQueue.getInstance().writeXml(builder);
	}

	/**
	 * the search is performed on the entire object graph, collecting the tasks whose tag
	 * equals the name of the given task.
	 */
	public final ArrayList<Task> findTasksByName(Task task)
	{	ArrayList<Task> tasks= new ArrayList<Task>();
		Task sibling;
		String name=task.getTaskName();
		
		// Resets the shared iterator, so calling this during another nextTask loop restarts that
		// loop.
		resetIterator();
		while ((sibling=nextTask())!=null)
			if (name.equals(sibling.getTaskTag()))
				tasks.add(sibling);
		return tasks;
	}
	
	public List<Task> findTasks(Filter2<Task> filter) {
		
		List<Task> selectedTasks = new ArrayList<Task>();
		for (MGData data : dataList)
		{
			if (data == null || data.isFilled())
				continue;
			
			for (int i = 0; i < data.getTaskCount(); i++)
			{
				Task task = data.getTask(i);
				if (task != null && filter.accept(task))
					selectedTasks.add(task);
			}
		}
		
		return selectedTasks;
	}
	
	/**
	 * provide the main MGData structure (where to keep global variables). this method can assume that 
	 * there is already a MGData object at indexed 0, and therefore when its form is active MGData
	 * on index 1 will be taken, or when the form is not active first MGData is returned.
	 * It assumed that the tasks exists.
	 */
	public MGData getOrCreateMain() 
	{
		// Requires MGData 0 and the task with tag 0 to exist and that task to live on MGData 0.
		CommonUtils.assertWithMessage("The main program must be processed before invoking this method.", dataList.size() > 0);
		Task mainTask = getTask(0);
		CommonUtils.assertWithMessage("The main program must be processed before invoking this method.", mainTask != null);
		
		final int MAIN_PROGRAM_MGDATA_INDEX = 0;
		CommonUtils.assertWithMessage("Main program is expected to be on MGData 0. Is this an error?",
				mainTask.getMgdIndex() == MAIN_PROGRAM_MGDATA_INDEX);
		
		// Form inactive: slot 0 holds the globals; otherwise slot 1 is used, created and made main
		// when absent.
		if (!mainTask.isFormActive())
			return dataList.get(0);

		else if (dataList.size() >= 2)		
			return (dataList.get(1));
		
		// create it
		final boolean IS_CLIENT = false;
		MGData mainData = new MGData((1), null, IS_CLIENT);
		// Index 1 is valid here because the list has exactly one element at this point, so this
		// appends.
		setData(mainData, 1, true);	
		
		return mainData;
	}
	
	public static interface TaskVisitor {
		void visit(Task task, Object now);
	}

	public void forEachTask(TaskVisitor visitor, Object now) {
		// Tasks are collected first so the visitor may change the MGData lists without disturbing
		// the iteration.
		List<Task> tasks = new ArrayList<Task>();
		for (MGData data : dataList)
		{
			 if (data != null)
			 {
				 for (int i = 0; i < data.getTaskCount(); i++)
				 {
					 Task task = data.getTask(i);
					 tasks.add(task);
				 }
			 }
		}
		for (Task task : tasks)
			visitor.visit(task, now);
	}

	/** The main program of the component with the given index, looked up in every MGData. */
	public final Task getProgram(int ctlIdx)
	{	for (int dataIndex = 0; dataIndex < getDataCount(); dataIndex++)
		{	MGData data = getData(dataIndex);
			if (data != null)
				for (int taskIndex = 0; taskIndex < data.getTaskCount(); taskIndex++)
				{	Task task = data.getTask(taskIndex);
					if (task != null && task.isMainProg() && task.getCtlIdx() == ctlIdx)
						return task;
				}
		}
		return null;
	}

	// set while closeAll closes the tasks
	private boolean closing;

	public final boolean isClosing()
	{	return closing;
	}

	/** Closes the tasks of every MGData that are still open, the last MGData first. */
	public final void closeAll()
	{	closing = true;
		try
		{	for (int dataIndex = getDataCount() - 1; dataIndex >= 0; dataIndex--)
			{	MGData data = getData(dataIndex);
				if (data != null)
					// closing a task also takes its sub-tasks out of the list
					for (int taskIndex = data.getTaskCount() - 1; taskIndex >= 0; taskIndex = Math.min(taskIndex, data.getTaskCount()) - 1)
					{	Task task = data.getTask(taskIndex);
						if (task != null && !task.isFinished())
							task.closeTask();
					}
			}
		}
		finally
		{	closing = false;
		}
	}

	// rethrows the given throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{	throw (T) thrown;
	}
}
