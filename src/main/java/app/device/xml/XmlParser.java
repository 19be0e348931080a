/*
 * Reads a trimmed XML string through an integer cursor, with static helpers that split attribute
 * tokens, escape text, and extract or remove whole elements. readTagName peeks at the tag under
 * the cursor, and readElement and readElementContent use it to find where an element ends, return
 * text and move the cursor past it. pushState and popState stack the text, its char array and the
 * cursor, so another fragment can be parsed in between.
 */
package app.device.xml;

import com.prirara.java.elemnts.TextUtils;

import app.PaddedList;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlParser
{
	/**
	 * xml and chars always change together, via setXml or popState.
	 */
	private String xml;
	private char[] chars;
	private int position = 0;
	private final PaddedList saved = new PaddedList();
	
	public XmlParser()
    {
        this("");
    }

	public XmlParser(String xml)
	{
		setXml(xml);
		setPosition(0);
	}

	/**
	 * In trim mode tokens are name/value pairs: names are trimmed and lose a trailing '=', and
	 * empty values become a space. For example a="1" b="" split on a double quote gives a, 1, b
	 * and a space; the "" is padded first because split drops trailing empty strings, which would
	 * leave b unpaired.
	 */
	protected static ArrayList<String> splitTokens(String string,
			String delimiter, boolean trim)
	{
		try
		{
			ArrayList<String> ret = new ArrayList<String>();
			if (trim)
			{
				string = padEmptyQuotes(string.trim());
			}
			String[] tokenStrings;
			if (delimiter.length() == 1)
			{
				tokenStrings = string.split(delimiter);
			}
			else
			{
				// Each character of a longer delimiter splits, as a regex character class, and
				// limit -1 keeps trailing empty tokens.
				tokenStrings = string.split("[" + delimiter + "]", -1);
			}
			int count = tokenStrings.length;
			for (int i = 0; i < count; i++)
			{
				// when trimming, an odd trailing token has no pair and is dropped
				if (trim && i == count - 1 && (count % 2) == 1)
				{
					break;
				}
				String token = tokenStrings[i];
				if (trim)
				{
					if (i % 2 == 0)
					{
						token = token.trim();
						if (token.endsWith("="))
						{
							token = token.substring(0, token.length() - 1);
						}
					}
					else if (token.equals(""))
					{
						token = " ";
					}
				}
				if (token == null)
				{
					throw new Exception(
							"in ClientManager.Instance.XMLParser.getTokens() null token value");
				}
				ret.add(token);
			}
			return ret;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	// Inserts a space between every pair of adjacent double quotes
	private static String padEmptyQuotes(String s)
	{
		int curPos = 0;
		while (true)
		{
			curPos = s.indexOf("\"\"", curPos);
			if (curPos == -1)
			{
				break;
			}
			s = s.substring(0, curPos + 1) + " " + s.substring(curPos + 1);
		}
		return s;
	}

	/**
	 * Doubles backslashes and turns quote, apostrophe, <, > and = into backslash codes, so a="b"
	 * becomes a\e\qb\q.
	 */
	public static String escape(String s)
	{
		StringBuilder ret = new StringBuilder(s.length() * 2);
		char c;
		for (int pos = 0; pos < s.length(); pos++)
		{
			c = s.charAt(pos);
			if (c == '\\')
			{
				ret.append("\\\\");
			}
			else if (c == '"')
			{
				ret.append("\\q");
			}
			else if (c == '\'')
			{
				ret.append("\\o");
			}
			else if (c == '<')
			{
				ret.append("\\l");
			}
			else if (c == '>')
			{
				ret.append("\\g");
			}
			else if (c == '=')
			{
				ret.append("\\e");
			}
			else if (c == '\r')
			{
				ret.append("\r");
			}
			else if (c == '\n')
			{
				ret.append("\n");
			}
			else
			{
				ret.append(s.charAt(pos));
			}
		}
		return ret.toString();
	}
	
	// Replaces every "&" with "&amp;"
	public static String escapeAmpersand(String s)
	{
		 return s.replace("&", "&amp;");
	}

	public static boolean toBoolean(String s)
	{
		return s.charAt(0) == '1';
	}

	/**
	 * Reverses escape; a backslash before any other character keeps that character, so \\ gives
	 * one backslash. The input must not end in a lone backslash, since the character after it is
	 * read unchecked.
	 */
	public static String unescape(String s)
	{
		char c;
		StringBuilder ret = new StringBuilder();
		for (int pos = 0; pos < s.length(); pos++)
		{
			c = s.charAt(pos);
			if (c == '\\')
			{
				c = s.charAt(++pos);
				if (c == 'q')
				{
					ret.append('"');
				}
				else if (c == 'o')
				{
					ret.append('\'');
				}
				else if (c == 'l')
				{
					ret.append('<');
				}
				else if (c == 'g')
				{
					ret.append('>');
				}
				else if (c == 'e')
				{
					ret.append('=');
				}
				else if (c == 'r')
				{
					ret.append('\r');
				}
				else if (c == 'n')
				{
					ret.append('\n');
				}
				else
				{
					ret.append(s.charAt(pos));
				}
			}
			else
			{
				ret.append(s.charAt(pos));
			}
		}
		return ret.toString();
	}

	public final String readText(int length)
	{
		// position + length - position is just length, so the argument is an absolute end offset,
		// and the text from the cursor up to it is returned.
		return xml.substring(position, position + length - position);
	}

	/**
	 * Peeks without moving the cursor: it skips the character at the cursor, then returns from the
	 * first letter or '/' up to a space or '>', e.g. "item" for <item id="1"> and "/item" for
	 * </item>; null if no '>' follows.
	 */
	public final String readTagName()
	{
		if ((xml.length() - 1) - position <= 0)
		{
			return null;
		}

		int tagEnd = xml.indexOf('>', position);
		if (tagEnd == -1)
		{
			return null;
		}

		int k = position;

		while (++k < tagEnd)
		{
			if (Character.isLetter(chars[k]) || chars[k] == '/')
			{
				int l = k;
				while (chars[l] != ' ' && l < tagEnd)
				{
					l++;
				}
				return xml.substring(k, l);
			}
		}

		return null;
	}

	public final void skipTagEnd()
	{
		// With no '>' ahead, indexOf gives -1 and the cursor goes back to 0.
		position = xml.indexOf(">", position) + 1;
	}

	public static int parseIntTrimmed(String intStrTrimmed)
	{
		return Integer.parseInt(intStrTrimmed.trim());
	}

	public final int getPosition()
	{
		return position;
	}

	public final void setPosition(int position)
	{
		this.position = position;
	}

	public final void pushState()
	{
		saved.add(chars);
		saved.add(position);
		saved.add(xml);
	}

	/**
	 * Returns the whole element at the cursor, tags included, and moves past it. A "/>" before the
	 * next '<' marks it self-closing, otherwise the first "/"+name ahead is its close; both ends
	 * get +2 to pass '>', so for <b>t</b>, "/b" at 5 gives 5+1+2 = 8.
	 */
	public String readElement()
	{
		String tagName;
		int startPos;
		int closeTag, closeTag2;
		int nodeEnd;
		String ret;
		
		tagName = readTagName();
		startPos = xml.indexOf("<" + tagName, getPosition());
		nodeEnd = xml.indexOf("<", startPos + 1);
		if (nodeEnd == -1)
		{
			nodeEnd = xml.length();
		}
		closeTag = TextUtils.indexOfInRange(xml, "/>", getPosition(), nodeEnd - getPosition());
		if (closeTag == -1)
		{
			closeTag2 = xml.indexOf("/" + tagName, getPosition());
			closeTag = closeTag2 + tagName.length();
		}
		closeTag = closeTag + 2;
		ret = readText(closeTag);
		setPosition(closeTag);
		return ret;
	}

	public void reset(String xml)
	{
		setXml(xml);
		setPosition(0);
	}

	public final String getXml()
	{
		return xml;
	}
	
	public final void setXml(String xmlStr)
	{
		if (xmlStr != null)
		{
			xml = xmlStr.trim();
			chars = xml.toCharArray();
		}
		else
		{
			xml = null;
			chars = null;
			setPosition(0);
		}
	}
	
    public static ArrayList<String> splitTokensDefault(String s, String delimiter)
    {
    	return splitTokens(s, delimiter, true);
    }
	
	public final void skip(int i)
	{
		position = position + i;
	}
	
	public final void load(String xmlStr)
	{
		setXml(xmlStr);		
		setPosition(0);		
	}
	
	/**
	 * For <b>t</b> the cursor moves past <b> to 3, "t" is read up to 4, and the cursor then skips
	 * to 8. With no matching close tag it returns "" and leaves the cursor where it was.
	 */
	public String readElementContent()
	{
		String tagName;
		int closeTag;
		int child;
		String ret;
	
		tagName = readTagName();
		closeTag = xml.indexOf("</" + tagName + ">", getPosition());
		if (closeTag == -1)
		{
			return "";
		}
		skipTagEnd();
		child = closeTag;
		ret = readText(child);
		setPosition(child);
		skipTagEnd();
		return ret;
	}
	   
	public final void popState()
	{
		int count = saved.size();
		xml = (String)saved.get(count - 1);
		setPosition((Integer)saved.get(count - 2));
		chars = (char[])saved.get(count - 3);
		saved.setSize(count - 3);
	}
	
	/**
	 * Each name found maps to the full text of its first element, tags included; names not found
	 * are left out of the map.
	 */
	public static HashMap<String, String> readElementTexts(String xml, String[] elementsNames)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		XmlParser parser = new XmlParser();
		parser.setXml(xml);		
		for (String elementName : elementsNames)
		{
			parser.setPosition(0);
			int elementPos = parser.getXml().indexOf("<" + elementName, 0);
			if (elementPos == -1)
			{
				continue;
			}
			parser.setPosition(elementPos);
			ret.put(elementName, parser.readElement());
		}
		return ret;
	}
	
	/**
	 * Removes every element of each named tag, one tag per pass over the previous result. setXml
	 * trims, so offset maps between the two indexes: for "  <a/>x" it is 2, the element at 2 is
	 * parser position 0, and "  x" remains.
	 */
	public static String removeTags(String source, final String... tagNames)
	{
		String ret = source;

		XmlParser parser = new XmlParser();
		for (String tagName : tagNames)
		{
			StringBuilder newSb = new StringBuilder();
			parser.setXml(ret);
			parser.setPosition(0);
			int offset = ret.indexOf(parser.getXml());
			int fragmentStart = 0;

			while (true)
			{
				int elementPos = ret.indexOf("<" + tagName, fragmentStart);
				if (elementPos == -1)
				{
					break;
				}
				newSb.append(ret.substring(fragmentStart, elementPos));

				parser.setPosition(elementPos - offset);
				parser.readElement();

				fragmentStart = parser.getPosition() + offset;
			}

			newSb.append(ret.substring(fragmentStart));

			ret = newSb.toString();
		}

		return ret;
	}

	/**
	 * Moves the cursor to the next '<' after the current one, or to the end of the text.
	 */
	public final void moveToNextTag()
	{
		int next = xml.indexOf('<', position + 1);
		setPosition(next == -1 ? xml.length() : next);
	}

	// Rethrows any throwable without wrapping it or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure makes the cast unchecked, so the throwable escapes unwrapped; the return type
		// lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
