/*
 * Keeps a cursor's positions, key descriptors, range bounds, query clauses and status flags in
 * public fields that other code reads and writes. initCursor puts them into a starting state for
 * one query. It stores the gateway, looks up the table's column info and best index, and sizes the
 * names list from the query or index segments. It then clears the text fields, sets the per-field
 * lengths and most positions, and creates fresh range bounds.
 */
package app.sqlite;

import app.common.Logger;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.QueryContext;
import app.db.schema.Index;
import com.prirara.java.elemnts.Holder;

import java.util.ArrayList;

public class CursorState  
{
	// Fields 
	
	
	public String sqlText;


	/**
	 * initCursor sets this field, posB to posO and posZ to 9999, and sets posT to 0; posP to posV
	 * other than posT keep their earlier values.
	 */
	public int posA;

	public int posB;

	public Sqlda keyA;

	public Sqlda keyB;

	public Sqlda keyE;

	public Sqlda keyF;

	public Sqlda keyG;

	public Sqlda keyH;

	public Sqlda keyC;

	public Sqlda keyD;

	public Sqlda keyI;


	public int posC;


	public int posZ;


	public int posD;


	public int posE;


	public int posF;


	public int posG;


	public int posH;


	public int posI;


	public int posJ;


	public int posK;


	public int posL;


	public int posM;


	public int posN;


	public int posO;


	public int posP;


	public int posQ;


	public int posR;


	public int posS;


	public int posT;


	public int posU;


	public int posV;

	
	public BinaryValue startRange;
	public BinaryValue endRange;
	
	public Index segment;
	
	public String filter;
	public String alias;
	public String columnName;
	public String defaultValue;
	public String typeName;
	public ArrayList<Integer> lengths;
	public byte[] rawBytes;
	
	public ArrayList<Integer> modes;
	public ArrayList<Boolean> keyDirections;

	public String tableName;
	public String viewName;
	public String comment;
	public boolean isReady;
	public boolean isOpen;
	public boolean hasRows;
	public boolean isDone;
	public boolean hasNext;
	public boolean isFirst;
	public boolean isLast;
	public boolean isLocked;
	
	private SqliteGateway sqliteContext;
	public String indexName;

	public String joinTable;
	public String joinKey;
	public String groupBy;
	public ArrayList<String> fieldIndexes;
	public String joinAlias;
	public String orderBy;
	public String hint;
	public ArrayList<Integer> keyIndexes;
	public ArrayList<String> names; 

	public Sqlda next;
	public Sqlda keyInfo;
	public Sqlda startSqlda;
	public ArrayList<Integer> segArray;
	public ArrayList<Integer> joinFlags;
	public ArrayList<Boolean> orderKeys;
	public int extraFieldCount;
	public int extraSegCount;
	public int startCount;
	public int startPosCount;
	public int usedLevels;
	public boolean isPrepared;
	
	/**
	 * Initialize all cursor data for the given cursor
	 * @param db_crsr_data
	 * @param sqliteContext
	 */
	public final void initCursor(QueryContext db_crsr_data, SqliteGateway sqliteContext) 
	{
		segment = null;
		posT = 0;
		int segLen = 0;
		
		// Holds the table's column info, or null when the gateway has none for this table, in
		// which case names is left untouched.
		Holder<SqlColumn> ar1 = new Holder<SqlColumn>(null);
		
		this.sqliteContext = sqliteContext;
		ar1.value = sqliteContext.tableInfos.get(db_crsr_data.getOptions().table);
		Logger.getInstance().logDev("CrsrInit(): >>>>> GTWY cursor cnt = %d", sqliteContext.cursorStates.size());
		this.keyA = null;
		this.keyB  = null;
		// keyC and keyI get fresh descriptors bound to the gateway; the other keys are cleared to
		// null.
		this.keyC = new Sqlda(sqliteContext);
		this.keyI  = new Sqlda(sqliteContext);
		this.keyD = null;
		this.keyE = null;
		this.keyF = null;
		this.keyG = null;
		this.keyH = null;
		this.sqlText = null;
		// The index is chosen before beforeInit runs and before segLen is worked out, because
		// segLen falls back to this index's segment count.
		this.segment=sqliteContext.findBestIndex(db_crsr_data.getOptions().table);
		this.beforeInit(db_crsr_data);
		if(ar1.value != null){
			// A query with 2 segments gives 3 names; without a query the index's segment count is
			// used, and with neither the count is 1.
			if(db_crsr_data.getOptions().query != null) {
				segLen = db_crsr_data.getOptions().query.segments.size()+1;
			} else {
				if(segment != null) {
					segLen = segment.segments.size();
				} else {
					segLen = 1;
				}
			}
			Logger.getInstance().logDev("CrsrInit(): segs in startpos = %1$s", segLen);
			// Filled with nulls so callers can set names by position, up to segLen - 1.
			this.names = new ArrayList<String>(segLen);
			for(int i = 0; i< segLen;i++)
				names.add(null);
		}
		
		this.tableName = null;
		this.indexName = null;
		this.viewName = null;
		this.alias = null;
		this.columnName = null;
		this.typeName = null;
		this.defaultValue = null;
		this.comment = null;
		this.filter = null;
		this.groupBy = null;
		this.isLocked = false;
		this.orderBy = null;
		this.hint = null;
		this.keyIndexes = null;
		this.fieldIndexes = null;
		this.joinKey = null;
		this.joinTable = null;
		this.joinAlias = null;

		this.hint = null;
		this.joinKey = null;
		this.joinTable = null;
		this.joinAlias = null;
		this.isReady = false;
		// one zero entry per table field
		if(db_crsr_data.getJoinType()!= JoinType.JOIN) {
			this.lengths = new ArrayList<Integer>();
			for(int i=0; i!=db_crsr_data.getOptions().table.fields.size(); ++i){
				this.lengths.add(0);
			}
		}

		this.posE=9999;
		this.posF=9999;
		this.posG=9999;
		this.posH=9999;
		this.posI=9999;
		this.posJ=9999;
		this.posK=9999;
		this.posL=9999;
		this.posM=9999;
		this.posN=9999;
		this.posO=9999;
		this.posZ=9999;
		this.posA=9999;
		this.posB=9999;		
		this.posC=9999;
		this.posD=9999;
		
		
		// Both bounds are replaced with new BinaryValue objects, so no range from an earlier query
		// carries over.
		this.startRange = new BinaryValue(true);
		this.endRange = new BinaryValue(true);
		Logger.getInstance().logDev("CrsrInit(): <<<<< ");
	}

	
	/**
	 * initCursor calls this after the index is chosen; its body is empty, so it changes no state.
	 */
	public final void beforeInit(QueryContext db_crsr_data) {
		// do nothing 
	}
}
