package app.data.view;

/** Layout data of a field. */
public class FieldLayout
{
	/*
	* length is the number of characters used to represent the field.
	* decimals is the number of decimals places.
	*/
	protected int length;
	/**
	 * Stored in a byte, so decimals range from -128 to 127.
	 */
	protected byte decimals;
	protected byte flags;
}
