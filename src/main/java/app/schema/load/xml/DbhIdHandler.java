/*
 * Parses the bytes during construction. Each dbhDataId element becomes a Table filled from its
 * attributes and put into the loader's tables under its source id, replacing any table with that
 * id.
 */
package app.schema.load.xml;

import app.command3.XmlParser;
import app.db.schema.Table;
import app.common.Listener;

import com.prirara.java.elemnts.NamedValuesList;

public class DbhIdHandler implements Listener
{

	
	DbhLoader loader;

	public DbhIdHandler(byte[] data, DbhLoader m)
	{

		this.loader = m;

		new XmlParser(this).parseDocument(data);
	}

	@Override
	public void onResult(String tag, String xml, NamedValuesList attributes)
	{
		if (tag.equals("dbhDataId"))
		{
			Table table = new Table();

			loader.getTableParser().parseTableAttributes(table, attributes);

			loader.tables.put(table.getSourceId(), table);
		}
	}



}
