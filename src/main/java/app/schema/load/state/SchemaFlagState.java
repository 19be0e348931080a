/*
 * Keeps the definitions in one Hashtable that load fills, either from the shared reader (fillData)
 * or from a separate reader over data fetched by URL (fillFromUrl). A later definition with the
 * same name replaces an earlier one. load searches forward for the Databases element and reads its
 * Database children one by one, each a self-closing tag whose quoted attributes come in name and
 * value pairs.
 */
package app.schema.load.state;

import app.client.ClientManager;
import app.common.CommonUtils;
import app.db.schema.Annotation;
import app.device.xml.XmlParser;
import app.source.SourceManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The database definitions of the session, keyed by database name: each one's location (alias),
 * logical name (caption) and the cursor id its tables run under (count).
 */
public class SchemaFlagState
{
	/**
	 * Hashtable refuses null keys and values, so put needs both; load only calls put once a name
	 * was read.
	 */
	private final Hashtable<String, Annotation> definitions = new Hashtable<String, Annotation>();

	/**
	 * Returns null for a database that has no definition.
	 */
	public Annotation getAnnotation(String name)
	{
		return definitions.get(name);
	}

	/**
	 * Adds or replaces the definition of a database.
	 */
	public void put(String name, Annotation definition)
	{
		definitions.put(name, definition);
	}

	/**
	 * Reads the Databases element at the shared reader's position.
	 */
	public void fillData()
	{
		load(ClientManager.getInstance().getXmlReader());
	}

	/**
	 * Reads an entry shaped as name then val="url" up to "/>", fetches that URL through the source
	 * manager and reads the Databases element it holds. The shared reader is left after the entry.
	 */
	public void fillFromUrl(String entryName)
	{
		XmlParser reader = ClientManager.getInstance().getXmlReader();
		int end = reader.getXml().indexOf("/>", reader.getPosition());
		// With no "/>" ahead, nothing is read and the reader stays where it was.
		if (end == -1)
			return;

		String entry = reader.readText(end);
		reader.skip(entry.indexOf(entryName) + entryName.length());
		ArrayList<String> tokens = XmlParser.splitTokensDefault(reader.readText(end), "\"");
		CommonUtils.assertTrue(tokens.get(0).equals("val"));
		// The shared reader moves past the entry before the fetch, so it ends up after the entry
		// even when the fetch returns nothing.
		reader.setPosition(end + 2);

		// The second token is the URL; a null result loads nothing.
		byte[] data = SourceManager.getInstance().readSource(tokens.get(1), true);
		if (data != null)
			load(new XmlParser(new String(data, 0, data.length, StandardCharsets.UTF_8)));
	}

	/**
	 * One Database child per database, its attributes naming it (name), its location (location),
	 * its logical name (logicalName) and its cursor id (cursorId). The reader is left after
	 * the closing Databases tag.
	 */
	private void load(XmlParser reader)
	{
		int start = reader.getXml().indexOf("<Databases", reader.getPosition());
		// With no Databases element ahead, the table and the reader's position stay unchanged.
		if (start == -1)
			return;
		reader.setPosition(start);
		reader.skipTagEnd();
		String tag = reader.readTagName();
		// The loop ends at the first tag other than Database; only a closing /Databases tag is
		// then skipped.
		while (tag != null && tag.equals("Database"))
		{
			int end = reader.getXml().indexOf("/>", reader.getPosition());
			String element = reader.readText(end);
			// Tokens are read from after the tag name, so the name itself is not taken for an
			// attribute.
			ArrayList<String> tokens = XmlParser.splitTokensDefault(element.substring(element.indexOf(tag) + tag.length()), "\"");

			String name = null;
			Annotation definition = new Annotation();
			for (int i = 0; i + 1 < tokens.size(); i += 2)
			{
				String attr = tokens.get(i).trim();
				String value = XmlParser.unescape(tokens.get(i + 1));
				if (attr.equals("name"))
					name = value;
				else if (attr.equals("location"))
					definition.setAlias(value);
				else if (attr.equals("logicalName"))
					definition.setCaption(value);
				else if (attr.equals("cursorId"))
					definition.setCount(XmlParser.parseIntTrimmed(value));
			}
			// A Database with no name attribute is dropped.
			if (name != null)
				put(name, definition);

			reader.setPosition(end + 2);
			tag = reader.readTagName();
		}
		if (tag != null && tag.equals("/Databases"))
			reader.skipTagEnd();
	}
}
