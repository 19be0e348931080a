/*
 * Caches DataView entries for one task, keyed by position value, while tracking their total size
 * and which keys were evicted. store replaces any entry under the same key and drops it from the
 * evicted list. clearAll evicts everything, then refreshes child cursors and marks the host view
 * changed.
 */
package app.field;

import app.gui.subform.Task;
import app.gui.subform.TaskList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * EntryCache maintains multiple data view entries for a single task.
 */
public class EntryCache {
  private Task host;

  /**
   * The key to {@link DataView} table is based on the data view position value.
   */
  private Hashtable entries;

  /**
   * Lists the keys of the entries that were removed from the cache.
   */
  private ArrayList<Long> evicted;

  /**
   * Sum of getSize() times record size over stored entries; for example, 10 rows of record size 40
   * add 400.
   */
  private long totalSize;

  public EntryCache(Task task) {
    host = task;
    this.entries = new Hashtable(100, 0.7f);
    evicted = new ArrayList<Long>();
    totalSize = 0;
  }

  public boolean store(DataView dv) {
    Long key = dv.getDvPosValue();
    int size = dv.getSize() * dv.getFieldTable().getRecordSize();
    DataView prev = (DataView) entries.get(key);
    if (prev != null) {
      // Removing without evicting subtracts the old size, so the key is counted once.
      remove(key, false);
    }
    dv.setLastFetchTime();
    dv.setSameAs(host.getCurrentView());
    dv.setChanged(false);
    entries.put(key, dv);
    // key is a Long, so this removes that value, not an element at an index.
    evicted.remove(key);
    totalSize += size;
    return true;
  }

  protected void clearEvicted(){
    evicted.clear();
  }

  /**
   * Joins keys with commas: 3 and 7 give "3,7"; an empty list gives "".
   */
  protected String evictedKeys(){
    String ret = "";
    for (int i = 0; i < evicted.size(); ++i) {
      if (i != 0) {
        ret += ",";
      }
      ret += evicted.get(i).toString();
    }
    return ret;
  }

  protected boolean isEvicted(long key){
    return evicted.contains(key);
  }

  public boolean remove(long key, boolean evict) {
    boolean removed;
    Long lkey = key;
    DataView dv = (DataView) entries.get(lkey);
    if (dv != null) {
      totalSize -= (dv.getSize() * dv.getFieldTable().getRecordSize());
      if (evict) {
        evicted.add(key);
      }
      entries.remove(lkey);
      removed = true;
    } else {
      removed = false;
    }
    return removed;
  }

  public DataView get(long key) {
    Long lkey = key;
    DataView dv = (DataView) entries.get(lkey);
    if (dv != null) {
      // Callers receive the replicate, not the stored object.
      dv = dv.replicate();
    }
    return dv;
  }


  public void clearAll() {
    int size = entries.size();
    long[] keys = new long[size];

    // Keys are collected first because remove changes the table, which would break this live
    // iterator.
    Iterator<Map.Entry<Long, DataView>> itr2 = entries.entrySet().iterator();

    for (int i = 0; itr2.hasNext(); ++i) {
      Map.Entry<Long, DataView> entry = itr2.next();
      Long lkey = entry.getKey();
      keys[i] = (long) lkey;
    }

    for (int i = 0; i < size; ++i) {
      remove(keys[i], true);
    }

    if (host.hasChildren()) {
      TaskList children_list = host.getChildren();
      for (int j = 0; j < children_list.getTaskCount(); j++) {
        children_list.getTaskAt(j).getCursor().refresh();
      }
    }
    DataView dv = (DataView) host.getDataView();
    dv.setChanged(true);
  }

}
