package app.session2;

import android.util.Xml;

import app.client.ClientManager;
import app.command3.XmlParser;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.Listener;
import app.common.Logger;
import app.common.MessageCatalog;
import app.server.session.ServerSession;

import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.TextUtils;

import java.io.UnsupportedEncodingException;

/**
 * Parses a server error reply and builds the text shown to the user from its code and message.
 */
public class ServerError implements Listener
{
	private ServerSession request;
	private String errorMessage;
	private int errorCode;
	private String server;
	private boolean failed;
	
	public ServerError(ServerSession pRequest, String pXml)
	{
		request = pRequest;
		try
		{
			final XmlParser xmlParser = new XmlParser(this);
			xmlParser.parseDocument(pXml.getBytes(Xml.Encoding.UTF_8.toString()));
		}
		catch (RuntimeException e)
		{
			Logger.getInstance().logException(e);
			CommonUtils.printException(e, System.err);
			// A parse failure makes getMessage return only the generic unexpected-error text;
			// other fields stay at their defaults.
			failed = true;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}		

	}

	public final String getMessage()
	{
		StringBuilder res = new StringBuilder();
		if (failed)
		{
			res.append(ClientManager.getInstance().resolveValue(MessageCatalog.rcStrF7UnexpectedErr));
		}
		else
		{
			switch (errorCode)
			{
			// Session closed; the wording depends on whether the session expired through
			// inactivity.
			case -197:
				if (getRequest().isSessionExpired())
				{
					res.append(String.format("%s (%d %s)", 
							ClientManager.getInstance().resolveValue(MessageCatalog.strErrSessionClosedInactivity),
							ClientManager.getInstance().getEnvironment().getSessionTimeout() / 600L,
							ClientManager.getInstance().resolveValue(MessageCatalog.strMinutes)
								));
				}
				else
				{
					res.append(String.format("%s (%d).",
							ClientManager.getInstance().resolveValue(MessageCatalog.strErrSessionClosed), 
							errorCode)
					    );
				}
				break;


			case -157:
				res.append(ClientManager.getInstance().resolveValue(MessageCatalog.usrinpStrBadpassw));
				break;
				
			case -133:
				res.append(ClientManager.getInstance().resolveValue(MessageCatalog.strErrAuthorizationFailure));
				break;

			default:
				// Codes without a case show the server's own errmsg text, which is null if none
				// arrived and is then appended as "null".
				res.append(errorMessage);
			}
			res.append(DeviceInfo.lineSeparator + DeviceInfo.lineSeparator);
			
			// Server names are shown only when the generic error display is off; the remote server
			// is added after an arrow when present.
			if (!ClientManager.getInstance().shouldDisplayGenericError())
			{
				res.append(ClientManager.getInstance().resolveValue(MessageCatalog.browserOptInfoServerStr) + ":\t\t");
				res.append(ClientManager.getInstance().getServerHost());
				
				if (!TextUtils.isNullOrEmpty(server))
				{
					res.append(" --> ");
					res.append(server);
				}
				
				res.append(DeviceInfo.lineSeparator);
			}
			
			res.append(ClientManager.getInstance().resolveValue(MessageCatalog.taskruleStrApplication) + ":\t\"");
			res.append(ClientManager.getInstance().getAppName());
			res.append("\" (\"");
			String description = ClientManager.getInstance().getProgramDescription();
			// Falls back to the program name when the description is null or empty.
			res.append(TextUtils.isNullOrEmpty(description) ? ClientManager.getInstance().getProgramName() : description);
			res.append("\")");
		}

		return res.toString();
	}
	
	public final ServerSession getRequest()
	{
		return request;
	}

	public final int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public final void onResult(String name, String value,
			NamedValuesList attributes)
	{
		if (name.equals("errmsg"))
			errorMessage = value;
		else if (name.equals("errcode"))
		{
			try
			{
				errorCode = Integer.parseInt(value);
			}
			catch(NumberFormatException e)
			{
				// A non-numeric errcode becomes 0, which takes the default branch in getMessage.
				errorCode = 0;
			}
		}
		else if (name.equals("server"))
			server = value;
		else if (name.equals("appname"))
			;
		else if (name.equals("prgname"))
			;
		else if (name.equals("arguments"))
			;
		else if (name.equals("username"))
			;
		else if (name.equals("xmlerr"))
			;
		else 
			Logger.getInstance().logErrorDetailed(String.format("Unknown element %s", name));
	}

}
