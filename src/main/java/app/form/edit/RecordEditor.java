package app.form.edit;

import app.data.view.DataView2;
import app.db.session.DatabaseError;
import app.form.edit.handler.StateTracker;
import app.links.EntryState;

/**
 * Writer that works only while the state tracker is ready, and that switches the cursor mode when
 * the entry's range values do not match.
 */
public class RecordEditor extends WriteNode {

    private StateTracker tracker =  new StateTracker();
 
    public final boolean isTrackerActive() {
    	return tracker.isReady();
    }

    private boolean isValidEntry() {
		return getOwner().getSortTracker().getMainNode().matches(getRangeValues());
	}

    @Override
    public DatabaseError logRecord(final DataView2 record) {
		final DatabaseError result = getStatus();
        
        if(result.isSuccess()){
        	getSink().appendRecord( buildKey(record), getKeyValues());
        	syncKey(record);
        }
		
    	if(!result.isSuccess()){
    		getSink().appendRecord( buildKey(record));
    	}
		
    	return result;
	   
    }

    @Override
    protected DatabaseError handleDelete(DataView2 record) {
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
     * An existing link returns the last result, and a new insert happens only when the entry
     * writes and the tracker is ready; otherwise a fresh DatabaseError is returned.
     */
    final public DatabaseError createResult(DataView2 record) {
	    DatabaseError result = new DatabaseError();
	    
	    if(findLink(record) != null){
	       result = super.getLastResult(record);
	    }else if(getEntryInfo().isWriting() && isTrackerActive()){
	       result = super.insertRecord(record);
	    }
		
	    return result;
	}

    @Override
    public DatabaseError prepare() {
    	tracker.setState(getSorter());
    	tracker.reset();
    	if(!isValidEntry()){
    		getResult().getCursor().setMode(1);
    	}
    	return super.prepare();
    }

    public final EntryState getSorter() {
    	return (EntryState) getEntryInfo();
    }

}
