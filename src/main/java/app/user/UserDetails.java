/*
 * Singleton holding the current user's name, id and info. They are filled by parsing the
 * attributes of a userDetails element from the client's shared XML reader. fillData finds the
 * element's end, moves the reader past the element name and splits the attribute text on quotes.
 * initElements then walks the tokens as name/value pairs. The user id and the decoded password are
 * also pushed into ClientManager. clearInstance drops the singleton so the next getInstance starts
 * with empty fields.
 */
package app.user;

import android.util.Xml;

import app.client.ClientManager;
import app.command3.Base642;
import app.command3.StringScrambler;
import app.common.Logger;
import app.common.TextUtils;
import app.device.xml.XmlParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
public class UserDetails
{
	
	/**
	 * Keeps the encoded value as received; the decoded password goes only to ClientManager.
	 */
	private String  password;
	private String  userId          = "";
	private String  userInfo        = "";
	private String  userName        = "";
	private static UserDetails instance;

	
	private UserDetails()
	{
		
	}
	
	public static UserDetails getInstance()
	{
		if (instance == null)
		{
			synchronized (UserDetails.class)
			{
				if (instance == null)
				{
					instance = new UserDetails();
				}
			}
		}
		return instance;
	}

	public static void clearInstance()
	{
		if(instance != null)
		{
			instance = null;		
		}
	}
	
	public String getUserId()
	{
		return userId;
	}
	
	public String getUserInfo()
	{
		return userInfo;
	}

	public String getUserName()
	{
		return userName;
	}
	
	// Reads the attributes of the userDetails element up to its closing "/>"
	public void fillData()
	{
		ArrayList<String> attrValues;
		String xml = ClientManager.getInstance().getXmlReader().getXml();
		String subStr;
		int position = ClientManager.getInstance().getXmlReader().getPosition();
		// The search starts at the reader's current position; with no closing "/>" the error is
		// logged and the reader is left where it was.
		int pos1 = xml.indexOf("/>", position);

		if(pos1 == -1 || pos1 >= xml.length())
		{
			Logger.getInstance().logErrorDetailed("in UserDetails.fillData(): out of bounds");
			return;
		}

		subStr = ClientManager.getInstance().getXmlReader().readText(pos1);

		// skip receives the offset just past "userDetails" in the text read so far, so the second
		// read yields only the attribute text.
		int start = subStr.indexOf("userDetails");
		ClientManager.getInstance().getXmlReader().skip(start + lengthUserDetails);

		subStr = ClientManager.getInstance().getXmlReader().readText(pos1);
		// initElements reads the resulting list two entries at a time, as attribute name then
		// value.
		attrValues = XmlParser.splitTokensDefault(subStr, "\"");

		@SuppressWarnings("unused")
		boolean b = initElements(attrValues);
		// Adding 2 for the length of "/>" leaves the reader just after the element.
		ClientManager.getInstance().getXmlReader().setPosition(pos1 + 2);
	}

	private boolean initElements(ArrayList<String> values)
	{
		String elem;
		String val;
		boolean res = true;

		int i = 0;
		while (i < values.size())
		{
			elem = values.get(i++);
			// An odd token count makes this second get throw IndexOutOfBoundsException.
			val = values.get(i++);
			if (elem.equals("userName"))
			{
				userName = val;
			}
			else if (elem.equals("userId"))
			{
				userId = val;
				// The user id also becomes ClientManager's user name.
				ClientManager.getInstance().setUserName(userId);
			}
			else if (elem.equals("userInfo"))
			{
				userInfo = val;
			}
			else if (elem.equals("password"))
			{
				password = val;
				// The password is Base64-decoded, read as US-ASCII, unscrambled over its whole
				// length and trimmed.
				byte[] dec = Base642.decodeToBytes(password);
				String pw;
				try
				{
					pw = new String(dec, 0, dec.length, Xml.Encoding.US_ASCII.toString());
				}
				catch (UnsupportedEncodingException e)
				{
					// US-ASCII is a charset every Java platform must support.
					throw sneakyThrow(e);
				}
				pw = StringScrambler.unscramble(pw, 0, pw.length() - 1);
				pw = com.prirara.java.elemnts.TextUtils.trim(pw);
				if (pw == null || pw.equals(""))
				{
					// An empty result becomes a single space, so ClientManager never receives an
					// empty password.
					pw = " ";
				}
				ClientManager.getInstance().setPassword(pw);
			}
			else
			{
				Logger.getInstance().logErrorDetailed("in UserDetails.initElements(): unknown attribute: " + elem);
				// Parsing continues past an unknown attribute; fillData ignores the false result.
				res = false;
			}
		}
		return res;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable pThrown) throws T
	{
		throw (T) pThrown;
	}

	/**
	 * Holds 11, the length of the element name that skip must step over.
	 */
	final static int lengthUserDetails = "userDetails".length();
}
