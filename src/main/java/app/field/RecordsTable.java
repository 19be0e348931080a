/*
 * Holds the rows of a data view both in list order and in a Hashtable for lookup, and when chained
 * it also keeps prev/next links between neighbouring rows. fillData reads consecutive "rec" tags
 * from the shared XML reader. It merges each one into the existing record with the same id, or
 * else inserts it at the front in mode 'B' and at the end otherwise. buildXml writes out changed
 * records. Each add and remove updates the list, the map and the neighbour links together.
 */
package app.field;

import app.client.ClientManager;
import app.common.Logger;
import app.data.view.ReferenceList;
import app.data.view.RowOperation;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Hashtable;

public class RecordsTable implements Refreshable {
	
	private boolean chained;
	
	private ArrayList<Record> records;
	private Hashtable recordsById;
	private int currentId;
	private int changeCount;

	private Record currentRecord;

	protected RecordsTable( boolean chained ) {
		this.records = new ArrayList<>();
		this.recordsById = new Hashtable( 100, 0.7f );
		// MIN_VALUE serves as the marker for "no current record id"; fillData tests for it.
		this.currentId = Integer.MIN_VALUE;
		this.chained = chained;
		changeCount = Integer.MIN_VALUE;
	}

	protected char fillData( DataView view, char mode ) {
		// Counts the records inserted at the front in mode 'B' during this pass.
		changeCount = 0;
		currentId = Integer.MIN_VALUE;
		boolean hadRecords = false;
		Record tempRec = null, oldRec;
		String tag = ClientManager.getInstance().getXmlReader().readTagName();
		Record recentlyNewRow = null;
		// The result is 'N' when no record is read, 'C' for a first record that brings a new
		// field, 'F' for a later one, and 'T' for one without a new field. The last record
		// decides, for example a plain record and then a new-field one gives 'T' and then 'F'.
		char result = 'N';
		while( tag != null && tag.equals( "rec" ) ) {
			tempRec = new Record( view );
			boolean newField = tempRec.fillInnerData();
			// Without a main table, the new field set is pushed to every existing record. execute
			// runs in finally even if setFieldSet throws.
			if( newField && !view.hasMainTable() ) {
				ReferenceList readReferences = tempRec.cloneFieldSet();
				try {
					for( int k = 0; k < this.getSize(); ++k ) {
						Record tempEntry = getRecByIdx( k );
						tempEntry.setFieldSet( readReferences );
					}
				} finally {
					readReferences.execute();
				}
			}
			if( newField ) {
				if(  view.getTask().getMode() != 'C' ) {
					tempRec.refresh();
				}
				currentId = tempRec.getId();
				currentRecord = tempRec.copy();
				if( result == 'N' ) {
					result = 'C';
				} else {
					result = 'F';
				}
			} else {
				tempRec.refresh();
				result = 'T';
			}
			
			// The prev/next links, the keep flag, the removed mark and the unsaved state are saved
			// before copyFrom and restored after it. This way the merged record keeps its place
			// and its local edits.
			oldRec = getRecById( tempRec.getId() );
			if( oldRec != null ) {
				boolean changed = oldRec.isUnsaved();
				boolean deleted = oldRec.isMarked();
				
				Record oldPrev = oldRec.getPrev();
				Record oldNext = oldRec.getNext();
				boolean keep = oldRec.isKeep();

				oldRec.copyFrom( tempRec, false );
				
				oldRec.setPrev( oldPrev );
				oldRec.setNext( oldNext );
				oldRec.setKeep( keep );
				
				if( deleted ) {
					oldRec.markRemoved();
				}
				if( changed ) {
					oldRec.markChangedFields();
				}
				
			} else {
				this.insertRecord( mode, tempRec );
				if( newField ) {
					if( view.getTask().getMode() == 'C' ) {
						// In task mode 'C', a new record that brings a new field is marked as an
						// insert.
						tempRec.setOperation( RowOperation.INSERT );
					}
				}
				tempRec.setKeep( true );
			}
			tag = ClientManager.getInstance().getXmlReader().readTagName();
			if( !newField ) {
				// Remembers the last record read without a new field, which is the template for
				// the padding below.
				recentlyNewRow = tempRec;
			}
			hadRecords = true;
		}
		
		if( !view.hasMainTable() ) {
			int k = 0; 
			// Appends chunkSize-1 copies with consecutive ids. For example, id 10 with chunk size
			// 4 adds ids 11, 12 and 13.
			while( recentlyNewRow != null && k < view.getChunkSize() - 1 ) {
				oldRec = new Record( view );
				int id = recentlyNewRow.getId() + k + 1;
				oldRec.copyFrom( recentlyNewRow, false, id );
				oldRec.refresh();
				append( oldRec );
				++k;
			}
		}
		
		// No new-field record was read. If any records came, the current record is cleared;
		// otherwise the view's current record is copied.
		if( currentId == Integer.MIN_VALUE ) {
			if( hadRecords ) {
				currentRecord = null;
			} else {
				if( view.getCurrRec() != null ) {
					currentRecord = view.getCurrRec().copy();
				} else {
					currentRecord = null;
				}
			}
		}
		
		return result;
	}

	public int getRecIdx( int pId ) {
		Record record = getRecById( pId );
		int result = -1;
		if( record != null ) {
			result = records.indexOf( record );
		}
		return result;
	}

	protected Record getRecById( int pId ) {
		return (Record) recordsById.get( pId );
	}
	
