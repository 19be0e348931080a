/*
 * Builds the Table map from a DBHS section read with the shared client XML reader. loadAll reads
 * one tag name at a time. handleTag then parses a DBH table in place, follows a dbhDataIdsUrl to a
 * separate id document, or skips a tag, and returns false at /DBHS, an unknown tag or the end. A
 * later table with the same source id replaces an earlier one.
 */
package app.schema.load.xml;

import app.client.ClientManager;
import app.client.ClientStarter;
import repository.convert.ConversionException;
import repository.convert.RepositoryConverter;
import app.db.schema.DataSourceId;
import app.db.schema.Table;
import app.source.SourceManager;
import app.common.CommonUtils;
import app.device.xml.XmlParser;

import java.util.Hashtable;
import java.util.List;

public class DbhLoader
{

	String dataUrl;
	public Hashtable<DataSourceId, Table> tables = new Hashtable<DataSourceId, Table>();

	SchemaParser tableParser = new SchemaParser();

	public DbhLoader()
	{
	}

	private void loadDataIds()  throws ConversionException, CloneNotSupportedException
	{

		XmlParser reader = ClientManager.getInstance().getXmlReader();
		// The extra 1 steps over the character after the attribute name; the text read next runs
		// to the following ">".
		int idx = reader.getXml().indexOf("dbhDataIdsUrl", reader.getPosition()) + "dbhDataIdsUrl".length() + 1;
		reader.setPosition(idx);

		idx = reader.getXml().indexOf(">", reader.getPosition());

		String data = reader.readText(idx);

		List<String> tokens = XmlParser.splitTokensDefault(data, "\"");

		CommonUtils.assertTrue(tokens.get(0).equals("val"));

		dataUrl = XmlParser.unescape(tokens.get(1));
		loadData();

		reader.setPosition(idx + 2);
	}

	private void loadData()  throws ConversionException, CloneNotSupportedException
	{
		byte[] data = SourceManager.getInstance().readSource(dataUrl, true);

		// The fetcher must be set before the ids are parsed, because a dbhDataURL attribute among
		// them fetches its definition through it.
		getTableParser().setFetcher(new DataFetcher()
		{
			@Override
			public byte[] fetch(String name)
			{
				return fetchBytes(name);
			}
		});

		new DbhIdHandler(data, this);

		// In remote mode a new RepositoryConverter is stored in the state holder, read back, and
		// given the raw id document and its URL.
		if (ClientStarter.getMode() == ClientStarter.ClientMode.REMOTE)
		{
			ClientManager.getInstance().getStateHolder().setLastError(new RepositoryConverter());

			RepositoryConverter converter = ClientManager.getInstance().getStateHolder().getLastError();
			converter.setCachedDefinition(data);
			converter.handleRepositoryChanges(this, dataUrl);
		}
	}

	public void loadAll()
	{
		while (true)
		{
			String tag = ClientManager.getInstance().getXmlReader().readTagName();

			if (!handleTag(tag))
				return;
		}
	}

	public SchemaParser getTableParser()
	{
		return tableParser;
	}

	public Table getTable(DataSourceId id)
	{
		if (tables.containsKey(id))
			return tables.get(id);
		return null;
	}

	/**
	 * Returns whether loadAll reads another tag. /DBHS and any unrecognised tag are consumed up to
	 * their ">" and end the loop.
	 */
	private boolean handleTag(String tag)
	{
		XmlParser reader = ClientManager.getInstance().getXmlReader();
		if (tag == null)
			return false;

		else if (tag.equals("DBHS"))
		{
			int idx = reader.getXml().indexOf(">", reader.getPosition());

			reader.setPosition(idx + 1);

			return true;
		}
		else if (tag.equals("DBH") || tag.equals("dbhDataId"))
		{

			Table table = tableParser.parseTable();

			tables.put(table.getSourceId(), table);

			return true;
		}
		else if (tag.equals("/DBH"))
		{

			int idx = reader.getXml().indexOf(">", reader.getPosition());

			reader.setPosition(idx + 1);

			return true;
		}
		else if (tag.equals("dbhDataIdsUrl"))
		{

			try
            {
	            // Any exception is rethrown, so loading does not continue without data ids.
	            loadDataIds();
            }
            catch (Exception xmlException)
            {
               throw new RuntimeException(xmlException);
            }

			return true;
		}
		else if (tag.equals("/DBHS"))
		{

			int idx = reader.getXml().indexOf(">", reader.getPosition());

			reader.setPosition(idx + 1);

			return false;
		}
		int idx = reader.getXml().indexOf(">", reader.getPosition());

		reader.setPosition(idx + 1);

		return false;
	}

	/**
	 * Looks the id up through the session's loader, which need not be this instance. Returns null
	 * when the client has no id for the pair or no table has it.
	 */
	public Table findTable(int ctlIdx, int isn)
    {
		DataSourceId id = ClientManager.getInstance().getDataSourceId(ctlIdx, isn);
		if (id != null)
			return ClientManager.getInstance().getStateHolder().getSession().getDbhLoader()
		        .getTable(id);
		return null;

	}

	private byte[] fetchBytes(String name)
	{
		return SourceManager.getInstance().readSource(name, true);
	}


}
