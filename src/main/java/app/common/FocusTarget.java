/*
 * Two focus targets keyed by int code; each constant registers itself in a lazily created
 * SparseArray while being constructed, and fromValue returns null for an unknown code.
 */
package app.common;

import android.util.SparseArray;

public enum FocusTarget
{
	CONTAINER(1), TASK_IN_FOCUS(2);

	private static SparseArray<FocusTarget> lookup;
	
	private FocusTarget(int value)
	{
		getLookup().put(value, this);
	}

	private static SparseArray<FocusTarget> getLookup()
	{
		if (lookup == null)
		{
			synchronized (FocusTarget.class)
			{
				if (lookup == null)
				{
					lookup = new SparseArray<FocusTarget>();
				}
			}
		}
		return lookup;
	}

	public static FocusTarget fromValue(int value)
	{
        return getLookup().get(value);
	}
}
