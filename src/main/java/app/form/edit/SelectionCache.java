/*
 * Caches BinaryValue positions under CacheKey pairs in a Hashtable, storing a copy of each value
 * as it is put, and holds sorted and grouped flags that EditController reads.
 */
package app.form.edit;

import app.db.cursor.model.BinaryValue;
import com.prirara.java.elemnts.Holder;

import java.util.Enumeration;
import java.util.Hashtable;

public class SelectionCache  {

	private Hashtable<CacheKey, BinaryValue> entries = new Hashtable<CacheKey, BinaryValue>();
	private boolean sorted;
	private boolean grouped;
		
	public final void setSorted(boolean val){
		sorted = val;
	}
	
	public final boolean isSorted(){
		return sorted;
	}
	
	public final boolean isGrouped(){
		return grouped;
	}
	
	/**
	 * Replaces the table and leaves both flags false, since sorted is set from grouped after
	 * grouped is cleared.
	 */
	public final void reset(){
		entries = new Hashtable<CacheKey, BinaryValue>();
		setGrouped(false);
		setSorted(isGrouped());
	}
	
	public final boolean tryGet(CacheKey key, Holder<BinaryValue> holder) {
	   boolean result = false;

	   if(entries.containsKey(key)){
		   holder.value = entries.get(key);
		   if(holder.value == holder.value)
		      result = true;
	   }
	
	   return result;
	}
	
	public final void setGrouped(boolean dataSource) {
		grouped = dataSource;
	}

	/**
	 * True sets only sorted and false sets only grouped; neither flag is ever cleared here.
	 */
	public final void setDirty(boolean flag) {
		if(flag)
		   setSorted(true);
		else
		   setGrouped(true);
	}

	public final void put(CacheKey queryOption, BinaryValue v) {
		entries.put(queryOption, v.copy());
	}

	/**
	 * The position counts along the Hashtable's value iteration order, which is not insertion
	 * order; -1 means absent.
	 */
	public int indexOf(BinaryValue element) {
		int index = -1;
		int i = 0;
		
		if(entries.containsValue(element)){
		   for(BinaryValue v : entries.values()){
			   if(v.equals(element)){
				  index = i;
				  break;
			   }
			   
			   i++;
		   }
		}
	    return index; 	
	}

	public final void remove(CacheKey queryOption) {
        entries.remove(queryOption);
	}

	public final int size() {
		return entries.size();
	}

	/**
	 * Returns the first key whose value is equal and whose second key is fieldId. When there is
	 * none it returns CacheKey(0), meaning (0, -1), not null.
	 */
	public final CacheKey findKey(BinaryValue value, int fieldId) {
		if(value != null && entries.containsValue(value)){
		   Enumeration<CacheKey> keys = entries.keys();
		   			   
		   while(keys.hasMoreElements()){
			   CacheKey key = keys.nextElement();
			   if(entries.get(key).equals(value)){
				  if(key.getKeyB() == fieldId)			  
			  	     return key;
			   }
		   }
		}
		
		return new CacheKey(0);
	}

	public final boolean contains(BinaryValue element) {
		boolean found = false; 
		// A null is answered with false, because Hashtable.containsValue throws on null.
		if(element != null)
		   found = entries.containsValue(element);
		
		return found;
	}
}
