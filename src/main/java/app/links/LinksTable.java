package app.links;

import android.util.Xml;

import app.common.Filter2;
import app.common.Logger;
import app.client.ClientManager;
import app.device.xml.XmlParser;
import app.gui.subform.Task;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class LinksTable 
{
	
	private Task project;
	/**
	 * Entries keyed by their id; a later entry with the same id replaces the earlier one.
	 */
	private Hashtable entries;

	public LinksTable(Task project) 
	{
		this.project = project;
		this.entries = new Hashtable();
	}
	
	/*
	 * Read line from xml file and initiate inner object, according to the tag that found 
	 */
	private boolean parseTag(XmlParser reader, String token) 
	{
		if (token == null) {
			return false;
		}
		
		if (token.equals("links")) {
			// in xml string, find end of tag
			int iEndOffset = reader.getXml().indexOf("/links", reader.getPosition()) + "/links".length();
			// saves in iEndOffset, a position immediately after the tag 
			iEndOffset++; // to skip the '>'
			String linksStr = reader.readText(iEndOffset);
			// Ampersands are escaped before the text goes to the XML parser, which would otherwise
			// reject them.
			linksStr = XmlParser.escapeAmpersand(linksStr);
			// parse the links and put the created entries into the table
			try {
				new LinksParser(project, entries, linksStr.getBytes(Xml.Encoding.UTF_8.toString()));
			} catch (UnsupportedEncodingException error) {
				// The encoding exception is rethrown unchanged without a throws clause.
				throw sneakyThrow(error);
			}
			// Skips one more character after the '>' already included in iEndOffset.
			reader.setPosition(iEndOffset + 1);
		} else {
			Logger.getInstance().logErrorDetailed("There is no such tag in LinksTable.initInnerObjects(): " + token);
		}
		
		// Always false, so load reads at most one tag per call.
		return false;
	}

	// load links data into the hash map 
	public void load() 
	{
		XmlParser xmlreader = ClientManager.getInstance().getXmlReader();
		while (parseTag(xmlreader, xmlreader.readTagName())) {
		}
	}

	public boolean hasLinkedEntry()
	{
		return findEntry(new Filter2<TableEntry>() {
			@Override
			public boolean accept(TableEntry entry) 
			{
				// Only indexed entries with a non-negative id count as linked.
				return entry instanceof IndexedEntry && entry.id >= 0;
			}
		}) != null;
	}

	public boolean hasPlainEntry() 
	{
		return findEntry(new Filter2<TableEntry>() {
			@Override
			public boolean accept(TableEntry entry)
			{
				return entry instanceof CachedRecompute;
			}
		}) != null;
	}
	
	public TableEntry getEntry(int entryId)
	{
		return (TableEntry)entries.get(entryId);
	}

	public String serialize() 
	{
		if (entries.size() == 0)
			return null;
		
        StringBuilder result = new StringBuilder();
        
		for (Object candidate: entries.values()) {
        	CachedRecompute plainEntry;
        	if (candidate instanceof CachedRecompute) {
        		plainEntry = (CachedRecompute)candidate; 
        	} else {
        		plainEntry = null;
        	}
        	
        	if (plainEntry != null) {
                String identifier = plainEntry.getTableIdent();
                result.append("@");
                if (identifier != null) {
                    result.append(identifier);
                }
            }
        }
        
        return result.append("@").toString();		
	}
	
	public TableEntry findEntry(Filter2<TableEntry> filter) 
	{
		Collection<TableEntry> collection = entries.values();
		
		for (TableEntry entry : collection) {
			if (filter.accept(entry))
				return entry;
		}
		
		return null;
	}
	
	public List<EntryState> entriesOf(Class type)
	{
		List<EntryState> result = new ArrayList<EntryState>();
		Collection<EntryState> collection = entries.values();
		for (EntryState entry : collection) {
			// Matches when the entry's class is the given type or a subclass of it.
			if (type.isAssignableFrom(entry.getClass())) {
				result.add(entry);
			}
		}
		return result;
	}

	// rethrows the given exception unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T
	{
		throw (T) error;
	}
}
