package app.common;

/**
 * Codes that a parsed picture holds in its mask for positions; Picture writes them while parsing.
 */
public class PictureCodes
{
	/**
	 * The codes of positions that take digits only: '#' in an alpha picture is written as 4.
	 */
	public static final char[] numericCodes = { '\u0004' };
}
