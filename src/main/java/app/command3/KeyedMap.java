/*
 * Maps string ids to values, with subclasses reaching entries directly.
 */
package app.command3;

import java.util.HashMap;

public class KeyedMap<TValue> {
    protected HashMap<String, TValue> entries = new HashMap<String, TValue>();

    public TValue get(String id) {
	// An absent id and an id mapped to null both yield null.
	if (entries.containsKey(id)) {
	    return entries.get(id);
	} else {
	    return null;
	}
    }

    public void remove(String id) {
	entries.remove(id);
    }
    
    public void put(String id, TValue value) {
	entries.put(id, value);
    }    
}