	@SneakyThrows
	protected void removeRecByIdx( int index ) {
		if( index < 0 || index >= records.size() ) {
			throw new Exception( "in RecordsTable.removeRecord(): invalid index: " + index );
		}
		Record cur = records.get( index );
		// Joins the neighbours on both sides before the record is dropped.
		if( chained ) {
			if( index > 0 ) {
				Record r = records.get( index - 1 );
				r.setNext( cur.getNext() );
			}
			if( index + 1 < records.size() ) {
				Record r = records.get( index + 1 );
				r.setPrev( cur.getPrev() );
			}
		}
		// The entry is removed by the record's key, the same key used by put.
		recordsById.remove( cur.getKey() );
		records.remove( index );
	}

	protected int getSize() {
		return records.size();
	}

	protected void clear() {
		records.clear();
		recordsById.clear();
	}

	protected RecordsTable replicate() {
		RecordsTable result;
		try {
			result = (RecordsTable) this.clone();
		} catch( CloneNotSupportedException e ) {
			result = new RecordsTable( chained );
			copyFieldsTo( result );
		}
		// The list and the map are replaced, including those shared through copyFieldsTo, so the
		// replica holds its own copy of each record.
		result.records = new ArrayList<>();
		result.recordsById = new Hashtable( 100, (float) 0.7 );
		for( int k = 0; k < this.records.size(); ++k ) {
			Record record;
			result.records.add( record = this.records.get( k ).copy() );
			result.recordsById.put( record.getKey(), record );
		}
		return result;
	}

	private void copyFieldsTo( RecordsTable res ) {
		res.changeCount = this.changeCount;
		res.chained = this.chained;
		res.currentId = this.currentId;
		res.currentRecord = this.currentRecord;
		res.recordsById = this.recordsById;
		res.records = this.records;
	}

	protected void clearCurrent() {
		currentRecord = null;
	}

	protected void setInsertedRecsCount( int changeCount ) {
		this.changeCount = changeCount;
	}

	int getInsertedRecsCount() {
		return changeCount;
	}
	
	protected int getInitialCurrRecId() {
		return currentId;
	}

	public void removeRecord( Record pRecord ) {
		int index = records.indexOf( pRecord );
		if( index < 0 ) {
			return;
		}
		removeRecByIdx( index );
	}

	protected Record getServerCurrRec() {
		return currentRecord;
	}

	@Override
	public void refresh() {
		this.clear();
	}

	void insertRecord( char mode, Record newRec ) {
		if( mode == 'B' ) {
			// changeCount starts at MIN_VALUE until fillData resets it to 0.
			++changeCount;
			addRecordAt( newRec, 0 );
		} else {
			append( newRec );
		}
	}

	protected void buildXml( FieldTable rowset, StringBuilder stringBuffer, boolean excludeCurrent, int currentId
	) {
		for( int i = 0; i < records.size(); i++ ) {			
			Record tempRec = records.get( i );
			// Skips unchanged records, and also the record whose id equals currentId when
			// excludeCurrent is set.
			if( tempRec.isChanged() && (!excludeCurrent || tempRec.getId() != currentId) ) {
				Record oldPrev = tempRec.getPrev();
				Record curPrev = oldPrev;
				// For an insert, the prev link is walked back past predecessors that are
				// unchanged, or that are inserts found after index i or missing from the table. It
				// stops at a changed non-insert, or at a changed insert at or before i.
				while( curPrev != null && (curPrev.getOperation() == RowOperation.INSERT || !curPrev.isChanged()) && tempRec.getOperation() == RowOperation.INSERT ) {
					int curIndex = this.getRecIdx( curPrev.getId() );
					if( curIndex > i || curIndex == -1 || !curPrev.isChanged() ) {
						curPrev = curPrev.getPrev();
						tempRec.setPrev( curPrev );
					} else {
						break;
					}
				}
				tempRec.appendXml( stringBuffer, false );
				if( curPrev != oldPrev ) {
					// Restores the real link after the XML has been written.
					tempRec.setPrev( oldPrev );
				}
			}
		}
	}
	protected Record getRecByIdx( int index ) {
		if( index < 0 || index >= records.size() ) {
			// An index out of range is only logged, and the method returns null.
			Logger.getInstance().logDev( "in RecordsTable.getRecByIdx() index out of bounds: " + index );
			return null;
		}
		return records.get( index );
	}

	protected void addRecord( Record pFoundRec ) {
		// indexOf prevents the same record from being added twice.
		if( records.indexOf( pFoundRec ) < 0 ) {
			append( pFoundRec );
		}
	}

	/**
	 * The index must be in 0..size. The neighbours are linked before the insert, while
	 * records.get(index) is still the record that is pushed back.
	 */
	protected void addRecordAt( Record newRec, int index ) {
		if( chained ) {
			if( index > 0 ) {
				Record cur = records.get( index - 1 );
				newRec.setPrev( cur );
				cur.setNext( newRec );
			}
			if( index != records.size() ) {
				Record cur = records.get( index );
				newRec.setNext( cur );
				cur.setPrev( newRec );
			}
		}
		records.add( index, newRec );
		recordsById.put( newRec.getKey(), newRec );
	}

	private void append( Record newRec ) {
		// In a chained table, a new last record links to the old last record.
		if( chained && records.size() > 0 ) {
			Record last = records.get( records.size() - 1 );
			last.setNext( newRec );
			newRec.setPrev( last );
		}
		records.add( newRec );
		recordsById.put( newRec.getKey(), newRec );
	}
}
