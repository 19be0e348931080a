package com.torrazo.unipaas.gui.low;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

// A helper class for implementing caches with weak references as values.
public abstract class WeakValueCache<KEY, VALUE> {
  private Hashtable<KEY, WeakReference> cache = new Hashtable<KEY, WeakReference>();

  protected WeakValueCache() {
  }

  /**
   * Subclasses build the value for a key when none is cached.
   */
  protected abstract VALUE create(final KEY key);

  // Return a value or create one (if not already created or GC'ed).
  protected VALUE getOrCreate(final KEY key) {
    final WeakReference reference = cache.get(key);
    Object value = null;

    if (reference != null) {
      Object referred = reference.get();

      // A reference counts as a hit while its referent has not been cleared; any other entry is rebuilt
      // through create and replaced in the table.
      if (referred != null) {
        value = referred;
      }
    }

    // Not available?
    if (value == null) {
      value = create(key);

      if (reference != null) {
        cache.remove(key);
      }

      // Values are weakly held, so the collector may reclaim them and a later call will recreate
      // them.
      cache.put(key, new WeakReference(value));
    }

    @SuppressWarnings("unchecked")
    final VALUE v = (VALUE) value;
    return v;
  }
}
