/*
 * Runs the client side of the conversation with the application server as one shared instance
 * built on SyncSession. handshake performs a two-step login that sets the client sequence, the
 * server session string and timeouts. After that, execute sends request bodies through
 * sendMessage, which goes through requestText and requestBytesWithOptions into the cache manager's
 * fetchWithCache. Two separate "session" values are in play: the String field sessionId, sent as
 * SI, and the inherited numeric counter super.sessionId, read through getSessionId and sent as
 * SESSION. Failures pass through handleFailure, which records a ResultCode, switches the
 * connection mode to local and may ask execute to resend. Initial-phase responses are saved for
 * offline start by storeResponse, and connect later checks that saved file.
 */
package app.server.session;

import android.net.Uri;
import android.util.Xml.Encoding;

import app.bridge.CallbackHub;
import app.bridge.LocalResources;
import app.bridge.RuntimeFacade;
import app.link.Credentials;
import app.client.ClientLogSequence;
import app.client.ClientManager;
import app.client.ClientStarter;
import app.client.SyncSession;
import app.cache.CacheManager;
import app.cache.CacheManager.CacheFlags;
import app.command.element.CachedFileCommand;
import app.command.element.CommandFactory;
import app.command.element.XmlCommand;
import app.connection.ConnectionMode;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;
import app.event.RTEvent;
import app.links.AttributeSetter;
import app.session.SyncManager;
import repository.convert.ConversionException;
import app.session2.ServerError;
import app.session2.SessionInfo;
import app.source.SourceCommitException;
import app.source.SourceManager;
import app.cache.store.CacheCipher;
import app.cache.store.EncryptedCache;
import app.command3.Base642;
import app.command3.FileUtil;
import app.command3.FlowMonitorQueue;
import app.command3.StringScrambler;
import app.command3.XmlProperties;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.Logger;
import app.common.Logger.LogLevel;
import app.common.MessageCatalog;
import app.common.ProcessState;
import app.common.ResultCode;
import app.device.xml.XmlParser;
import app.http.ConnectionFailedException;
import app.http.HostUnreachableException;
import app.http.HttpSettings;
import app.http.UrlCodec;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.TextUtils;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Pattern;

public class ServerSession extends SyncSession {
	
	/**
	 * Internal event code that enqueueMainProgramEvent queues on the main program after a failed
	 * request.
	 */
	private static final int RETURN_MESSAGE = 569;
	
	/**
	 * Server-issued session string from the handshake response; when null or empty, every URL
	 * builder here leaves out the SI parameter. This field shadows the inherited numeric counter,
	 * which the code reaches only as super.sessionId or through getSessionId().
	 */
	private String sessionId;
	/**
	 * Maps expanded URLs to the values resolveCachedValue returns; that method expects an entry to
	 * appear once the CachedFileCommand it queues has been sent. A Hashtable rejects null keys and
	 * values.
	 */
	private Hashtable<String, String> contextCache;
	
	/**
	 * Name/value pairs appended by buildExtraParams to both handshake requests and to every post
	 * built by sendMessage.
	 */
	private NamedValuesList extraParams = new NamedValuesList();
	
	/**
	 * Created lazily in disconnect when the client sequence is logged. execute appends its stored
	 * log to the next non-initial request body and deletes it once that request returns data.
	 */
	private ClientLogSequence offlineQueue;
	
	/**
	 * Set after each successful sendMessage; isSessionExpired measures inactivity from it, and it
	 * stays 0 until the first response.
	 */
	private long lastResponseTime;
	private volatile long requestTime; // when the request under way started; 0 between requests
	private ResultCode status;
	/**
	 * Start-program modified time taken from the handshake; storeResponse stamps it on the saved
	 * settings file and connect compares the file's stamp with it.
	 */
	private String contextHash;
	
	/**
	 * Created on the first getInstance call and cleared by reset.
	 */
	private static ServerSession instance = null;

	
	/**
	 * Outcome of one sendMessage call: HANDLED after a response was processed, RETRY makes execute
	 * send the same data again, ABORT covers everything else.
	 */
	private enum SendResult {
		HANDLED,
		RETRY,
		ABORT,
	}
	private PendingKeyCleaner handler;
	
	private ServerSession() { 
		
		baseUrl = null;
		Uri url = ClientManager.getInstance().getApplicationUri();
		int port = url.getPort();

		String prg = ClientManager.getInstance().getRequester();
		String portStr = port == -1 ? "" : ":" + port;
		
			if (url.getHost().length() > 0) {
				if (prg != null && TextUtils.startsWithIgnoreCase(prg, "http"))
					baseUrl = prg;
				else {
					baseUrl = url.getScheme() + "://" + url.getHost() + portStr;
				
					if (!baseUrl.endsWith("/") && prg != null && !prg.startsWith("/"))
						baseUrl += "/";
					
					if (prg != null) 
						baseUrl += prg;
				}
				
			}		
			
			// The result of CacheManager.getInstance() is not used; the call only obtains the
			// cache manager instance before any callback can trigger a request.
			this.contextCache = new Hashtable<String, String>();
			CacheManager.getInstance();
			this.installCallbacks();
			
		}
			
			
		
	
	
	/**
	 * Lazily creates the single instance inside a class-level lock, checking a second time so that
	 * two racing first calls do not both construct it.
	 */
	public static ServerSession getInstance() {
		if (instance == null) {
			synchronized (ServerSession.class) {
				if (instance == null) {
					instance = new ServerSession();
				}
			}
		}
		return instance;
	}


	public void setStatus(ResultCode status) {
		this.status = status;
	}
	
