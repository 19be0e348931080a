/*
 * Answers whether a right, keyed by a view and an index, is granted. parseRights rebuilds a bit
 * set of granted positions and a table from (view, index) keys to bit positions. getRight finds
 * the key and reads its bit. RightKey overrides equals but not hashCode. getRight therefore scans
 * the table's keys with equals and then fetches the value with the stored key instance.
 */
package app.user;

import app.common.CommonUtils;
import app.common.Logger;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class UserRights {

	/**
	 * Raw Hashtable from RightKey copies to Integer bit positions.
	 */
	private Hashtable indexes = new Hashtable();
	private BitSet rights = new BitSet(0);

	public UserRights()
	{
		
	}

	public final boolean getRight(int pView, int pIndex)
	{
		boolean res = false;

		// Index 0 counts as bad and reads as not granted; a key
		// missing from the table also yields false.
		if (pIndex == 0)
		{
			Logger.getInstance().logErrorDetailed("UserRights.getRight(): bad index");
			return res;
		}
		else
		{

			RightKey lookup = new RightKey(pView, pIndex); 
			boolean keyFound = false;
			Integer pos = -1;
			Enumeration keys = indexes.keys();
			while (keys.hasMoreElements())
			{
				RightKey rightKey = (RightKey) keys.nextElement();
				if (lookup.equals(rightKey))
				{
					// The stored key instance is used for the fetch, so its own hash finds the
					// entry.
					pos = (Integer) indexes.get(rightKey);
					keyFound = true;
					break;
				}
			}

			if (keyFound)
			{
				// A position past the bit set's length reads as false; a negative position throws
				// IndexOutOfBoundsException.
				res = this.rights.get(pos);
			}
		}
		return res;
	}

	// The first component lists the granted right positions; each further one maps a key to a position
	public final void parseRights(String str)
	{
		// The old state is cleared first, so a parse that throws leaves partial data.
		rights.clear();
		indexes.clear();
		CommonUtils.assertTrue(str.trim().length() > 0);

		// With "x,3,5;1,2,3", bits 3 and 5 are set, since the first entry is skipped, and key
		// (1,2) maps to position 3, so getRight(1,2) returns true.
		String[] components = str.split(java.util.regex.Pattern.quote(";"), -1);
		String[] pairs = components[0].split(",", -1);

		for (short i = 1; i < pairs.length; i++)
		{
			// parseInt sits outside the try, so a non-numeric entry throws NumberFormatException
			// out of parseRights; the catch covers only set, which rejects a negative position.
			int x = Integer.parseInt(pairs[i]);
			try
			{
				rights.set(x, true);
			}
			catch (Exception e)
			{
				Logger.getInstance().warn("(Temp)Backwards compatibility between client >= 1.8.1.341 and server <= 1.8.1.340");
				// The fallback clears both structures and sets, for every entry including the
				// first, the bit at that entry's string length: entries "a" and "-1" set bits 1
				// and 2.
				rights.clear();
				indexes.clear();
				for (String right : pairs)
				{
					int right2int = right.length();
					if (right2int >= rights.length())
					{
						rights = new BitSet(right2int + 1);
					}
					rights.set(right2int, true);
				}
				break;
			}
		}
		for (int i = 1; i < components.length; i++)
		{
			pairs = components[i].split(java.util.regex.Pattern.quote(","), -1);
			// Each later component must hold exactly view, index and position, all integers.
			CommonUtils.assertTrue(pairs.length == 3);
			RightKey key = new RightKey(Integer.parseInt(pairs[0]), Integer.parseInt(pairs[1]));
			indexes.put(key.clone(), Integer.parseInt(pairs[2]));
		}
	}

	private static final class RightKey {

		private int view;
		private int index;

		public RightKey(int v, int i)
		{
			view = v;
			index = i;
		}

		/**
		 * Used only by clone, which copies the fields in afterwards.
		 */
		public RightKey()
		{
		}

		public boolean matches(RightKey other)
		{
			return view == other.view && index == other.index;
		}

		@Override
		public RightKey clone()
		{
			RightKey cpy = new RightKey();
			cpy.view = view;
			cpy.index = index;
			return cpy;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof RightKey)
			{
				return matches((RightKey) obj);
			}
			else
			{
				// Objects that are not RightKey fall back to identity, which never matches here.
				return super.equals(obj);
			}
		}
	}

}
