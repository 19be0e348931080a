/*
 * Two item-limit kinds; each constant stores its int code in a SparseArray created lazily, since
 * the static field is still unset while constants are constructed.
 */
package app.common;

import android.util.SparseArray;

public enum ItemLimit
{
	LimitedItems(1), UnlimitedItems(2);

	private static SparseArray<ItemLimit> lookup;
	
	private ItemLimit(int value)
	{
		getLookup().put(value, this);
	}

	private static SparseArray<ItemLimit> getLookup()
	{
		if (lookup == null)
		{
			synchronized (ItemLimit.class)
			{
				if (lookup == null)
				{
					lookup = new SparseArray<ItemLimit>();
				}
			}
		}
		return lookup;
	}
}
