/*
 * Turns a task-info XML document into EntryListener callbacks. Elements other than taskinfo go to
 * a TaskIdParser, whose callback sets currentKey. Each taskinfo element then reports that latest
 * key, with its URL as name, its default tag list as content and its execution right index as
 * revision. A task id must therefore come before its taskinfo element.
 */
package app.schema.load;

import app.command3.XmlParser;
import app.common.Listener;
import app.bridge.CallbackHub;
import app.task.schedule.TaskId;
import app.task.schedule.TaskIdParser;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.Iterator;

public class TaskInfoHandler implements Listener
{
	TaskIdParser reader;
	private final EntryListener listener;

	public interface EntryListener
	{
		public void onEntry(TaskId key, String name, String content, int revision);
	}

	public TaskInfoHandler(final EntryListener source)
	{
		TaskIdParser.TaskIdListener listener = new TaskIdParser.TaskIdListener()
		{
			@Override
			public void onTaskId(TaskId taskId)
			{
				setCurrentKey(taskId);
			}
		};

		this.listener = source;
		reader = new TaskIdParser(listener);
	}

	public void parse(byte[] xml)
	{
		new XmlParser(this).parseDocument(xml);
	}

	@Override
	public void onResult(String tag, String value, NamedValuesList attributes)
	{
		if (tag.equals("taskinfo"))
		{
			String defaultTagList = "";
			String taskUrl = "";
			int executionRightIdx = 0;

			// Defaults are empty strings and 0. The loop stops at the first unrecognised
			// attribute, so any attributes after it keep their defaults.
			for (Iterator<NamedValues> i = attributes.iterator(); i.hasNext();)
			{
				String name = i.next().getName();

				if (name.equals("defaultTagList"))
					defaultTagList = app.device.xml.XmlParser.unescape(attributes.getJoinedValues(name));
				else if (name.equals("taskURL"))
					taskUrl = app.device.xml.XmlParser.unescape(attributes.getJoinedValues(name));
				else if (name.equals("executionRightIdx"))
					executionRightIdx = app.device.xml.XmlParser.parseIntTrimmed(attributes.getJoinedValues(name));
				else
				{
					CallbackHub.logFine("There is no such tag in TaskInfoTable class. Insert case to "
							+ "TaskInfoTable.endElement() for: " + name);
					break;
				}
			}
			listener.onEntry(currentKey, taskUrl, defaultTagList, executionRightIdx);
		}
		else
		{
			reader.onResult(tag, value, attributes);
		}

	}

	/**
	 * Null until the parser reports a first id.
	 */
	TaskId currentKey;

	void setCurrentKey(TaskId currentKey)
	{
		this.currentKey = currentKey;
	}

}
