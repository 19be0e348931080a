/*
 * Adds record writing to the index cursor. initialize primes a StateTracker from the link and sets
 * the cursor to online mode when the secondary node lacks a matching column. logRecord keeps the
 * sink's position cache in step with each read. Inserts and updates both go through createResult,
 * which updates a record it finds and otherwise inserts only for a writing link with an active
 * tracker.
 */
package app.form.edit;

import app.data.view.DataView2;
import app.db.cursor.model.CursorMode;
import app.db.session.DatabaseError;
import app.form.edit.handler.StateTracker;
import app.links.EntryState;

public class RecordEditor extends WriteNode {

    private StateTracker tracker =  new StateTracker();
 
    public final boolean isTrackerActive() {
    	return tracker.isActive();
    }

    private boolean isValidEntry() {
		return getOwner().getScanner().getSecondaryNode().hasMatchingColumn(getKeyLength());
	}

    @Override
    public DatabaseError logRecord(final DataView2 record) {
		final DatabaseError result = openQuery();
        
        if(result.isDefault()){
        	getSink().put( buildKey(record), getCurrentValue());
        	fillRecord(record);
        }
		
    	if(!result.isDefault()){
    		getSink().remove( buildKey(record));
    	}
		
    	return result;
	   
    }

    @Override
    protected DatabaseError deleteRow(DataView2 record) {
		DatabaseError result = new DatabaseError();
		
        logChange(record);
    	
    	return result;
    }

    @Override
    protected DatabaseError handleInsert(DataView2 record) {
        return createResult(record);
    }

    @Override
    protected DatabaseError handleUpdate(DataView2 record) {
        return createResult(record);
    }
   
    /**
     * When neither branch applies, the new default DatabaseError is returned and nothing is
     * written.
     */
    final public DatabaseError createResult(DataView2 record) {
	    DatabaseError result = new DatabaseError();
	    
	    if(findRecord(record) != null){
	       result = super.updateRow(record);
	    }else if(getProvider().isWriting() && isTrackerActive()){
	       result = super.insertRow(record);
	    }
		
	    return result;
	}

    @Override
    public DatabaseError initialize() {
    	tracker.setState(getSorter());
    	tracker.refresh();
    	if(!isValidEntry()){
    		getActive().getStatement().setMode(CursorMode.ONLINE);
    	}
    	return super.initialize();
    }

    /** The link has an index to read its record by. */
    public final boolean hasRecord() {
    	return getProvider().getRecord() != null;
    }

    /**
     * A provider that is not an EntryState makes this cast throw ClassCastException.
     */
    public final EntryState getSorter() {
    	return (EntryState) getProvider();
    }

}
