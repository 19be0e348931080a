package app.gui.subform;

import app.PaddedList;
import app.client.ClientManager;

import java.util.ArrayList;
import java.util.Iterator;

public class TaskList {
	private PaddedList tasks=new PaddedList();

	/**
	 * starts the tasks as appearing in the internal task-list.
	 * 
	 * @param data
	 *            - the parent mg-data
	 */
	public final void startTasks(MGData data, TaskSlots slots) {
		// Keeps creating tasks while the reader reports "task" as the next type; any other type or
		// null stops the loop.
		while (createTask(ClientManager.getInstance().getXmlReader()
				.readTagName(), data, slots))
			;
	}
	
	public final void removeTask(Task task) {
		tasks.remove(task);
	}
	
	private boolean createTask(String name, MGData mgData, TaskSlots slots) {
		if (null == name)
			return false;

		if (name.equals("task")) {
			ClientManager.getInstance();
			Task newTask = new Task();
			tasks.add(newTask);

			newTask.attachToParent(mgData, slots);
			return true;
		}

		return false;
	}

	public final ArrayList getTaskNames() {
		ArrayList taskNames = new ArrayList();
		Iterator iter = tasks.iterator();

		while (iter.hasNext())
			taskNames.add(((Task) iter.next())
					.getTaskName());

		return taskNames;
	}

	public final void addTask(Task subTask) {
		tasks.add(subTask);
	}

	public final Task findTask(String name) {
		for (int i = 0; i < tasks.size(); i++) {
			Task task = (Task) tasks.get(i);

			// A null id never matches, so the method returns null.
			if (name != null && name.equals(task.getTaskId()))
				return task;
		}

		return null;
	}

	public final Task getTaskAt(int idx) {
		if (idx < 0 || idx >= tasks.size())
			return null;
		return (Task) tasks.get(idx);
	}

	public final int getTaskCount() {
		return tasks.size();
	}
	
	public final void appendTasks(final StringBuilder builder) {
		// add all tasks state in the current task-list

		for (int taskIndex = 0; taskIndex < getTaskCount(); taskIndex++)
			getTaskAt(taskIndex).appendTaskXml(builder);
	}
	
	/**
	 * places the task at the given index, growing the list when needed.
	 */
	public final void setTaskAt(Task task, int index)
	{	if (tasks.size() <=  index)
			tasks.setSize(index + 1);
		tasks.set(index, task);
	}
}
