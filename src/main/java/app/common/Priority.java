package app.common;

import android.util.SparseArray;

/**
 * Each constant records its value in byValue from its constructor, so the map is filled once all
 * constants exist.
 */
public enum Priority
{
	LOWEST(1),
	LOW(2),
	HIGH(3);

	private int value;
	private static SparseArray<Priority> byValue;
	
	private Priority(int value)
	{
		this.value = value;
		getByValue().put(value, this);
	}

	// Created lazily because the constants are constructed before the static fields are initialized.
	private static SparseArray<Priority> getByValue()
	{
		if (byValue == null)
		{
			synchronized (Priority.class)
			{
				if (byValue == null)
				{
					byValue = new SparseArray<Priority>();
				}
			}
		}
		return byValue;
	}

	public int getValue()
	{
		return value;
	}
}
