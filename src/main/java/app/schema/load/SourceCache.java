/*
 * Caches task entries (a name, a content string and a revision) by TaskId in one static Hashtable,
 * so every SourceCache instance sees the same entries. load empties the table and refills it
 * through TaskInfoHandler, whose callback calls store for each entry. store also asks
 * SourceManager to read the entry's named source. ensureLoaded combines the stored revisions with
 * the client's user rights to decide access for program tasks.
 */
package app.schema.load;

import app.client.ClientManager;
import app.source.SourceManager;
import app.common.CommonUtils;
import app.device.xml.XmlParser;
import app.task.schedule.TaskId;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SourceCache
{
	private  class CacheEntry
	{
		private String content;
		private String name;
		private int revision;

		public CacheEntry(String name, String content, int revision)
		{
			setName(name);
			setContent(content);
			setRevision(revision);
		}

		public String getContent()
		{
			return content;
		}


		public void setName(String xName)
		{
			this.name = xName;
		}

		public String getName()
		{
			return name;
		}

		public void setContent(String content)
		{
			this.content = content;
		}

		public int getRevision()
		{
			return revision;
		}

		public void setRevision(int revision)
		{
			this.revision = revision;
		}
	}

	private static final Hashtable<TaskId, CacheEntry> entries = new Hashtable<TaskId, CacheEntry>();

	public SourceCache()
	{
	}

	public void store(TaskId key, String name, String xml, int revision)
	{
		// The put replaces any earlier entry under the same key.
		synchronized (entries)
		{
			CacheEntry entry = new CacheEntry(name, xml, revision);
			entries.put(key, entry);

			SourceManager.getInstance().readSource(name, false, false);
		}
	}

	/**
	 * The key must be present: get returns null for an absent key, and the call then fails with a
	 * NullPointerException.
	 */
	public String getContent(TaskId key)
	{
		return entries.get(key).getContent();
	}

	public int getRevision(TaskId key)
	{
		CommonUtils.assertTrue(contains(key));

		return entries.get(key).getRevision();
	}

	public String getName(TaskId key)
	{
		String result = null;
		if (entries.containsKey(key))
		{
			result = entries.get(key).getName();
		}

		return result;
	}

	public boolean contains(TaskId key)
	{
		return entries.containsKey(key);
	}

	/**
	 * Reads the attribute value from the element at the shared reader's position, up to the next
	 * "/>", as a URL and reads that source. The reader is then moved to the next "<" after the
	 * element, or left where it is if there is none.
	 */
	public void readAttribute(String xName)
	{
		XmlParser xml = ClientManager.getInstance().getXmlReader();

		String xmlString = xml.getXml();

		int idx = xml.getXml().indexOf("/>", xml.getPosition());

		if (idx != -1 && idx < xmlString.length())
		{
			String preVal = xml.readText(idx);
			xml.skip(preVal.indexOf(xName) + xName.length());

			// the attribute text is split on quotes: "val" followed by the value itself
			List<String> tokens;
			String val = xml.readText(idx);
			tokens = XmlParser.splitTokensDefault(val, "\"");

			CommonUtils.assertTrue(tokens.get(0).equals("val"));
			final String url = tokens.get(1);
			byte[] result = SourceManager.getInstance().readSource(url, true);

			if (xName.equals("taskDefinitionIdsUrl"))
				ClientManager.getInstance().getStateHolder().getSession().getSourceCache().load(result);

			idx = xmlString.indexOf("<", idx);

			if (idx != -1)
				xml.setPosition(idx);
		}
	}

	public void load(byte[] xml)
	{
		// Because the table is cleared first, a null argument leaves the cache empty rather than
		// unchanged.
		if (entries.size() > 0)
			entries.clear();

		if (xml != null)
		{
			TaskInfoHandler.EntryListener handler = new TaskInfoHandler.EntryListener()
			{

				@Override
				public void onEntry(TaskId key, String name, String content, int revision)
				{
					SourceCache.this.store(key, name, content, revision);
				}
			};

			new TaskInfoHandler(handler).parse(xml);
		}
	}

	/**
	 * Hashtable order is unspecified, so if several main tasks share the control index, which one
	 * is returned is not fixed; null if none match.
	 */
	public TaskId findById(int id)
	{
		TaskId taskId = null;
		for (Iterator<TaskId> iterator = entries.keySet().iterator(); iterator.hasNext();)
		{
			TaskId key = iterator.next();
			if (key.getCtlIndex() == id && key.isMainTask())
			{
				taskId = key;
				break;
			}
		}

		return taskId;
	}

	/**
	 * Non-program ids always pass. Example: a program id with control index 5 and revision 0,
	 * whose main task has revision 3, is checked as getRight(5, 3). If no revision above 0 is
	 * found, the result is true.
	 */
	public boolean ensureLoaded(TaskId id)
	{
		if (id.isPrg())
		{
			int revision = getRevision(id);

			if (revision <= 0)
			{
				// Without a main task of that control index the revision stays as it is.
				TaskId mainTaskId = findById(id.getCtlIndex());

				if (mainTaskId != null)
					revision = getRevision(mainTaskId);
			}

			if (revision > 0)
			{
				int majorCtlIdx = id.getCtlIndex(), minorCtlIdx = revision;
				return ClientManager.getInstance().getUserRights().getRight(majorCtlIdx, minorCtlIdx);
			}
		}

		return true;

	}
}
