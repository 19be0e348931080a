package app.ui.text;

/**
 * The environment's text settings that pictures, numbers and colour tables read: pad, fill,
 * prefix, suffix and decimal characters, styles and sizes, per component where an id is given.
 */
public interface GlyphInfo {

	char getBorderChar();

	int getColumnCount();

	char getPrefixChar();

	boolean isBold();

	char getDecimalChar();

	boolean isItalic();

	char getFillChar();

	int getHeight();

	char getSuffixChar();

	String getLabel();

	int getWidth();

	char getCharAt(int componentID);

	int getStyleAt(int componentID);

	boolean isSeparator(char flag);
}
