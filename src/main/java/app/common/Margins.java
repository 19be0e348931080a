/*
 * Margins type with an empty constructor and a four-side one.
 */
package app.common;

public class Margins
{	
	public Margins(int left, int top, int right, int bottom)
	{
	}

	public Margins()
	{
	}
}
