/*
 * Parses the session-start reply into the settings a new session needs. XmlParser calls onResult
 * for each element while the constructor runs. Plain elements fill the context id, session id,
 * program modified time and Base64-decoded encryption key. The attributes of the Environment
 * element can switch off message scrambling and cache encryption, which default to on. They also
 * set the log level, the password-input flag, the system login character and the HTTP timeout, and
 * ForwardSlash is written straight into the shared client environment. A RuntimeException during
 * parsing is logged with the XML, and fields set before the failure keep their values.
 */
package app.session2;

import android.util.Base64;
import android.util.Xml;

import app.client.ClientManager;
import app.command3.XmlParser;
import app.common.CommonUtils;
import app.common.Listener;
import app.common.Logger;

import com.prirara.java.elemnts.NamedValuesList;

import java.io.UnsupportedEncodingException;

public class SessionInfo implements Listener
{
	private String contextId;
	private String sessionId;
	private String maxInternalLogLevel;
	/**
	 * Starts true; only a ScrambleMessages attribute on Environment can turn it off.
	 */
	private boolean scrambleMessages = true;
	/**
	 * Starts true; only an EncryptCache attribute on Environment can turn it off.
	 */
	private boolean encryptCache = true;
	private boolean inputPassword;
	private int httpTimeout;
	private char systemLogin;
	/**
	 * Filled from the Base64 text of the EncryptionKey element; stays null when that element is
	 * absent.
	 */
	private byte[] encryptionKey;
	private String startProgramModifiedTime;

	public SessionInfo(String pXml) throws UnsupportedEncodingException
	{
		try
		{
			final XmlParser xmlParser = new XmlParser(this);
			// Encoding failures propagate to the caller through the declared
			// UnsupportedEncodingException, unlike parse errors, which are caught below.
			xmlParser.parseDocument(pXml.getBytes(Xml.Encoding.UTF_8.toString()));
		}
		catch (RuntimeException e)
		{
			// The object is still built, keeping whatever onResult stored before the exception.
			Logger.getInstance().logExceptionWithContext(e, pXml);
		}
	}

	public final String getContextId()
	{
		return contextId;
	}

	public final boolean isEncryptCache()
	{
		return encryptCache;
	}

	public final void setSessionId(String pSessionId)
	{
		sessionId = pSessionId;
	}

	public final int getHttpTimeout()
	{
		return httpTimeout;
	}

	public final boolean isInputPassword()
	{
		return inputPassword;
	}

	public final String getMaxInternalLogLevel()
	{
		return maxInternalLogLevel;
	}

	public final boolean isScrambleMessages()
	{
		return scrambleMessages;
	}

	public final String getSessionId()
	{
		return sessionId;
	}

	public String getStartProgramModifiedTime()
	{
		return startProgramModifiedTime;
	}

	public final char getSystemLogin()
	{
		return systemLogin;
	}

	private void setEncryptCache(boolean pEncryptCache)
	{
		encryptCache = pEncryptCache;
	}

	private void setScrambleMessages(boolean pScrambeMessages)
	{
		scrambleMessages = pScrambeMessages;
	}

	private void setStartProgramModifiedTime(String str)
	{
		this.startProgramModifiedTime = str;
	}

	public final void setContextId(String pContextId)
	{
		contextId = pContextId;
	}

	
	public final void setEncryptionKey(byte[] pEncryptionKey)
	{
		encryptionKey = pEncryptionKey;
	}

	public final void setMaxInternalLogLevel(String pMaxInternalLogLevel)
	{
		maxInternalLogLevel = pMaxInternalLogLevel;
	}
	
	public final byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public final void setInputPassword(boolean pInputPassword)
	{
		inputPassword = pInputPassword;
	}

	private void setHttpTimeout(int pHttpTimeout)
	{
		httpTimeout = pHttpTimeout;
	}
	
	public final void setSystemLogin(char pSystemLogin)
	{
		systemLogin = pSystemLogin;
	}
	
	@Override
	public final void onResult(String name, String value, NamedValuesList attributes)
	{
		// Names are matched case-sensitively; elements not listed here are ignored without
		// logging.
		if (name.equals("ContextID"))
			setContextId(value);
		else if (name.equals("SessionID"))
			setSessionId(value);
		else if (name.equals("StartProgramModifiedTime"))
			setStartProgramModifiedTime(value);			
		else if(name.equals("Environment"))
		{
			
			// The mere presence of the attribute clears the flag; assertTrue expects its value to
			// be "N".
			if (attributes.getJoinedValues("ScrambleMessages") != null)
			{
				CommonUtils.assertTrue(attributes.getJoinedValues("ScrambleMessages").equals("N"));
				setScrambleMessages(false);
			}
			if (attributes.getJoinedValues("EncryptCache") != null)
			{
				CommonUtils.assertTrue(attributes.getJoinedValues("EncryptCache").equals("N"));
				setEncryptCache(false);
			}
			if (attributes.getJoinedValues("MaxInternalLogLevel") != null)
			{
				setMaxInternalLogLevel(attributes.getJoinedValues("MaxInternalLogLevel"));
			}
			if (attributes.getJoinedValues("MaxInternalLogLevel") != null)
			{
				setMaxInternalLogLevel(attributes.getJoinedValues("MaxInternalLogLevel"));
			}
			// The literal is the receiver, so a missing attribute gives false here instead of a
			// NullPointerException; only "y" or "Y" sets the flag, and it is never cleared.
			if ("y".equalsIgnoreCase(attributes.getJoinedValues("InputPassword")))
			{
				setInputPassword(true);
			}
			if (attributes.getJoinedValues("SystemLogin") != null)
			{
				// Only the first character of the attribute's first value is kept.
				setSystemLogin(attributes.getValueOf("SystemLogin", 0).charAt(0));
			}
			if (attributes.getJoinedValues("HttpTimeout") != null)
			{
				// A non-numeric value throws NumberFormatException out of onResult.
				setHttpTimeout(Integer.parseInt(attributes.getJoinedValues("HttpTimeout")));
			}
			if (attributes.getJoinedValues("ForwardSlash") != null)
			{
				// Not stored in this object: the value goes into the shared client environment as
				// soon as the element is parsed.
				ClientManager.getInstance().getEnvironment().setForwardSlash(attributes.getJoinedValues("ForwardSlash"));				
			}
		}
		else if (name.equals("EncryptionKey"))
			setEncryptionKey(Base64.decode(value, Base64.DEFAULT));
		else
			;
	}
}
