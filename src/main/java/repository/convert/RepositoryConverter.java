package repository.convert;

import android.util.SparseArray;
import android.util.Xml;

import app.client.ClientManager;
import app.client.ClientStarter;
import app.cache.store.EncryptedCache;
import app.session.SyncManager;
import app.db.session.DatabaseError;
import b.a.e.s.i.l.factory.FetchCommand;
import b.a.e.s.i.l.factory.ViewBinder;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.FieldValue;
import app.db.cursor.model.FieldValueList;
import app.db.schema.DataSourceId;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import app.query.build.InsertQueryBuilder;
import app.query.build.QueryBuilder;
import app.query.build.QueryResult;
import app.schema.load.xml.DataFetcher;
import app.schema.load.xml.DbhIdHandler;
import app.schema.load.xml.DbhLoader;
import repository.convert.changes.ChangeOperation;
import repository.convert.changes.TableAddition;
import repository.convert.changes.TableUpdate;
import repository.convert.fields.AlphaFieldConverter;
import repository.convert.fields.BlobFieldConverter;
import repository.convert.fields.BooleanFieldConverter;
import repository.convert.fields.DateFieldConverter;
import repository.convert.fields.FieldConverter;
import repository.convert.fields.NumericFieldConverter;
import repository.convert.fields.TimeFieldConverter;
import repository.convert.fields.UnicodeFieldConverter;
import app.server.session.ExecutionSettings;
import app.source.SourceCommitException;
import app.source.SourceManager;
import app.source.SyncStatus;
import app.common.AccessMode;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.FieldTypeChecks;
import app.common.Logger;
import app.common.MessageCatalog;
import app.device.xml.XmlParser;
import app.bridge.RuntimeFacade;
import app.http.UrlCodec;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.gui.CursorType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RepositoryConverter 
{	
	private byte[] cachedRepDbh;	
		
	/**
	 * Outcome of a single comparison step; any FAILED step marks the whole table definition as
	 * modified.
	 */
	enum ComparisonResult
	{
		SUCCESS(1),
		FAILED(0);
		
		private static SparseArray<ComparisonResult> changeTypeCache;
		/**
		 * Enum constants are built before static fields are initialised, so registration goes
		 * through the lazy getter rather than a field initialiser.
		 */
		ComparisonResult(int val)
		{
			getResultLookup().put(val, this);
		}
		private static SparseArray<ComparisonResult> getResultLookup() 
		{
	        if (changeTypeCache == null)
	        	synchronized(ComparisonResult.class)
	        	{
	        		if (changeTypeCache == null)
	        		{
	        			changeTypeCache = new SparseArray<ComparisonResult>();
	        		}
	        	}
	        return changeTypeCache;
	    }
	}
	
	
	/**
	 * How a current table differs from its new definition; only DEFINITION_MODIFIED needs the
	 * records copied.
	 */
	enum ChangeType
	{
		NOT_NEEDED(0),
		DEFINITION_MODIFIED(1),
		TABLE_DB_NAME_MODIFIED(2),
		KEY_DB_NAME_MODIFIED(3);
		
		private static SparseArray<ChangeType> changeTypeCache;
		/**
		 * Registers each constant by its number through the lazy getter, for the same reason as in
		 * ComparisonResult.
		 */
		ChangeType(int val)
		{
			getLookup().put(val, this);
		}
		private static SparseArray<ChangeType> getLookup() 
		{
	        if (changeTypeCache == null)
	        	synchronized(ComparisonResult.class)
	        	{
	        		if (changeTypeCache == null)
	        		{
	        			changeTypeCache = new SparseArray<ChangeType>();
	        		}
	        	}
	        return changeTypeCache;
	    }
	}

	/**
	 * Pending operations, filled by handleRepositoryChanges and applied by runChanges;
	 * clearChanges() empties the list between runs.
	 */
	private List<ChangeOperation> changes = new ArrayList<ChangeOperation>();

	public RepositoryConverter()
	{		
	}
		
	public void clearChanges()
	{
		changes.clear();
	}
		
	public void setCachedDefinition(byte[] cachedDef)
	{
		cachedRepDbh = cachedDef;
	}
	
	/**
	 * Compares every table in the newly loaded repository with the current one and queues an
	 * addition or update for each difference. Nothing is queued when no new repository is loaded.
	 */
	public void handleRepositoryChanges(DbhLoader currLdr, String dbhDataIdUrl) throws ConversionException, CloneNotSupportedException 
	{
		Table srcDs; // source
		Table destDs; // destination
		Table cDs;

		Logger.getInstance().logSupport(true, "HandleRepositoryChanges():>>>> ");
				
		DbhLoader newRepLdr = loadRepository(dbhDataIdUrl);
		if (newRepLdr == null)	// dbh was not loaded or did not change
			return;

		ChangeType ChangeType;

		// The wait cursor is not restored if a conversion throws, because the ARROW call below is
		// only reached on normal completion.
		RuntimeFacade.setCursor(CursorType.WAITCURSOR);

		// run on all data sources
		for (Map.Entry<DataSourceId, Table> entry : newRepLdr.tables.entrySet())
		{
			srcDs = entry.getValue();

			cDs = currLdr.getTable(srcDs.getSourceId());
			
			// new file
			if (cDs == null)
			{
				// A table is only added when no current table has the same name, so a table whose
				// source id changed but whose name did not is skipped.
				if (isNewTable(srcDs.getName(), currLdr))
					changes.add(new TableAddition(srcDs));
			}
			else if (isTableValid(srcDs))
			{
				// check if CDs is equal to srcDs
				//in case the table name of indexes changed the conversion is done using the original Table instance which is present in the dbh.
				//in case some other change occurs the conversion is done using the currentDs instance which is present in the persistence layer.
				ChangeType = classifyChange(srcDs, cDs);
		
				// NOT_NEEDED falls through with no operation queued.
				switch (ChangeType)
				{
					case DEFINITION_MODIFIED:
					
						{	
							// Records are copied into a temporary table first, so the TableUpdate
							// can replace the current table with already converted data.
							destDs = convertDataSource2(cDs, srcDs);

							changes.add(new TableAddition(srcDs));
							changes.add(new TableUpdate(destDs,cDs));
							break;
						}	
					case KEY_DB_NAME_MODIFIED:
					case TABLE_DB_NAME_MODIFIED:
					{	
								TableUpdate changeOp = new TableUpdate(srcDs,cDs);
								changes.add(changeOp);
								break;
						}	
				}
			}
		}

		RuntimeFacade.setCursor(CursorType.ARROW);

		Logger.getInstance().logSupport(true, "HandleRepositoryChanges():<<<< ");
	}

	/**
	 * A table counts as valid only when the named-entry command over it succeeds.
	 */
	private boolean isTableValid(Table srcTable)
	{	
		return ViewBinder.createNamedEntry(srcTable.getName(), srcTable, ClientManager.getInstance().getStateHolder()).execute().isDefault();
	}
	
	/**
	 * Checks run in this order: structure first, then key names, then the table name. A structural
	 * change hides any name changes, since a rebuilt table already gets the new names.
	 */
	private ChangeType classifyChange(Table src, Table current)
	{
		ChangeType result;
		
		/* table definition has changed */
		if ((src.fields.size() != current.fields.size()) || 
			(compareKeyCounts(src.indexes,current.indexes) == ComparisonResult.FAILED) || 
			(compareColumns(src.fields,current.fields) == ComparisonResult.FAILED) || 
			(compareKeys(src.indexes,current.indexes) == ComparisonResult.FAILED) || !src.getDescription().equals(current.getDescription()))
		{
			result = ChangeType.DEFINITION_MODIFIED;
		}
		else
		{
			//check for name changes for indexes (key names)
			if (hasKeyNameChange(src.indexes, current.indexes))
			{
				result = ChangeType.KEY_DB_NAME_MODIFIED;
			}
			else // check name changes
			{
				//check for table name change
				if (!src.getName().equals(current.getName()))
				{
					result = ChangeType.TABLE_DB_NAME_MODIFIED;
				}
				else // no name changes ( or structure changes )
				{
					result = ChangeType.NOT_NEEDED; 
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a loader only when new repository bytes differ from the cached definition; returns
	 * null when nothing changed, nothing was found, or an error was logged. The client is switched
	 * to REMOTE mode in every case.
	 */
	private DbhLoader loadRepository(String  dbhDataIdUrl)
	{
		DbhLoader result = null;
		byte[] rep = null;
		String initialDbhDataIdUrl = null;
		String[] dbhDataIdUrlArr = null;
		try 
		{	
			initialDbhDataIdUrl = readDataIdsValue();
			String initialDbhKey = null;
			// With no value from the initial response, the given URL is decoded and split on "|",
			// and its first part is used as the cache key.
			if (initialDbhDataIdUrl == null)
			{
				initialDbhDataIdUrl = UrlCodec.decodeUrl(dbhDataIdUrl, Xml.Encoding.UTF_8);
				dbhDataIdUrlArr = initialDbhDataIdUrl.split("\\|");
				initialDbhKey = dbhDataIdUrlArr[0];
			}
			
			//checking whether repository dbh was stored to given key before, if so - simply use it
			if (dbhDataIdUrlArr != null && dbhDataIdUrlArr.length > 1)//if we didn't got it from the InitialResponse
			{
				if  (EncryptedCache.getInstance().existsForKey(initialDbhKey))
				{
					rep = SyncManager.getInstance().fetchBytes(initialDbhKey, true);
				}
				else //rep stays null
				{
					//do nothing - dbhDataIdUrl not supposed to be reused in future requests.
				}
			}
			else
			{
				//rep stays null or refers to previous rep
				rep = loadCachedBytes(dbhDataIdUrl);
			}
			
			
			if (rep != null)
			{
				// see that we actually got a dbh file and it is not the same one that we have until now
				if ((rep.length != cachedRepDbh.length) || 
					(!CommonUtils.equalPrefix(rep, cachedRepDbh, cachedRepDbh.length)))
				{
					result = new DbhLoader();
					result.getTableParser().setFetcher(new DataFetcher()
					{
						@Override
						public byte[] fetch(String url)
						{
							return fetchBytes(url);							
						}
					});
					
					// Parses the bytes into the loader; table data is pulled lazily through the
					// fetcher set above.
					new DbhIdHandler(rep, result);
				}
			}
			// The cached copy is dropped after one comparison, so a later call needs
			// setCachedDefinition again.
			cachedRepDbh = null;

		} 
		catch(Exception ex)
		{
			Logger.getInstance().logErrorDetailed(ex.getMessage());	
		}

		ClientStarter.setMode(ClientStarter.ClientMode.REMOTE);
		return result;
	}
	
	private byte[] fetchBytes(String key)
	{
		
		return SyncManager.getInstance().fetchBytes(key, true);	
	}

	/**
	 * reads the dbh file from cache if it is previously cached and stores the given key in a text file on the side
	 * @param dbhDataIdUrl key of the dbh
	 * @return The dbh from disk if available
	 * @throws UnsupportedEncodingException 
	 */
	private byte[] loadCachedBytes(String dbhDataIdUrl) throws UnsupportedEncodingException 
	{
		byte[] rep;
		Holder<String> key = new Holder(null);
		Holder<String> execStr = new Holder(null);
		//the parsed key names a text file which contains the actual key of the dbh file.
		EncryptedCache.getInstance().parseKeys(dbhDataIdUrl, key, execStr);
		// The side-file name is the key up to its last underscore. For example, "rep_42" becomes
		// "rep.txt". A key without an underscore gives lastIndexOf -1 and makes substring throw.
		String validFileName = key.value.substring(0,key.value.lastIndexOf('_')) + ".txt";
		String actualDbhUrl = null;
		if (EncryptedCache.getInstance().existsForKey(validFileName))
		{
			byte[] nameBytes = EncryptedCache.getInstance().read(validFileName);
			actualDbhUrl = new String(nameBytes, 0, nameBytes.length, Xml.Encoding.US_ASCII.toString());
			// Returns the earlier repository only when the side file names a different URL that is
			// still in the cache; the same URL means nothing new to load.
			if (!dbhDataIdUrl.equals(actualDbhUrl) && EncryptedCache.getInstance().existsForKey(actualDbhUrl))
			{
				rep = SyncManager.getInstance().fetchBytes(actualDbhUrl, true);
			}
			else
			{
				rep = null;
			}
		}
		else
		{
			rep = null;
		}
		
		// The side file is rewritten to the current URL, so the next call compares against this
		// one.
		if (!dbhDataIdUrl.equals(actualDbhUrl))
		{				
			byte[] bytes = dbhDataIdUrl.getBytes(Xml.Encoding.US_ASCII.toString());
			EncryptedCache.getInstance().write(validFileName, bytes, null);
		}
		return rep;
	}

	/**
	 * Builds a temporary table named cnv_<minor>_<major> with the layout of the definition given
	 * second (the new one), fills it from the source (the current table), and returns it. Any failed
	 * storage step throws a ConversionException naming the source table.
	 */
	private Table convertDataSource2(Table source, Table current) throws ConversionException, CloneNotSupportedException
	{
		DatabaseError result;

		Logger.getInstance().logSupport(true, "convertDataSource():>>>> ");
		Logger.getInstance().logSupport(true, "convertDataSource(): converting table %1$s", source.getName());

		String tableName = buildTableName(source.getSourceId());
		Table target = (Table) current.copy();
		target.setName(tableName);
		for (int i = 0; i < target.indexes.size(); ++i)
		{
			// Every key in the copy is marked with MAGIC_KEY_MASK before the file is created.
			target.indexes.get(i).setFlag(Index.IndexFlag.MAGIC_KEY_MASK);
		}

		result = ViewBinder.createNamedNode(tableName, target, ClientManager.getInstance().getStateHolder()).execute();
		// A leftover temporary file from an earlier run is removed; a missing file is not an
		// error.
		if (!result.isDefault() && result.getCode() != ErrorCode.FILE_NOT_EXIST)
			throw new ConversionException(source.getName(), result.getResolved());

		target.setFlag(Table.TableFlag.CHECK_EXIST_MASK);
		result = ViewBinder.createOperation(tableName, target, AccessMode.WRITE, ClientManager.getInstance().getStateHolder()).execute();
		// The source is opened only after the target opens, so one result holds the first failure.
		if (result.isDefault())
			result = ViewBinder.createOperation(source.getName(), source, AccessMode.READ, ClientManager.getInstance().getStateHolder()).execute();
		if (!result.isDefault())
			throw new ConversionException(source.getName(), result.getResolved());

		migrateRecords(source, target);

		result = ViewBinder.createValueNode(target, ClientManager.getInstance().getStateHolder()).execute();
		// The result of closing the source is not checked; only a failed target close throws.
		if (result.isDefault())
			ViewBinder.createValueNode(source, ClientManager.getInstance().getStateHolder()).execute();
		if (!result.isDefault())
			throw new ConversionException(source.getName(), result.getResolved());

		Logger.getInstance().logSupport(true, "convertDataSource():<<<< ");
		return target;
	}

	/**
	 * Reads the val attribute of the dbhDataIdsUrl tag from the initial response. Returns null
	 * when there is no connectivity.
	 */
	private String readDataIdsValue() throws UnsupportedEncodingException
	{
		String result = null;
				
		if (SyncManager.getInstance().hasConnectivity())
		{
			String initialResponse = ExecutionSettings.getInstance().getInitialResponse();
			XmlParser p = new XmlParser(initialResponse);
			int repRegionEnd = p.getXml().indexOf("dbhDataIdsUrl", p.getPosition());
			// Skips past the tag name and the following character, to the start of its attributes.
			p.setPosition(repRegionEnd + "dbhDataIdsUrl".length() + 1);		//skip the value tag
			String tagAttr = p.readText(p.getXml().indexOf(">", p.getPosition()));
			List<String> attrNameVal = XmlParser.splitTokensDefault(tagAttr, "\"");
			// Expects tokens split on quotes, in the form val="...", so item 0 is the attribute
			// name and item 1 its value.
			CommonUtils.assertTrue(attrNameVal.get(0).equals("val"));
			result = XmlParser.unescape(attrNameVal.get(1));
		}

		return result;
	}

	/**
	 * Compares keys pairwise by position. Keys beyond the shorter list are ignored, because
	 * compareKeyCounts already covers counts of real keys.
	 */
	private ComparisonResult compareKeys(List<Index> er, List<Index> cr)
	{
		Index nDir;				

		for (int i = 0; i < er.size(); ++i)
		{
			Index eDir = er.get(i);

			// check also current repository
			if (i < cr.size())
			{
				nDir = cr.get(i);
				if (compareKey(eDir, nDir) == ComparisonResult.FAILED)
				return ComparisonResult.FAILED;
			}
		}

		return ComparisonResult.SUCCESS;
	}

	private ComparisonResult compareColumns(List<DbField> inDir, List<DbField> cDir)
	{

	// check the name and other properties
		for (int i = 0; i < inDir.size(); ++i)
		{
			if (compareColumn(inDir.get(i), cDir.get(i)) == ComparisonResult.FAILED)
				return ComparisonResult.FAILED;
		}
		return ComparisonResult.SUCCESS;
	}

	private ComparisonResult compareColumn(DbField inCol, DbField cCol)
	{
		// The DB name is compared ignoring case; every other property must match exactly.
		if ((inCol.getType() != cCol.getType()) || (!inCol.getCaption().equals(cCol.getCaption())) || (!inCol.getTitle().equalsIgnoreCase(cCol.getTitle())) || (!inCol.getHint().equals(cCol.getHint())) || (inCol.getLength() != cCol.getLength()) || (!inCol.getAlias().equals(cCol.getAlias())) || (inCol.getNullable() != cCol.getNullable()) || (!inCol.getDescription().equals(cCol.getDescription())) || (inCol.getOrder() != cCol.getOrder()) || (inCol.getPosition() != cCol.getPosition()))
			return ComparisonResult.FAILED;

		return ComparisonResult.SUCCESS;
	}

	private ComparisonResult compareKey(Index inKey, Index cKey)
	{
		// if they are VIRTUAL keys nothing to be done
		if (inKey.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL) && cKey.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL))
			return ComparisonResult.SUCCESS;

		if (inKey.segments.size() != cKey.segments.size())
			return ComparisonResult.FAILED;
		// changing between duplicates and unique keys is a definition change
		if ((inKey.hasFlag(Index.IndexFlag.DUPLICATE_KEY_MODE_MASK)) && (cKey.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK)) || (cKey.hasFlag(Index.IndexFlag.DUPLICATE_KEY_MODE_MASK)) && (inKey.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK)))
		{
			return ComparisonResult.FAILED;
		}
		if ((inKey.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL) && cKey.hasFlag(Index.IndexFlag.KEY_TYPE_REAL)) || (cKey.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL) && inKey.hasFlag(Index.IndexFlag.KEY_TYPE_REAL)))
		{
			return ComparisonResult.FAILED;
		}
		if ((inKey.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK)) && (!cKey.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK)) || (cKey.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK)) && (!inKey.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK)))
		{
			return ComparisonResult.FAILED;
		}

		for (int i = 0; i < inKey.segments.size(); ++i)
		{
			IndexSegment inFld = inKey.segments.get(i);
			IndexSegment cFld = cKey.segments.get(i); // check the name and other properties

			if (compareSegment(inFld, cFld) == ComparisonResult.FAILED)
			{
				return ComparisonResult.FAILED;
			}
		}

		return ComparisonResult.SUCCESS;
	}

	/**
	 * Segments match when they refer to the same field id and do not have opposite directions.
	 */
	private ComparisonResult compareSegment(IndexSegment inFld, IndexSegment cFld)
	{
		if (inFld.getField().getNumber() != cFld.getField().getNumber())
		{
			return ComparisonResult.FAILED;
		}

		if ((inFld.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK)) && (cFld.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_DESCENDING_MASK)) || (cFld.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK)) && (inFld.hasFlag(IndexSegment.SegmentFlag.SEG_DIR_DESCENDING_MASK)))
		{
			return ComparisonResult.FAILED;
		}

		return ComparisonResult.SUCCESS;
	}


	/**
	 * Only real keys are counted, so adding or removing virtual keys alone is not a definition
	 * change.
	 */
	private ComparisonResult compareKeyCounts(List<Index> inDir, List<Index> cDir)
	{
		int inKeyCount = 0;
		int cKeyCount = 0;
		
		for (int i = 0; i < inDir.size(); ++i)
		{
			Index inKey = inDir.get(i);

			if (inKey.hasFlag(Index.IndexFlag.KEY_TYPE_REAL))
				inKeyCount++;
		}

		for (int i = 0; i < cDir.size(); ++i)
		{
			Index cKey = cDir.get(i);

			if (cKey.hasFlag(Index.IndexFlag.KEY_TYPE_REAL))
				cKeyCount++;
		}

		if (inKeyCount != cKeyCount)
			return ComparisonResult.FAILED;

		return ComparisonResult.SUCCESS;
	}

	/**
	 * Keys are paired by key number, not position. A key with no counterpart, or a virtual key,
	 * never counts as a name change.
	 */
	private boolean hasKeyNameChange(List<Index> keyDefs, List<Index> cKeyDefs)
	{
		boolean result = false;
		Index cIdx;

		for (int i = 0; i < keyDefs.size(); i++)
		{
			Index kd = keyDefs.get(i);
			cIdx = null;

			for (int x = 0; x < cKeyDefs.size(); x++)
			{
				if (cKeyDefs.get(x).getType() == kd.getType())
				{
					cIdx = cKeyDefs.get(x);
					break;
				}
			}
			
			//only real keys can change names
			if (kd.hasFlag(Index.IndexFlag.KEY_TYPE_REAL) && ((cIdx != null) && !kd.getName().equals(cIdx.getName()) ))
			{
				return true;
			}
		}

		return result;
	}

	private boolean isNewTable(String eTableName, DbhLoader cdr)
	{

		boolean result = true;

		// run on all data sources
		for (Map.Entry<DataSourceId, Table> entry : cdr.tables.entrySet())
		{
			Table ds = entry.getValue();
			if (ds.getName().equals(eTableName))
			{
				result = false;
				break;
			}
		}

		return result;
	}
	
	private String buildTableName(DataSourceId dsId)
	{
		return String.format("cnv_%1$s_%2$s",dsId.getMinor(),dsId.getMajor());
	}

	/**
	 * Copies every source record into the target, converting values column by column. A fetch that
	 * ends with anything other than NO_RECORD throws.
	 */
	private void migrateRecords(Table source, Table target) throws ConversionException 	
	{	
		QueryBuilder builder = new InsertQueryBuilder(null);
		QueryResult fromQres = builder.build(source, AccessMode.READ);
		QueryResult toQres = builder.build(target, AccessMode.WRITE);
		DatabaseError result;
		
		prepareDataSource(fromQres, true);
		prepareDataSource(toQres, false);
		
		FetchCommand fetch = ViewBinder.createLinkedBinding(fromQres, ClientManager.getInstance().getStateHolder());
		result = fetch.execute();
		
		while (result.isDefault())
		{	
			mapColumns(source, target,fromQres.getPlan().getStartKey(),toQres.getPlan().getStartKey());
			
			// Every target column is flagged as modified so the insert writes all of them,
			// including defaults for new columns.
			for (int i = 0; i < target.fields.size(); ++i)
			{
				toQres.getStatement().getKeyFlags().set(i, true);
			}
							
			ViewBinder.createFieldAccessor(toQres, ClientManager.getInstance().getStateHolder()).execute();
			result = fetch.execute();			
		}
		
		if (result.getCode() != ErrorCode.NO_RECORD)
			throw new ConversionException(source.getName(), result.getResolved());

		verifyRepository(fromQres,true);
		verifyRepository(toQres,false);

	}
		
	/**
	 * Fills target values from the matching source columns, matched by field id. New or
	 * non-convertible columns get the target default and its null flag.
	 */
	private void mapColumns(Table s, Table t, FieldValueList fl1, FieldValueList fl2)
	{	
		int fromIndex;

		FieldValue fv1;
		FieldValue fv2;

		IndexMapper im = new IndexMapper(s.fields, t.fields);

		for (int i = 0; i < t.fields.size(); ++i)
		{
			fromIndex = im.mapIndex(i);
			
			// Despite its name, sFld is the target field and dFld is the source field.
			DbField sFld = t.fields.get(i);
			fv2 = fl2.getItem(i);
			
			if (fromIndex != -1)//found matching field
			{
				DbField dFld = s.fields.get(fromIndex);
				// convert type
				fv1 = fl1.getItem(fromIndex);
				
				if (FieldTypeChecks.isConvertible(FieldType.fromCode(sFld.getKind()), FieldType.fromCode(dFld.getKind())))
					convertField(dFld, sFld, fv1, fv2);
				else // types are not convertible, put default
				{
					fv2.setValue(sFld.getExpression());
					fv2.setNullFlag(sFld.getAutoIncrement());
				}
			}
			else// new field (not found)
			{
				fv2.setValue(sFld.getExpression());
				fv2.setNullFlag(sFld.getAutoIncrement());
			}
		}
	}

	/**
	 * Converts one value from the source field dFld into the target field sFld. A null value is
	 * kept only when the target allows nulls; otherwise the target default is written as non-null.
	 */
	public void convertField(DbField dFld, DbField sFld, FieldValue fv1, FieldValue fv2)
	{
		fv2.setNullFlag(fv1.isNullFlag());
		if (fv1.isNullFlag())
		{
			if (!sFld.getNullable())
			{
				fv2.setValue(sFld.getExpression());
				fv2.setNullFlag(false);
			}
		}
		else
		{
			FieldConverter fieldConverter = null;
			
			// Dispatch is on the source type. Types not listed here leave fieldConverter null.
			switch (FieldType.fromCode(dFld.getKind()))
			{
				case ALPHA: 
					{
						fieldConverter = new AlphaFieldConverter();
						break;
					}			
				case UNICODE:
					{
						fieldConverter = new UnicodeFieldConverter();
						break;
					}			
				case BLOB:
					{
						fieldConverter = new BlobFieldConverter();
						break;	
					}	
				case BOOLEAN:
					{
						fieldConverter = new BooleanFieldConverter();
						break;	
					}	
				case DATE:
					{
						fieldConverter = new DateFieldConverter();
						break;			
					}	
				case NUMERIC:
					{
						fieldConverter = new NumericFieldConverter();
						break;
					}	
				case TIME:
					{
						fieldConverter = new TimeFieldConverter();
						break;
					}	
			} 	
			//fields' types were validated prior calling FieldConverter::convert()
			fieldConverter.convert(dFld,sFld,fv1,fv2);
		}
		
	}

	private void verifyRepository(QueryResult qres, boolean checkDefault) throws ConversionException 
	{
		DatabaseError result;
		result = ViewBinder.createBinding(qres, ClientManager.getInstance().getStateHolder()).execute();
		if (result.isDefault())
		{
			if (checkDefault)
			{
				result = ViewBinder.createAlphaValue(ClientManager.getInstance().getStateHolder()).execute();
			}
			if (result.isDefault())
			{
				result = ViewBinder.createSelector(qres, ClientManager.getInstance().getStateHolder()).execute();
			}
		}

		if (!result.isDefault())
			throw new ConversionException(qres.getStatement().table.getName(), result.getResolved());
	}
	
	private void prepareDataSource(QueryResult qres, boolean checkDefault) throws ConversionException 
	{
		qres.getStatement().setEndValue(new BinaryValue(true));
		qres.getStatement().setStartValue(new BinaryValue(true));
		DatabaseError result = ViewBinder.createRecordAccessor(qres, ClientManager.getInstance().getStateHolder()).execute();
		if (result.isDefault())
		{
			if (checkDefault)
			{
				result = ViewBinder.createDefaultValue(ClientManager.getInstance().getStateHolder()).execute();
			}
			
			if (result.isDefault())
			{
				result = ViewBinder.createGroupAccessor(qres, ClientManager.getInstance().getStateHolder()).execute();
			}
		}

		if (!result.isDefault())
			throw new ConversionException(qres.getStatement().table.getName(), result.getResolved());
	}
	
	/**
	 * Marks the tables as incompatible and saves that status before applying any change, so an
	 * interrupted run stays flagged. Failures are wrapped in a SourceCommitException and rethrown
	 * unchecked.
	 */
	public void runChanges()
	{	
		try
		{
			SourceManager sm = SourceManager.getInstance();
			SyncStatus syncStatus = sm.getSyncStatus();
			
			if (changes.size() > 0)
			{
				syncStatus.setTablesIncompatible(true);
				syncStatus.writeStatus();
			}
			
			try 
			{
				for (ChangeOperation chng : changes)
				{
					chng.apply();
				}
			}
			catch (Exception ex)
			{
				String msg = ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorIncompatibleDatasources);
				throw new SourceCommitException(msg, ex);
			}
		}
		catch (Throwable undeclared)
		{
			throw rethrowUnchecked(undeclared);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// Generic inference makes T unchecked at the call site, so checked exceptions pass through
		// without being declared. The return type only lets callers write "throw".
		throw (T) thrown;
	}
	
	/**
	 * Maps each target column index to the source column index with the same field id.
	 */
	private static class IndexMapper
	{
		private Hashtable<Integer, Integer> _mapping = new Hashtable<Integer, Integer>();

		
		/**
		 * This function initializes a mapping between the column indexes of two tables. This mapping is the mapping to be used when 
		 * copying records between old table and new table. 
		 * <br>
		 * To build the mapping, we loop over the new table columns. For every column, we search the old table columns to find one having the same id. When one 
		 * is found (old table index), then the new table index is mapped on it. If no columns are found, then it means that it is a new column
		 * and the new table index stays unmapped.
		 * @param sColList - source column list (old table column list)
		 * @param tColList - destination column list (new table column list)
		 */
		public IndexMapper(ArrayList<DbField> sColList, ArrayList<DbField> tColList)
		{
			for (int j = 0; j < tColList.size(); ++j)
			{
				int mapping = -1;

				for (int i = 0; i < sColList.size(); ++i)
				{
					// The first source column with a matching id wins; unmatched target columns
					// get no entry.
					if (tColList.get(j).getNumber() == sColList.get(i).getNumber())
					{
						mapping = i;
						_mapping.put(j, mapping);
						break;
					}
				}
			}
		}

		/**
		 * Returns a mapped index (used for mapping old and new table columns).
		 * @param index new table index
		 * @return Old table index mapped to the new table index, or -1 when the index is not mapped.
		 */
		public final int mapIndex(int index)
		{
			// -1 marks a new column with no source counterpart.
			return _mapping.containsKey(index) ? _mapping.get(index) : -1;
		}
	}
}
