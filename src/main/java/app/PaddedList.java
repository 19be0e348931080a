package app;

import java.util.ArrayList;

/**
 * ArrayList that can be grown or shrunk to an exact size; ensureCapacity is disabled so only
 * setSize changes it.
 */
public class PaddedList extends ArrayList{
	
	// Methods 
	
	@Override
	public final void ensureCapacity(int minCapacity) {
		// do nothing in ArrayList
	} 
	
    /**
     * Pads with nulls up to sz, or drops the tail beyond sz; a negative sz makes removeRange
     * throw.
     */
    public final void setSize(int sz){
    	// padd the list with null values to size sz
    	while(size() < sz){
    		add(null);
    	}
    	// remove elements if list size > sz
    	if(size() > sz)
    		removeRange(sz, size());
    }
    

	
}