	@Override
	public boolean connect() throws UnsupportedEncodingException {
		// Returns true only when the current program name equals the stored startup name and
		// either no contextHash is known yet or the settings file's last-modified string still
		// equals contextHash. Example: a handshake that set contextHash "X", followed by a file
		// stamped "Y", gives false.
		String storedVersion = ExecutionSettings.getInstance().getStartupPublicName();
		String path = ExecutionSettings.getInstance().getFilePath();
		String currentContextHash = this.contextHash;
		
		if(ClientManager.getInstance().getProgramName().equals(storedVersion)) {
			if(currentContextHash == null)
				return true;
			else {
				String hash = FileUtil.getLastModifiedString(path);
				if(currentContextHash.equals(hash)) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		
	}
	
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	
	/**
	 * Sets the inherited counter back to 0, the value buildArguments treats as "no session yet"
	 * when it adds OFFLINERCINITIALREQUEST.
	 */
	public void resetSessionCounter() {
		super.sessionId = 0;
		Logger.getInstance().logServer(String.format("Session Counter --> %d", super.sessionId));
	}
	
	public PendingKeyCleaner getHandler() { return this.handler; }
	public Hashtable<String, String> getContextCache() { return this.contextCache; }
	public ResultCode getStatus() { return this.status; }
	
	/**
	 * A timeout of 0 or below disables expiry. Otherwise the elapsed time since the last response
	 * is compared with the timeout scaled by 100. Because lastResponseTime starts at 0, any
	 * positive timeout reports expiry before the first successful response.
	 */
	public boolean isSessionExpired() {
		if (ClientManager.getInstance().getEnvironment().getContextInactivityTimeout() <= 0) return false;

		long timestamp = CommonUtils.getTimestamp();

		if ((timestamp - this.lastResponseTime) > ClientManager.getInstance().getEnvironment().getContextInactivityTimeout() * 100)
			return true;
		else
			return false;

		
	}
	
	/**
	 * Installs three static hooks that the HTTP and GUI layers call back into. The anonymous
	 * classes capture this instance, so after reset() they still point at the old instance until a
	 * new instance's constructor installs them again.
	 */
	public void installCallbacks() {
		
		HttpSettings.longProvider = new HttpSettings.LongProvider() {
			@Override
			public long getValue() {
				return getSessionId();
			}
		};
		
		// the GUI's filter shows the wait indicator while a request takes long
		CallbackHub.longSupplier = new CallbackHub.LongSupplier() {
			@Override
			public long current() {
				// Nonzero only while requestBytesWithOptions is running, because onRequestDone
				// sets it back to 0 in that method's finally block.
				return requestTime;
			}
		};
		
		HttpSettings.sessionCounterListener = new HttpSettings.SessionCounterListener() {
			@Override
			public void onSessionCounter(long counter) {
				// Each counter value the HTTP layer reports must pass the checks in
				// advanceSessionCounter.
				advanceSessionCounter(counter);
			}
		};
		
	}
	
	/**
	 * Runs request #1 with RICHCLIENT=INITIAL and a scrambled DATA argument, then parses the reply
	 * into SessionInfo. It follows with request #2, which carries optional credentials, and
	 * finally runs execute in the INITIAL phase through sendInitialRequest. SneakyThrows lets the
	 * checked exceptions from the catch block escape without a throws clause.
	 */
	@SneakyThrows
	public boolean handshake() {
		
		CacheManager.getInstance().putEntry("MgxpaRIABuildNumber", "4.7.1.127");
		try {
			ClientManager.getInstance().logExecutionProperties();
		
			// An https base URL makes the request tell the server that an encryption key is
			// required.
			boolean needEncryption = usesHttps();
			String richclientAttrs = "RICHCLIENT=INITIAL";
			
			StringBuilder sb = new StringBuilder();
			sb.append("UTF8TRANS=Y&");
			sb.append("appname=" + UrlCodec.encodeUrl(ClientManager.getInstance().getAppName(), Encoding.UTF_8) + "&");
			sb.append("prgname=" + UrlCodec.encodeUrl(ClientManager.getInstance().getProgramName(), Encoding.UTF_8));
			
			// The local id is attached to the program name with "|", and debug flags are added
			// only when a local id exists.
			if (ClientManager.getInstance().getLocalId() != null) { 
				sb.append("|" + ClientManager.getInstance().getLocalId()); // add local_id
				if (ClientManager.getInstance().getDebugClientArg() != null) { // add debug flags
					sb.append("&" +  ClientManager.getInstance().getDebugClientArg());
				}
			}
			
			String xml = "-A<Richclient>" + 
					"<Requires" + " EncryptionKey=\"" + needEncryption + "\"" + "/>" +
					"<ClientOS=\"Android\"/>" + 
					"<DeviceConfiguration=\"" + RuntimeFacade.getDeviceConfig().toString() +  "\"" + "/>" + 
					"<RIAProtocolVersion=\"15000\"/>" + 
					"</Richclient>"; 


			sb.append("&arguments=" + xml);					
			// The unscrambled form is written only to the developer log; the request actually sent
			// carries sb scrambled and URL-encoded as DATA.
			Logger.getInstance().logDev("Handshake request #1 (not scrambled) : %1$s", this.baseUrl + "?" + richclientAttrs + "&" + sb);

			String request = this.baseUrl + "?" + richclientAttrs + "&DATA=" + 
			UrlCodec.encodeUrl(StringScrambler.scramble(sb.toString()), Encoding.UTF_8) + buildExtraParams();
			String response;
			
			Logger.getInstance().logServerMessages("");
			Logger.getInstance().logServerMessages("Handshake request #1: %1$s", request);
			
			// Starts as the stored context group and is replaced by the new context id when no
			// group is stored yet.
			String initialLogin = ClientManager.getInstance().getCtxGroup();
			
			// Each pass is a full handshake that resends the same request #1. The only normal exit
			// is the return after the initial request; continue restarts from request #1.
			do {	
				Holder<SendResult> rStatus = new Holder<SendResult>(null);
				response = this.sendMessage(request, null, SyncPhase.HANDSHAKE, rStatus);
				
				// An empty or missing reply stops the handshake with a message that names baseUrl.
				if (TextUtils.isNullOrEmpty(response)) {
					throw new CommandException("Client failed to initialize a session." + DeviceInfo.lineSeparator + 
							"Empty response was received from the web server." + DeviceInfo.lineSeparator + DeviceInfo.lineSeparator + baseUrl);
				}
				
				Logger.getInstance().logServerMessages("Handshake response #1: %1$s", response);
				Logger.getInstance().logServerMessages("");
				
				SessionInfo info = new SessionInfo(response);
				// Long.parseLong throws on a non-numeric context id; the outer catch turns that
				// into a CommandException.
				ClientManager.getInstance().setClientSequence(Long.parseLong(info.getContextId()));
				this.sessionId = info.getSessionId();
				this.contextHash = info.getStartProgramModifiedTime();
				
				if (SyncManager.getInstance().hasConnectivity()) {
					ExecutionSettings.getInstance().deleteIfInvalid();
				}
				
				// The server's timeout is multiplied by 1000, so a value of 30 becomes 30000.
				ClientManager.getInstance().setTimeout(info.getHttpTimeout() * 1000);
				
				if (TextUtils.isNullOrEmpty(ClientManager.getInstance().getCtxGroup())) {
					initialLogin = info.getContextId();
				}
				
				if (SourceManager.getInstance().getSyncStatus().isOutOfSync()) { // Meta Data is OutOfSync
					this.closeIncompatibleContext(info.getContextId(), initialLogin);
					continue;
				}
				
				Credentials credentials = null;
				
				// When authentication is skipped, the stored user name and password are moved into
				// credentials and cleared from ClientManager. They are written back only after
				// request #2 succeeds.
				if (ClientManager.getInstance().isAuthenticationSkipped()) {
					if (ClientManager.getInstance().getUserName() != null) {
						credentials = new Credentials(ClientManager.getInstance().getUserName(), ClientManager.getInstance().getPassword());
						ClientManager.getInstance().setUserName("");
						ClientManager.getInstance().setPassword("");
					}
				} else {
					if (info.isInputPassword()) {
						info.getSystemLogin();
					}
				}
				
				String firstRequest = buildSessionUrl(info.getContextId(), initialLogin, getSessionId());	
				
				try {
					if (credentials != null) {
					
						// Builds "user:password:context", or "user:context" when the password is
						// empty. Example: user "ann", empty password, context "42" gives "ann:42".
						// The result is scrambled, Base64-encoded and URL-encoded into USERNAME.
						String command = credentials.getUsername() + ":";
						
						if (!TextUtils.isNullOrEmpty(credentials.getPassword()))
							command += credentials.getPassword() + ":";
						
						command += info.getContextId();
						command = StringScrambler.scramble(command);
						String str = 
								firstRequest + "&USERNAME=" + UrlCodec.encodeUrl(Base642.encodeString(command, true, Encoding.UTF_8.toString()), Encoding.UTF_8);
						firstRequest = str;
						firstRequest += buildExtraParams();
						
						Logger.getInstance().logServerMessages("Handshake request #2: %1$s", firstRequest);
						response = this.sendMessage(firstRequest, null, SyncPhase.HANDSHAKE, rStatus);
						// A reply that does not contain the context id counts as a failed login
						// and raises the bad-password message.
						if (response.indexOf(info.getContextId()) == -1) {
							throw new CommandException(
									ClientManager.getInstance().resolveValue(MessageCatalog.usrinpStrBadpassw));
							}
						
						ClientManager.getInstance().setUserName(credentials.getUsername());
						ClientManager.getInstance().setPassword(credentials.getPassword());
					} else {
						firstRequest += buildExtraParams();
						Logger.getInstance().logServerMessages("Handshake request #2: %1$s", firstRequest);
						response = this.sendMessage(firstRequest, null, SyncPhase.HANDSHAKE, rStatus);
					}
					
					Logger.getInstance().logServerMessages("Handshake response #2: %1$s", response);
					Logger.getInstance().logServerMessages("");
					
				} catch (CommandException e) {
					
					// When authentication was skipped and the code is -157 or -133, skipping is
					// turned off and the error rethrown. Without password input the error is
					// always rethrown. With password input, -157 restarts the loop and any other
					// code is rethrown.
					if (ClientManager.getInstance().isAuthenticationSkipped() && 
								(e.getErrorCode() == -157 || e.getErrorCode() == -133)) {
						ClientManager.getInstance().setSkipAuthentication(false);
						throw e;
						
					} else if (!info.isInputPassword())
						throw e;
					else{
						// retry the handshake
						if(e.getErrorCode() == -157) {
							continue;
						}
						throw e;
					}
				}
					
				// After a successful login, skipping is turned on so that later handshakes reuse
				// the stored credentials, and the context group and message scrambling come from
				// the server.
				ClientManager.getInstance().setSkipAuthentication(true);		
				ClientManager.getInstance().setCtxGroup(initialLogin);
				ClientManager.getInstance().setScrambleMessages(info.isScrambleMessages());
				
				// The server can only lower the log level: the level changes when the current
				// level is not BASIC and the server's level compares below it.
				if (Logger.getInstance().getLevel() != LogLevel.BASIC) {
					
					String newLevelStr = info.getMaxInternalLogLevel();
					
					if (newLevelStr != null) {
						LogLevel newLevel = ClientManager.getInstance().getCtxName(newLevelStr);
					
						if (newLevel.compareTo(Logger.getInstance().getLevel()) < 0) {
							ClientManager.getInstance().setInternalLogLevel(newLevelStr);
							Logger.getInstance().writeLog(String.format("Internal log level was restricted to '%1$s' by the Magic xpa server.", newLevelStr), false, 4);
							Logger.getInstance().setLevel(newLevel);
						}
					}
				}
				
				// Passes the negation of the server's encrypt-cache flag together with its key;
				// storeResponse later reads isNoEncryption and needsKeyUpdate from this cipher.
				EncryptedCache.getInstance().configure(!info.isEncryptCache(), info.getEncryptionKey());
				CacheManager.getInstance().setTimeout(info.getHttpTimeout() * 1000);	
				ClientManager.getInstance().setClientSequence(Long.parseLong(info.getContextId())); 

				// A ConversionException from the initial request is absorbed only when
				// handleConversionException returns true, which happens only while the server is
				// busy. Otherwise it is rethrown as a new ConversionException.
				try {
					sendInitialRequest();
				} catch (ConversionException e1) {
					if (!this.handleConversionException(e1)) {
						throw new ConversionException(e1.getTableName(), e1.buildMessage());
					}
				}
				
				return true;
			} while (true);
			
		} catch (Exception e) {
			// These three exception types keep their identity. Any other exception becomes a
			// CommandException carrying its message and its cause, not the exception object
			// itself.
			if (e instanceof CommandException || e instanceof SourceCommitException || e instanceof ConversionException) {
				throw e;
			}
			throw new CommandException(e.getMessage(), e.getCause());
		}
	}
	
	/**
	 * Writes to the cache without reading from the server and without forcing a fresh copy; the
	 * returned bytes are discarded.
	 */
	public void sendAsyncRequest(String request) {
		
		
		CacheFlags flags = CacheManager.getInstance().new CacheFlags();
		flags.setWriteToCache(true);
		flags.setReadFromServer(false);
		flags.setFresh(false);
		this.requestBytesWithOptions(request, null, null, false, flags);
		
	}

	/**
	 * Example with sessionId "abc": contextId "42", group "42", session 0 gives
	 * baseUrl?RICHCLIENT=Y&UTF8TRANS=Y&CTX=42&SI=abc&SESSION=0&CTXGROUP=42&RCAUTHENTICATIONREQUEST=Y.
	 * SI comes from the field, not from a parameter.
	 */
	private String buildSessionUrl(String contextId, String ctxGroup, long session) {
		String firstRequest = baseUrl;
		firstRequest += "?RICHCLIENT=Y&";
		firstRequest += "UTF8TRANS=Y&";
		firstRequest += "CTX=" + contextId;
		
		if (!TextUtils.isNullOrEmpty(sessionId))
			firstRequest += "&SI=" + sessionId;
		
		firstRequest += "&SESSION=" + session;
		firstRequest += "&" + "CTXGROUP" + "=" + ctxGroup;
		firstRequest +=  "&RCAUTHENTICATIONREQUEST=Y";
		
		return firstRequest;
	}
	
	/**
	 * Builds the same URL as buildSessionUrl but without RCAUTHENTICATIONREQUEST;
	 * closeIncompatibleContext uses it.
	 */
	private String buildContextUrl(String contextId, String ctxGroup, long session) {
		String firstRequest = baseUrl;
		firstRequest += "?RICHCLIENT=Y&";
		firstRequest += "UTF8TRANS=Y&";
		firstRequest += "CTX=" + contextId;
		
		if (!TextUtils.isNullOrEmpty(sessionId))
			firstRequest += "&SI=" + sessionId;
		
		firstRequest += "&SESSION=" + session;
		firstRequest += "&" + "CTXGROUP" + "=" + ctxGroup;
		
		return firstRequest;
	}
	
	public void setHandler (PendingKeyCleaner handler) {
		this.handler = handler;
	}
	
	@Override
	public void disconnect() {
		
		// Flushes pending flow-monitor logs when data set 0 exists, is not filled, and the monitor
		// queue is not empty. With a logged sequence and an enabled offline queue, the log is
		// written to that queue. Otherwise it is posted to the server.
		DataManager mgData = DataManager.getInstance();
		FlowMonitorQueue longQueue = FlowMonitorQueue.getInstance();
		
		if (mgData != null)
			if (mgData.getData(0) != null && (!mgData.getData(0).isFilled()) && (!longQueue.isQueueEmpty())) {
				StringBuilder contentBuffer = buildDataXml();
					
				boolean wasOffline = ClientManager.getInstance().isSequenceLogged();
					
					if (wasOffline) {
						
						if (offlineQueue == null) {
							offlineQueue = new ClientLogSequence(ClientManager.getInstance().getClientSequence()); 
						}
								
						if (offlineQueue.isDisabled()) {
							wasOffline = false;
						}
					}
					
					if (wasOffline) {
						offlineQueue.write(contentBuffer.toString());
					} else {
						// The HANDELING_LOGS state makes handleFailure return ABORT at once, with
						// no dialog or status change. Any exception is discarded, and the finally
						// block restores the previous state.
						ProcessState prevState = ClientManager.getInstance().getState(); // get current state & save it
						try {
								ClientManager.getInstance().setState(ProcessState.HANDELING_LOGS);
							
							Holder<SendResult> rStatus = new Holder<SendResult>(null);
							sendMessage(baseUrl,  contentBuffer.toString(), SyncPhase.NORMAL, rStatus);
							
						} catch (Exception e) {
						}
						finally {
							ClientManager.getInstance().setState(prevState);
						}
						
					}
					
				}
			}
	
	
	public void addExtraParam(String key, String value) {
		extraParams.addValue(key, value);
	}
	
	/**
	 * Sets the inherited counter directly, without the checks that advanceSessionCounter applies.
	 */
	private void setSessionCounter(long value) {
		super.sessionId = value;
	}
	/**
	 * A value of -1 only asserts that the counter is already -1 and leaves it unchanged. Any other
	 * value must be exactly one above the current counter. Example: with counter 4, value 5 is
	 * stored and logged, and value 7 fails the assertion.
	 */
	public void advanceSessionCounter(long value) {

		if (value == -1) {
			CommonUtils.assertTrue(this.getSessionId() == -1);
		} else {
			CommonUtils.assertTrue(value == this.getSessionId() + 1);
			this.setSessionCounter(value);
			Logger.getInstance().logServer(String.format("Session Counter --> %d", super.sessionId));
		} 
	}
	
	
	/**
	 * Sets the counter to -1 and sends a close request for the context, ignoring any
	 * CommandException. It then always throws SourceCommitException with the
	 * incompatible-datasources message.
	 */
	private void closeIncompatibleContext(String contextId, String initialLogin) throws SourceCommitException {
		
		this.setSessionCounter(-1);
		String request = buildContextUrl(contextId, initialLogin, getSessionId());
		Logger.getInstance().logServerMessages("Local database table structures " +
					"incompatible with sources. Close context %1$s", "request : " + request);
		try {
			Holder<SendResult> rStatus = new Holder<SendResult>(null);
			String response = this.sendMessage(request, null, SyncPhase.HANDSHAKE, rStatus);
			Logger.getInstance().logServerMessages("Local database table structures " +
					"incompatible with sources. Close context %1$s", "response : " + response);
		} catch (CommandException ce) {
		
		}
		
		throw new SourceCommitException(ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorIncompatibleDatasources), null);
		
	}
	
	/**
	 * Returns null for text that starts with neither "<xmlerr" nor "<HTML". An xmlerr code of
	 * -110, or HTML text containing "(-110)", also moves the counter up by one before the
	 * exception is returned.
	 */
	private CommandException parseServerError(String response) {
		
		CommandException e = null;
		boolean doResetCounter = false;
	
		if (response.startsWith("<xmlerr")) {
			ServerError error = new ServerError(this, response);
			
			if (error.getErrorCode() == -110) {
				doResetCounter = true;
			}
			e = new CommandException(error.getMessage(), error.getErrorCode());
		} else if (TextUtils.startsWithIgnoreCase(response, "<HTML")) {
			if (response.contains("(-110)")) {
				doResetCounter = true;
			}
			e = new CommandException(response);
		}
		
		if (doResetCounter) {
			setSessionCounter(getSessionId() + 1);
		}
		
		return e;
		
	}
	
	private void sendInitialRequest() throws ConversionException {
		execute(TaskMode.TASKS_AND_COMMANDS, SyncPhase.INITIAL, null);
	}
	
	/**
	 * Called from the finally block of requestBytesWithOptions, so the wait indicator stops even
	 * when a request fails.
	 */
	public void onRequestDone() {
		requestTime = 0;
	}
	
	/**
	 * Produces "&name=joinedValues" for each name, for example "&a=1" for a single value "a"=1,
	 * and an empty string when no parameters were added.
	 */
	private String buildExtraParams() {
		StringBuilder sb = new StringBuilder();
		for (String name : extraParams.getNames()) {
			sb.append("&");
			sb.append(name);
			sb.append("=");
			sb.append(extraParams.getJoinedValues(name));
		}
		return sb.toString();
	}
	
	public static void reset() {
		if (instance != null)
			instance = null;
	}

	private boolean usesHttps() {
		return TextUtils.startsWithIgnoreCase(baseUrl, "https");
	}
	
	/**
	 * Runs only in LOCAL mode, which is asserted. It sends an empty command when a client sequence
	 * exists, and otherwise a command listing the open sources, which must not be empty.
	 * Scrambling happens before the MGDATA wrapper is added, so the wrapper stays plain text.
	 */
	private String buildLocalXml() {
		
		CommonUtils.assertTrue(ClientStarter.getMode() == ClientStarter.ClientMode.LOCAL);
		
		XmlCommand commandNode = null;
		
		if (ClientManager.getInstance().getClientSequence() != -1) { 
			commandNode = CommandFactory.createEmptyCommand();	
		} else {
			Hashtable<String, String> openSources = SourceManager.getInstance().getSourceStore().getValues();
			CommonUtils.assertTrue(openSources != null && openSources.size() > 0);
			commandNode = CommandFactory.createHashtable(openSources, this.usesHttps());
		}
		
		StringBuilder commandBuffer = new StringBuilder();
		commandBuffer.append(commandNode.toXml());
		
		if (ClientManager.getInstance().shouldScramble()) {
			String scrambledCommand = StringScrambler.scramble(commandBuffer.toString());
			commandBuffer = new StringBuilder(scrambledCommand);
		}
		
		commandBuffer.insert(0, "<xml id=\"MGDATA\">");
		commandBuffer.append("</xml>");
		
		return commandBuffer.toString();
		
	}
	
	/**
	 * Both branches produce <xml id="MGDATA">...</xml>; when scrambling, only the monitor's XML
	 * inside the wrapper is scrambled.
	 */
	private static StringBuilder buildDataXml() {
		FlowMonitorQueue monitor = FlowMonitorQueue.getInstance();
		StringBuilder sb = new StringBuilder(1000);
		
		if (!ClientManager.getInstance().shouldScramble()) {
			sb.append("<xml id=\"MGDATA\">");
			monitor.writeXml(sb);
		} else { // scramble each log xml part
			monitor.writeXml(sb);
			String encLog = StringScrambler.scramble(sb.toString());
			sb = new StringBuilder(1000);
			sb.append("<xml id=\"MGDATA\">" + encLog);
		}
		
		sb.append("</xml>");
		
		return sb;
	}
	
	/**
	 * Returns an empty string unless the client sequence is -1. It then appends the XML of task 0
	 * and of each following task that findTaskAt returns, until it returns null.
	 */
	private String buildTaskXml() {
		StringBuilder sb = new StringBuilder();
		
		if (ClientManager.getInstance().getClientSequence() == -1) { 
			MGData mgData = DataManager.getInstance().getData(0);
			Task task = mgData.getTask(0);
			while (task != null) {
				task.appendTaskXml(sb); 		
				task = mgData.findTaskAt(task.getId());
			}
			
			if (ClientManager.getInstance().shouldScramble()) {
				String content = StringScrambler.scramble(sb.toString());
				sb = new StringBuilder(content);
			}
			
			sb.insert(0, "<xml id=\"MGDATA\">");
			sb.append("</xml>");
		}
		
		return sb.toString();
	}
	
	/**
	 * Deletes every stored log file that ClientLogSequence lists.
	 */
	private static void clearStoredLogs() {
		Iterator<String> i = ClientLogSequence.iterateLogFiles();
		while (i.hasNext()) {
			FileUtil.deleteFile(i.next());
		}
	}
	
	// sends the stored offline logs; true when the server answered
	private boolean trySendLogs() {
		// For each stored file, the file's context name is recorded in the monitor first, so the
		// monitor XML built next comes before that file's text. All files go out in one post, and
		// an exception during the send leaves response null, giving false.
		StringBuilder sb = new StringBuilder(1000);
		FlowMonitorQueue monitor = FlowMonitorQueue.getInstance();
		Iterator<String> files = ClientLogSequence.iterateLogFiles();
		while (files.hasNext()) {
			String path = files.next();
			monitor.recordInformation(ClientLogSequence.getContextName(path));
			sb.append(buildDataXml().append(FileUtil.readText(path)));
		}
		
		ProcessState prevState = ClientManager.getInstance().getState();
		String response = null;
		try {
			ClientManager.getInstance().setState(ProcessState.HANDELING_LOGS);
			Holder<SendResult> rStatus = new Holder<SendResult>(null);
			response = sendMessage(baseUrl, sb.toString(), SyncPhase.NORMAL, rStatus);
		} catch (Exception e) {
		} finally {
			ClientManager.getInstance().setState(prevState);
		}
		return response != null;
	}
	
	// queues an internal event on the main program of the current task
	private void enqueueMainProgramEvent() {
		// Does nothing while INITIALIZING. It starts from the last event's target, or from the
		// current data's first task, and follows parent links until it reaches the main program.
		// It then queues RETURN_MESSAGE there: at the tail of the event pump when an earlier event
		// exists, or as an internal event otherwise.
		if (ClientManager.getInstance().getState() != ProcessState.INITIALIZING) {
			RTEvent lastEvent = ClientManager.getInstance().getEventPump().getLastRtEvent();
			Task task;
			if (lastEvent == null) {
				task = DataManager.getInstance().getCurrentData().getFirstTask();
			} else {
				task = lastEvent.getTarget();
			}
			while (!task.isMainProgram()) {
				task = task.getParent();
			}
			if (lastEvent != null) {
				RTEvent event = new RTEvent(task, false);
				event.initInternal(RETURN_MESSAGE);
				ClientManager.getInstance().getEventPump().addToTail(event, false);
			} else {
				ClientManager.getInstance().getEventPump().addInternalEvent(task, RETURN_MESSAGE);
			}
		}
	}
	
	/**
	 * Builds the request body, sends it, and passes the reply to startWithSlots. It then finishes
	 * the phase: after the initial phase it sends stored logs and commits sources, and after any
	 * other phase it deletes the offline queue. It refreshes tasks and saves the reply for offline
	 * use.
	 */
	@Override
	@SneakyThrows
	public void execute(TaskMode taskMode, SyncPhase syncPhase, AttributeSetter initial_v) {
		
		boolean doInitialPhase  = syncPhase == SyncPhase.INITIAL;

		// When a previous failure marked the metadata as unsynchronized, all data is released and
		// nothing is sent.
		if (getStatus() == ResultCode.UNSYNCHRONIZED_META_DATA) {
			DataManager.getInstance().releaseAll();
			return;
		}
		
		String requestBody = null;

		// NO_TASKS_OR_COMMANDS leaves the body null, so sendMessage gets no body.
		if (taskMode == TaskMode.NO_TASKS_OR_COMMANDS) { 
			
		} else {
			requestBody = ClientManager.getInstance().buildXmlData(taskMode == TaskMode.TASKS_AND_COMMANDS);

			// Phases other than INITIAL append the offline log, then the packager and environment
			// settings wrapped in <changes>. That block is scrambled when required and then
			// wrapped in MGDATA. It is added only when the two settings produce some XML.
			if (!doInitialPhase) {
				StringBuilder sb = new StringBuilder();
				StringBuilder contentBuffer = new StringBuilder(requestBody);
				
				if (offlineQueue != null && !offlineQueue.isEmpty()) {
					contentBuffer.append(offlineQueue.readLog());
				}
				
				sb.append(ClientManager.getInstance().getPackager().toXml());
				sb.append(ClientManager.getInstance().getEnvironmentSettings().toXml());
				
				if (sb.length() > 0) {				
					sb.insert(0, "<changes>");
					sb.append("</changes>");
					
					if(ClientManager.getInstance().shouldScramble()) {
						String val = sb.toString();
						String newString = StringScrambler.scramble(val);
						sb = new StringBuilder(newString);
					}
					
					sb.insert(0, "<xml id=\"MGDATA\">");
					String content = sb.append("</xml>").toString();
					
					contentBuffer.append(content);
				}
				requestBody = contentBuffer.toString();
			}
		}

		String data = null;
		
		// Sends again while handleFailure asks for RETRY; in LOCAL mode the local and task XML are
		// rebuilt on each pass.
		do {
			if (ClientStarter.getMode() == ClientStarter.ClientMode.LOCAL) {
				data = buildLocalXml() + requestBody + buildTaskXml();
			} else {
				data = requestBody;
			}
				
			Holder<SendResult> rStatus = new Holder<SendResult>(null);
			try {
				data = sendMessage(baseUrl, data, syncPhase, rStatus);
			} catch (CommandException e) {
				throw e;
			}
			
			if (rStatus.value != SendResult.RETRY)
				break;
		} while (true);

		// Null means no response was returned, for example when baseUrl is null or an error was
		// handled with ABORT.
		if (data == null) // no connection
			return;
	
		FlowMonitorQueue.getInstance().setEnabled(false);
		
		ClientManager.getInstance().startWithSlots(data, DataManager.getInstance().getActiveIndex(), new TaskSlots(), initial_v);
		
		// Stored logs are deleted only when they were sent and the server answered. The pending
		// data-source changes run before the sources are committed.
		if (doInitialPhase) {
			if (ClientManager.getInstance().isSequenceLogged() &&
					ClientLogSequence.hasLogFiles() && trySendLogs()) {
				clearStoredLogs();
			}
			CacheManager.getInstance().getSettings().loadConfig();
			// the sources the answer fetched (its data sources, task definitions and programs) are
			// committed, after the data sources' changes when it had any
			if (ClientManager.getInstance().getStateHolder().getLastError() != null)
				ClientManager.getInstance().getStateHolder().getLastError().runChanges();
			SourceManager.getInstance().commit2();
			SourceManager.getInstance().clearPendingSources();
		} else {
			
			// The offline queue was added to this request body, so it can be deleted once the
			// reply has arrived.
			if (offlineQueue != null && !offlineQueue.isEmpty()) { // offlineQueue is sent
				offlineQueue.delete();
			}
		}
				
		// Each task is refreshed when it asks for it, and every task's display is refreshed.
		if (taskMode == TaskMode.TASKS_AND_COMMANDS) {
			
			DataManager dataManager = DataManager.getInstance();
	
			dataManager.resetIterator();
			for (Task task = dataManager.nextTask(); task != null; task = dataManager.nextTask()) {
				if (task.needsRefresh()) {
					task.refresh();
				}
				task.refreshDisplay();
			}
		}
		
		// Global parameters go out only with the initial request, as buildArguments adds them only
		// there, so they are cleared afterwards.
		if (doInitialPhase) {
			ClientManager.getInstance().setGlobalParams(null);
		}
		
		storeResponse(data, doInitialPhase);
	}
	
	/**
	 * Acts only for offline-capable data. After the initial phase it writes the settings file with
	 * format version, encryption settings, message scrambling and the reply minus its dataview and
	 * eventsqueue parts. In later phases it replaces only the stored userRights and userDetails
	 * texts.
	 */
	@SneakyThrows
	private void storeResponse(String response, boolean initialPhase) {
		
		if (DataManager.getInstance().getCurrentData().isOfflineCapable()) {
		
			CacheCipher cipher = EncryptedCache.getInstance();
			
			if (initialPhase) {
				
				XmlProperties xmlProperties = new XmlProperties();
				xmlProperties.setValue("FileVersion", String.valueOf(1));

				if (cipher.isNoEncryption()) {
					xmlProperties.setValue("DisableEncryption", "Y");
				} else if (cipher.needsKeyUpdate()) { // update encryption key
					CommonUtils.assertTrue(cipher.getKey() != null);
					// ISO-8859-1 maps each key byte to one character, so every byte value survives
					// the conversion to a String before scrambling.
					xmlProperties.setValue("EncryptionKey", StringScrambler.scramble(new String(cipher.getKey(), 0, cipher.getKey().length, Encoding.ISO_8859_1.toString())));
				}
				
				xmlProperties.setValue("SecureMessages", ClientManager.getInstance().shouldScramble() ? "Y" : "N");
				
				// The saved reply is either wrapped in CDATA or encrypted, Base64-encoded and
				// stored as ASCII text.
				String skippedData = XmlParser.removeTags(response, "dataview", "eventsqueue");
				String skippedDataEnc;
				if(cipher.isNoEncryption()) {
					skippedDataEnc = "<![CDATA[\n" + skippedData + "\n]]>";
				} else {
					byte [] encryptedBuffer = Base642.encodeBytes(cipher.encrypt(skippedData.getBytes(Encoding.UTF_8.toString())));
					skippedDataEnc = new String(encryptedBuffer, 0, encryptedBuffer.length, Encoding.US_ASCII.toString());
				}		
				xmlProperties.setValue("InitialResponse", skippedDataEnc);
				
				String cachePath = ExecutionSettings.getInstance().getFilePath();
				xmlProperties.saveToFile(cachePath);
				
				// Stamping the file with contextHash is what lets connect accept this file later.
				if (this.contextHash != null)
					FileUtil.setLastModified2(cachePath, this.contextHash);
				
				
			} else { 
				String[] names = {"userRights", "userDetails"};
				HashMap<String, String> content = XmlParser.readElementTexts(response, names);
				
				if (content.size() > 0) {
					String initialResponse = ExecutionSettings.getInstance().getInitialResponse();
					
					HashMap<String, String> prevDetails = XmlParser.readElementTexts(initialResponse, names);
					
					if (content.containsKey("userRights")) {
						// String.replace swaps every occurrence of the previous text for the new
						// text.
						initialResponse = initialResponse.replace(prevDetails.get("userRights"), content.get("userRights"));		
					}
						
					if (content.containsKey("userDetails")) {
						initialResponse = initialResponse.replace(prevDetails.get("userDetails"), content.get("userDetails"));
					}
					String initialResponseToSave;
					if(cipher.isNoEncryption()) {
						// A reply saved without encryption already carries its CDATA wrapper, so
						// it is not wrapped twice.
						if(!initialResponse.contains("<![CDATA[")) {
							initialResponseToSave = "<![CDATA[\n" + initialResponse + "\n]]>";										
						} else {
							initialResponseToSave = initialResponse;
						}
					} else {
						byte [] encryptedBuffer = Base642.encodeBytes(cipher.encrypt(initialResponse.getBytes(Encoding.UTF_8.toString())));
						initialResponseToSave = new String(encryptedBuffer, 0, encryptedBuffer.length, Encoding.US_ASCII.toString());
					}
									
					ExecutionSettings.getInstance().saveInitialResponse(initialResponseToSave);
				}
				
			}
		}
	}
	
	/**
	 * Always logs the error, clears the pending changes, disables the source manager and clears
	 * the last error. Only while the server is busy does it show the error, recreate the stores,
	 * and run handleFailure with -271, which invalidates the settings and marks metadata
	 * unsynchronized; only then does it return true.
	 */
	private boolean handleConversionException(ConversionException e) {
		boolean tryAgain = false;

		Logger.getInstance().logErrorDetailed(e.getMessage());
		ClientManager.getInstance().getStateHolder().getLastError().clearChanges();
		SourceManager.getInstance().disable();
		ClientManager.getInstance().getStateHolder().setLastError(null);
		
		if (ClientManager.getInstance().isServerBusy()) {
			
			RuntimeFacade.messageBox(null, ClientManager.getInstance().resolveValue(MessageCatalog.brktabStrError), e.buildMessage(), 16);
			ClientManager.getInstance().getStateHolder().getSession().createStores(); 
			this.handleFailure(new CommandException(e.getMessage(), -271));
			tryAgain = true;
		}
		return tryAgain;
	}
	
	/**
	 * Maps -272, -271 and -197 to their own results and connection-failure causes to
	 * INACCESSIBLE_WEB_SERVER; any other error becomes REQUEST_NOT_SERVERD_BY_SERVER.
	 */
	private void updateStatus(CommandException e) {
		int code = e.getErrorCode();
		if (code == -272) {
			setStatus(ResultCode.INVALID_DEPLOYMENT_MODE);
		} else if (code == -271) {
			setStatus(ResultCode.UNSYNCHRONIZED_META_DATA);
		} else if (code == -197) {
			setStatus(ResultCode.UNAVAILABLE_CONTEXT);
		} else if (e.getCause() != null
				&& (e.getCause() instanceof ConnectionFailedException || e.getCause() instanceof HostUnreachableException)) {
			setStatus(ResultCode.INACCESSIBLE_WEB_SERVER);
		} else {
			setStatus(ResultCode.REQUEST_NOT_SERVERD_BY_SERVER);
		}
	}
	
	/**
	 * Expects the server to be busy, which is asserted. While sending logs it returns ABORT with
	 * no side effects. Otherwise it resets state for -197 or -271, records the status and switches
	 * to local mode. When EXECUTING, a -197 outside closing returns RETRY before any dialog or
	 * event; other errors may show a dialog and close all data. Finally it queues the main-program
	 * event, and it rethrows the error when not EXECUTING.
	 */
	@SneakyThrows
	private SendResult handleFailure(CommandException e) {
		SendResult result = SendResult.ABORT;
		CommonUtils.assertTrue(ClientManager.getInstance().isServerBusy());
		
		if (ClientManager.getInstance().getState() == ProcessState.HANDELING_LOGS) {
			return result;
		}
		
		if (e.getErrorCode() == -197) {
			ClientManager.getInstance().setClientSequence(-1L);
			resetSessionCounter();
		} else if (e.getErrorCode() == -271) {
			ExecutionSettings.getInstance().invalidate();
		}
		
		updateStatus(e);
		((ConnectionMode) ClientManager.getInstance().getService(ConnectionMode.class)).setLocal();
		
		if (ClientManager.getInstance().getState() == ProcessState.EXECUTING) {
			if (e.getErrorCode() == -197 && !DataManager.getInstance().isClosing()) {
				return SendResult.RETRY;
			}
			if (ClientManager.getInstance().shouldDisplayGenericError()) {
				String title = ClientManager.getInstance().resolveValue(MessageCatalog.brktabStrError);
				if (e.getMessage().startsWith("<HTML")) {
					ClientManager.getInstance().showHtmlError(e.getMessage());
				} else {
					RuntimeFacade.messageBox(null, title, e.getMessage(), 16);
				}
			}
			DataManager.getInstance().closeAll();
		}
		
		enqueueMainProgramEvent();
		
		if (ClientManager.getInstance().getState() != ProcessState.EXECUTING) {
			throw e;
		}
		return result;
	}
	
	/**
	 * Posts the arguments, the URL-encoded body and the extra parameters. During the handshake it
	 * sends no post content, because the whole request is in the URL.
	 */
	@SneakyThrows
	private String sendMessage(String url, String body, SyncPhase syncPhase, Holder<SendResult> result) throws CommandException {
		String response = null;
		
		if (url == null) {
			Logger.getInstance().logErrorDetailed("in sendMsgToSrvr() unknown server");
			result.value = SendResult.ABORT;
			return null;
		}
		
		String postData;
		if (syncPhase != SyncPhase.HANDSHAKE) {
			postData = buildArguments(body != null, syncPhase == SyncPhase.INITIAL) + UrlCodec.encodeUrl(body, Encoding.UTF_8) + buildExtraParams();
		} else {
			postData = null;
		}
		
		try {
			if (Logger.getInstance().isServerMessagesEnabled()) {
				Logger.getInstance().logServerMessages("MESSAGE TO SERVER:\n URL: %s\n BODY: %s", url, postData);
			}
			
			response = requestText(url, postData);
			
			// Any text before the MGDATA tag is dropped, except in HTML replies.
			if (!TextUtils.startsWithIgnoreCase(response, "<HTML")) {
				int start = response.indexOf("<xml id=\"MGDATA\">");
				if (start > 0) {
					response = response.substring(start);
				}
			}
			
			Logger.getInstance().logServerMessages("MESSAGE FROM SERVER: " + response);
			
			// Handshake replies are always decoded. Other replies are decoded only when messages
			// are scrambled and the reply is neither empty nor the empty MGDATA document.
			if (syncPhase == SyncPhase.HANDSHAKE
					|| response.length() > 0 && ClientManager.getInstance().shouldScramble() && !response.equals("<xml id=\"MGDATA\">\n</xml>")) {
				if (syncPhase == SyncPhase.HANDSHAKE) {
					// a scrambled handshake response never starts with a tag
					CommonUtils.assertTrue(response.length() > 0 && response.charAt(0) != '<');
				}
				response = decodeData(response);
			}
			
			Logger.getInstance().logDev("MESSAGE FROM SERVER: (size = " + response.length() + ")" + DeviceInfo.lineSeparator + response);
			lastResponseTime = CommonUtils.getTimestamp();
			((ConnectionMode) ClientManager.getInstance().getService(ConnectionMode.class)).setRemote();
			result.value = SendResult.HANDLED;
			setStatus(ResultCode.SUCCESS);
		} catch (CommandException e) {
			result.value = SendResult.ABORT;
			if (!ClientManager.getInstance().isServerBusy()) {
				throw e;
			}
			result.value = handleFailure(e);
		}
		return response;
	}
	
	/**
	 * A non-empty resolved value is requested asynchronously, which only writes it to the cache,
	 * and is then turned into its encoded cache path. An empty value or any failure, which is
	 * logged, returns "".
	 */
	@Override
	public String saveFile(String filePath, Task task, boolean noStore) {
		String encoded = resolveCachedValue(filePath, task, noStore);
		
		try {
			if (encoded != null && !TextUtils.isNullOrEmpty(encoded)) {
				sendAsyncRequest(encoded);
				encoded = app.cache.store.CacheManager.getEncodedCachePath(encoded); 
			} else {
				encoded = "";
			}
		} catch (Exception e) {
			Logger.getInstance().logException(e); 
			encoded = "";
		} 
		
		return encoded;
	}

	/**
	 * Decodes the reply as UTF-8 and returns null when no bytes came back.
	 */
	@SneakyThrows
	public String requestText(String url, String postContent) throws CommandException {
		
		byte[] bytes = requestBytes(url, postContent, null, false);
		String response = null;
		if (bytes != null) {
			response = new String(bytes, 0, bytes.length, Encoding.UTF_8.toString());
		}
		return response;
	}
	
	@Override
	public byte[] fetchBytes(String url, boolean storeToCache) {
		return requestBytes(url, null, null, storeToCache);
	}
	
	public String resolveCachedValue(String cacheKey, Task task, Boolean noStore) {
		String url = ClientManager.getInstance().getEnvironmentSettings().expand(cacheKey);
		
		// Only URLs outside the server's web path and not known local resources are mapped through
		// contextCache. Other URLs, and empty ones, come back as they are.
		if (!TextUtils.isNullOrEmpty(url) && !CommonUtils.isUrl(url, getBaseUrl()) && !LocalResources.isKnownName(url)) {
			// noStore drops the cached entry so a fresh one is requested.
			if (noStore && contextCache.containsKey(url)) {
				contextCache.remove(url);
			}
		
			// Queues a CachedFileCommand on the task's command queue and sends it at once, so task
			// must not be null on this path. The entry is then expected in contextCache, and its
			// absence yields "".
			if (!contextCache.containsKey(url)) {
				CachedFileCommand cmd = CommandFactory.createCachedFile(url);
				task.getMGData().getCommandQueue().add(cmd);
				send(TaskMode.ONLY_COMMANDS);
			}
			
			if (contextCache.containsKey(url)) {
				url = contextCache.get(url);
			} else {
				url = "";
			}
		
		}
		
		return url;
	}
	
	/**
	 * Reads from the server and writes the result to the cache.
	 */
	public byte[] requestBytes(String url, Object body, String contentType, boolean noStore) {
		byte[] bytes = null;

		CacheFlags flags = CacheManager.getInstance().new CacheFlags();
		flags.setWriteToCache(true);
		flags.setReadFromServer(true);
		bytes = requestBytesWithOptions(url, body, contentType, noStore, flags);
		
		return bytes;
	}
	
	/**
	 * A URL starting with "/" gets protocol and host added, and one starting with "?" gets the
	 * application URI added. It then passes through normalizeUrl with the counter and the session
	 * string.
	 */
	@SneakyThrows
	public byte[] requestBytesWithOptions(String url, Object body, String contentType, boolean noStore, CacheFlags flags) {
		byte[] bytes = null;
		
		String requestedUrl = url;
		requestTime = CommonUtils.getTimestamp();
		
		try {
			boolean wasCached = false;
			try {
				
				if (url.startsWith("/")) {	
					requestedUrl = ClientManager.getInstance().getProtocol() + "://" + ClientManager.getInstance().getServerHost() + url;
				} else if (url.startsWith("?")) {
					requestedUrl = ClientManager.getInstance().getApplicationUri() + url;
				}
				
				requestedUrl = normalizeUrl(requestedUrl, getSessionId(), this.sessionId);
				
				Holder<Boolean> wasCachedHolder = new Holder<Boolean>(wasCached);
				
				bytes = CacheManager.getInstance().fetchWithCache(requestedUrl, body, contentType, noStore, true, flags, wasCachedHolder);
				
				wasCached = wasCachedHolder.value;
				
				// Cached bytes never went through sendMessage, so they are checked here for a
				// stored server error.
				if (wasCached) {
					checkServerError(bytes);
				} 
				
			} catch (Exception e) {
				Throwable t = e;
				// Logs every failure except a CommandException at BASIC level; any other exception
				// is wrapped in a CommandException.
				if (!(t instanceof CommandException) || Logger.getInstance().getLevel() != LogLevel.BASIC) {
					Logger.getInstance().logExceptionWithContext(e, String.format("requested URL = \"%s\"", requestedUrl));
				}
				if (!(t instanceof CommandException)) {
					t = new CommandException(e.getMessage(), e.getCause() != null ? e.getCause() : t);
				} 
				throw t;
			} 
			
		} finally {
			onRequestDone();
		}
		return bytes;
	}
	
	/**
	 * When decoding fails, the undecoded text is checked instead. parseServerError turns an error
	 * reply into an exception that is thrown.
	 */
	@SneakyThrows
	private void checkServerError(byte[] bytes) {
		
		String content = null;
		try {
			content = new String(bytes, 0, bytes.length, Encoding.UTF_8.toString());
			Logger.getInstance().logServerMessages("MESSAGE FROM SERVER: " + content);
			content = decodeData(content);
		} catch (Exception e) {
		}
		
		CommandException e = parseServerError(content);
		if (e != null) {
			throw e;
		}
		
	}
	
	public static String normalizeUrl(String url, long serverCount, String sessionId) {
		
		Encoding encoding =  Encoding.UTF_8;

			Uri uri = Uri.parse(url); // will be use to perform data validation
			// A scheme other than http, https or file only prints the assertion failure; building
			// the URL continues.
			try {
			
				CommonUtils.assertTrue(uri.getScheme().equalsIgnoreCase("http") ||
						uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("file"));
			
			} catch (Exception e) {
				
				e.printStackTrace();
			}

			StringBuilder sb = new StringBuilder(uri.getScheme() + "://");
			
		
			sb.append(UrlCodec.encodeUrl(uri.getHost(), encoding));
			
			int port = uri.getPort();
			
			if (port != -1)
				sb.append(":" + String.valueOf(port));
			
			String pathStr = uri.getPath();
			if (!pathStr.startsWith("/")) 
				sb.append("/");
			
			// The limit -1 keeps empty tokens, so leading and trailing slashes survive as empty
			// tokens.
			String[] tokens = pathStr.split(Pattern.quote("/"), -1);
			
			for (int i =0; i < tokens.length; i++) {
				sb.append(tokens[i] + "/");
			}
			
			String urlStr = sb.toString();
			urlStr =  urlStr.substring(0, urlStr.length() - 1);
			if (urlStr.endsWith("/"))
				urlStr =  urlStr.substring(0, urlStr.length() - 1);
			
			urlStr = urlStr.replace("\\+", "%20");
			
			if (uri.getQuery() != null) {
				String query = "?" + uri.getEncodedQuery();
				// Fills the first empty CTX value. Example: client sequence 42, sessionId "abc"
				// and count 3 turn "RICHCLIENT=Y&CTX=&X=1" into
				// "RICHCLIENT=Y&CTX=42&SI=abc&SESSION=3&X=1".
				int pos = uri.getEncodedQuery().indexOf("CTX=&");
				if (pos > -1) {
					// fill the empty CTX parameter with the context, SI and SESSION values
					String sparams = String.valueOf(ClientManager.getInstance().getClientSequence());
					sparams += (sessionId != null) ? String.format("&%s%s", "SI=", sessionId) : "";
					sparams += String.format("&%s%s", "SESSION=", serverCount);
					query = "?" + TextUtils.insertAt(uri.getEncodedQuery(), pos + "CTX=".length(), sparams);
				}
				urlStr += query;
			}
			
		
		
		return urlStr;
	}

	/**
	 * Every post starts with "RICHCLIENT=Y&CTX=<sequence>" and SI when known. When a body exists
	 * it ends with "&SESSION=<counter>&DATA=", so sendMessage can append the encoded body directly
	 * after it.
	 */
	private String buildArguments(boolean sessionInitialized, boolean isInitialRequest) {
		
		String action =  "RICHCLIENT=Y&";
		action +=  "CTX=" + ClientManager.getInstance().getClientSequence();
		if (!TextUtils.isNullOrEmpty(sessionId))
			action += "&SI=" + sessionId;
		
		if (isInitialRequest) {
			String arguments = ClientManager.getInstance().getArguments();
			if (arguments != null) {
				
				action += "&arguments=";
				// Split on each comma not escaped by a backslash. Items without a known switch
				// prefix get "-A" added.
				String[] strings = arguments.split("(?<!\\\\),");
				String str = "";
				
				for (int i = 0; i < strings.length; i++) {
					String item = strings[i];
					if (!(item.startsWith("-A") || item.startsWith("-C") || item.startsWith("-N") 
							|| item.startsWith("-D") || item.startsWith("-L") || item.startsWith("-U")))
						str += "-A";
					// Example: "x,-Cy" becomes "-A" plus encoded "x", a comma, then encoded "-Cy".
					// The "-A" prefix stays outside the encoding.
					str += UrlCodec.encodeUrl(item, Encoding.UTF_8);
					if (i + 1 < strings.length)
						str += ",";
				}
				
				action += str;
			}
			String envVars = ClientManager.getInstance().getEnvVars();
			if (!TextUtils.isNullOrEmpty(envVars)) {
				// Each listed name is sent with the device property of the same name as its value.
				String[] vars = envVars.split(Pattern.quote(","), -1);
				for (int i =0; i < vars.length; i++) {
					action += "&" + vars[i] + "=" + DeviceInfo.getDeviceProperty(vars[i]);
				}
			}
			
			String globalParams = ClientManager.getInstance().getGlobalParams();
			if (globalParams != null) {
				// Encodes "+" as %2B so that the server does not read it as a space.
				action += "&globalparams=" + globalParams.replace("+", "%2B");
			}
		} else {
			// A counter of 0 outside the initial request marks an offline-started first request,
			// which also names the application.
			if (this.getSessionId() == 0) {
				action += "&OFFLINERCINITIALREQUEST=Y";
				String appName =  UrlCodec.encodeUrl(ClientManager.getInstance().getAppName(), Encoding.UTF_8);
				action += "&appname=" + appName;
			}
		}
		if (sessionInitialized)
			action += "&SESSION=" + this.getSessionId() + "&DATA=";
		
		return action;
		
	}
	
	/**
	 * Builds the upload URL from the client sequence, SI, counter and URL-encoded TARGETFILE, then
	 * posts the bytes with fileType as content type. Any failure is logged and gives null.
	 */
	public byte[] uploadFile(String targetFile, byte[] fileContent, String fileType) {

		byte [] returnedReply = null;
		try {

			String stringFileName = UrlCodec.encodeUrl(targetFile, Encoding.UTF_8);

			String url = "?RICHCLIENT=Y&CTX=" + ClientManager.getInstance().getClientSequence();
			if (!TextUtils.isNullOrEmpty(sessionId))
				url += "&SI=" + sessionId;
			url += "&SESSION=" + this.getSessionId() + "&TARGETFILE=" + stringFileName;
			url = baseUrl + url;
			
			returnedReply = requestBytes(url, fileContent, fileType, false);
		} catch (Exception e) {
			Logger.getInstance().logException(e);
		}		
		return returnedReply;
		
	}
}
