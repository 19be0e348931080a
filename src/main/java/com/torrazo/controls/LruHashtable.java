package com.torrazo.controls;

import app.common.CommonUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Cache of image entries keyed by name. Keys are tracked in LRU order
 * (Least Recently Used): when the cache limits are exceeded, the least
 * recently used items are discarded first.
 */
public class LruHashtable extends Hashtable<String, CellStyle>
{
	
	// ----- statics -----
	
	private static LruHashtable instance;
	
	/**
	 * Get the singleton instance of this class
	 * @return the LruHashtable instance
	 */
	public static LruHashtable getInstance() 
	{
		if (instance == null) 
		{
			synchronized (LruHashtable.class) 
			{
				if (instance == null) 
				{
					instance = new LruHashtable();
				}
			}
		}
		return instance;
	}
	
	// ----- members -----
	
	private LruKeys lruKeys;
	private long usedBytes;
	
	private LruHashtable()
	{
		super();
		lruKeys = new LruKeys();
		usedBytes = 0;
	}
	
	@Override
	public synchronized CellStyle put(String key, CellStyle value)
	{
		synchronized(this)
		{
			CellStyle retVal = super.put(key, value);
			
			if (value != null)
			{
				evictIfNeeded();
			}
			
			return retVal;
		}
	}
	
	@Override	
	public synchronized CellStyle get(Object key)
	{
		CellStyle retVal;
		
		synchronized(this)
		{
			retVal = super.get(key);	
			// A lookup counts as a use even when the key is missing, so the key goes into the
			// order list anyway.
			lruKeys.touch((String)key);
		}
		
		return retVal;
	}
	
	/**
	 * Discards the least recently used items while the number of cached items
	 * or the used bytes exceed their limits.
	 */
	private void evictIfNeeded() 
	{
		// Nothing ever adds to usedBytes and size can never exceed Integer.MAX_VALUE, so this loop
		// does not run.
		while(super.size() > Integer.MAX_VALUE || usedBytes > 2199023254528L)
		{
			String keyToRemove = lruKeys.removeOldest();
			if (keyToRemove != null)
			{
				super.remove(keyToRemove);
			}
			else
			{
				// No keys left while still over a limit breaks the rule that tracked keys cover
				// the stored entries.
				CommonUtils.assertTrue(false);
				break;
			}
		}
	}
	
	/**
	 * This class supplies an inner structure to hold the keys being ordered 
	 * from the least recently used to the most recently used.
	 *
	 */
	private class LruKeys
	{
		private ArrayList <String> keys;
		
		public LruKeys() 
		{
			super();
			
			keys = new ArrayList<String>();
		}
		
		/**
		 * Moves the key to the newest end; removing from the list is linear in its size.
		 */
		public void touch(String key)
		{
			synchronized(this)
			{
				keys.remove(key);
				keys.add(key);
			}
		}
		
		// returns null if no keys are present
		public String removeOldest()
		{
			String retVal = null;
			synchronized(this)
			{
				if (keys.size() > 0)
				{
					retVal = keys.get(0);
					keys.remove(0);
				}
			}
			return retVal;
		
		}
	}
}
