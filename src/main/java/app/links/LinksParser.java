/*
 * Parses a links XML byte stream into table entries and stores each in the caller's Hashtable,
 * keyed by entry id. Parsing runs inside the constructor, and results arrive through onResult.
 */
package app.links;

import app.common.Listener;
import app.device.xml.XmlParser;
import app.gui.subform.Task;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.Hashtable;

public class LinksParser implements Listener 
{
	
	Hashtable entries;
	TableEntryFactory factory;
	Task project;

	public LinksParser(Task project, Hashtable entries, byte[] stream) 
	{
		this.entries = entries;
		this.project = project;
		factory = new TableEntryFactory();
		app.command3.XmlParser parser = new app.command3.XmlParser(this);
		parser.parseDocument(stream);
	}

	@Override
	public void onResult(String realElementsHashCode, String hashCode, NamedValuesList list) 
	{
		String strValue = list.getJoinedValues("tableIndex");
		
		if (strValue != null) {
			int connectTo = XmlParser.parseIntTrimmed(strValue);
			TableEntry foundHandler = factory.create(project, connectTo);
			// The index is removed so applyAttribute does not log it as unknown. An entry with an
			// existing id replaces the earlier one.
			list.removeByName("tableIndex");
			foundHandler.loadAttributes(list);
			entries.put(foundHandler.getId(), foundHandler);
		}
	}
}
