/*
 * Base for local and server sessions, holding the request URL and session id, plus static helpers
 * that scramble and unscramble message text. encode writes the characters column by column with a
 * randomly varied step and stores the step offset in a leading character; decode reads that offset
 * back and reverses the order. decodeData applies decode only to the body inside an MGDATA
 * wrapper. The connection id that sendRequest receives is kept in a static field shared by all
 * sessions and checked by isConnected.
 */
package app.client;

import android.net.Uri;
import android.util.SparseArray;
import android.util.Xml;

import app.command3.FileUtil;
import app.common.ProcessState;
import app.common.CommonUtils;
import app.device.xml.XmlParser;
import app.gui.subform.Task;
import app.links.ArgumentList;
import app.links.AttributeSetter;
import app.task.schedule.TaskId;
import app.task.schedule.TaskIdParser;

import com.prirara.java.elemnts.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import lombok.SneakyThrows;

/**
 * Common base class for sessions with a local or remote server.
 */
public abstract class SyncSession {

	/**
	 * One generator shared by all encode calls.
	 */
	private static Random random = new Random();
	/**
	 * Static, so setting it from any session changes what isConnected reports for every session.
	 */
	protected static TaskId activeConnection;
	/**
	 * When false, encode returns its input unchanged and decode returns the plain substring.
	 */
	public static boolean encodingEnabled = true;

    protected String baseUrl;
    protected long sessionId;

    public enum TaskMode {
        NO_TASKS_OR_COMMANDS,
        ONLY_COMMANDS,
        TASKS_AND_COMMANDS
    }

    public enum SyncPhase {
        HANDSHAKE(1),
        INITIAL(2),
        NORMAL(3);
        
        private static SparseArray<SyncPhase> byValue;

        /**
         * Enum constants are built before the enum's static fields are assigned, so the map is
         * created lazily here; byValue has no initializer, so it keeps what the constructors put
         * in it, for example 2 maps to INITIAL.
         */
        private SyncPhase(int value) {
            getMap().put(value, this);
        } 
        
        private static SparseArray<SyncPhase> getMap() {
            if (byValue == null) {
                synchronized(SyncPhase.class) {
                    if (byValue == null) {
                        byValue = new SparseArray<SyncPhase>();
                    }
                }
            }
            return byValue;
        }
    }
    
    public static String encode(String input) {
    	if (!encodingEnabled) {
    		return input;
    	}
    	
    	int length = input.length();
    	int padding = randomPadding(length);
    	// Worked example: for "abcdef" the length is 6, sqrt floors to 2 and padding is -1 or 0;
    	// with padding 0 the step is 2.
    	int step = (int) Math.sqrt(length) + padding;
    	StringBuilder encoded = new StringBuilder(length + 1);
    	// The leading character carries padding offset by 81, so decode can rebuild the step.
    	encoded.append((char)(padding + 81));
    	
    	// Column i takes the characters at i, i+step, i+2*step and so on; "abcdef" with step 2
    	// gives "acebdf", followed by '_'. An empty input gives only the leading character and
    	// '_'.
    	for (int i = 0; i < step; i++) {
    		for (int a = i; a < length; a += step) {
    			encoded.append(input.charAt(a));
    		}
    	}
    	encoded.append('_');
    	return encoded.toString();
    }

    /**
     * Decode received parameters
     *
     * @param message parameters of operation, that we get from server
     */
    protected static String decodeData(String message) {
        String decodedMessage;
        // The 17 characters of this tag are kept as they are; only the text after the tag up to
        // the last '<' is decoded, and everything from that '<' on is copied unchanged.
        int dataIndex = message.indexOf("<xml id=\"MGDATA\">");

        if (dataIndex != -1) {
            dataIndex += 17;
            String firstPart = message.substring(0, dataIndex);
            int dataEndIndex = message.lastIndexOf("<");
            String secondPart = message.substring(dataEndIndex);
            decodedMessage = firstPart + decode(message, dataIndex, dataEndIndex - 1) + secondPart;
        } else {
            // Without the tag, the whole message, including the leading character and the trailing
            // '_', goes to decode.
            decodedMessage = decode(message, 0, message.length() - 1);
        }
        return decodedMessage;
    }

    public static String decode(String iCodedTxt, int iBeginIndex, int iEndIndex) {
    	if (!encodingEnabled) {
    		return iCodedTxt.substring(iBeginIndex, iEndIndex + 1);
    	}
    	
        // Remove whitespaces
        // note: iBeginIndex should not point to a white space
        int startIndex = skipWhitespace(iCodedTxt, iBeginIndex);

        // The padding character sits just before startIndex, because skipWhitespace steps past it.
        char paddingChar = iCodedTxt.charAt(startIndex - 1);
        final int endIndex = iEndIndex - 1; // skip the trailing '_'
        final int length = endIndex - startIndex + 1; // Actual characters to
        // decode
        int random = paddingChar - 81;
        // Get spiraling step
        random += (int) Math.sqrt(length);
        int place = 0;
        char[] decoded = new char[length];

        // Returning here also avoids dividing by a step that is zero for empty text.
        if (length == 0) return "";
        // The first rem columns are one character longer (quo+1), so jumps out of them add 1. For
        // "acebdf" with step 2, quo is 3 and rem is 0: starting at 0, 1 and 2 the reads are a,b
        // then c,d then e,f, which gives "abcdef".
        final int quo = length / random;
        final int rem = length % random;
        int ipl = 0; // Incoming place
        while (place < length) {
            int dpl = ipl; // Diagonal place
            int l = 1;
            while (dpl < length && place < length) {
                decoded[place] = iCodedTxt.charAt(dpl + startIndex);
                dpl += quo;
                if (l <= rem) {
                    dpl += 1;
                }
                place++;
                l++;
            }
            ipl++;
        }

        return new String(decoded);
    }
    
	private static int skipWhitespace(String input, int start) {
		int index = start;
		// skip space characters before the message
		for (; index < input.length() && Character.isWhitespace(input.charAt(index)); index++) {
		}
		// skip the padding character
		index++;
		return index;
	}

	private static int randomPadding(int length) {
		double sqrt = Math.sqrt(length);
		// The range runs from about minus to plus half of sqrt(length), clamped to -48..47;
		// because nextDouble is below 1, the result runs from min to max-1.
		int min = (int)((-1.0 * sqrt) / 2.0);
		int max = (int)(sqrt / 2.0);
		
		if (-48 >= min) {
			min = -48;
		}
		
		if (47 <= (max)) {
			max = 47;
		}
		
		int res = (int)(random.nextDouble() * (max - min)) + min;

		// Make sure the padding character is not '<'
		if (res == -21)
		{
			res++;
		}

		
		return res;
	}

    public void send(TaskMode mode) {
        // Plain sends use the NORMAL phase and no attribute setter.
        execute(mode, SyncPhase.NORMAL, null);
    }

    @SneakyThrows
    public void sendRequest(XmlParser parser) {
        byte[] responseData = parser.readElement().getBytes(Xml.Encoding.UTF_8.toString());

        TaskIdParser.TaskIdListener listener = new TaskIdParser.TaskIdListener() {
            @Override
            public void onTaskId(TaskId connectionId) {
                // Every connection id the parser reports replaces the shared active connection, so
                // the last one reported wins.
                setConnection(connectionId);
            }
        };
        TaskIdParser connParser = new TaskIdParser(listener);
        connParser.parse(responseData);
    }
    
    abstract public void execute(TaskMode mode, SyncPhase phase, AttributeSetter setter);
    abstract public void disconnect();
    public abstract boolean connect() throws UnsupportedEncodingException;
    abstract public String saveFile(String url, Task task, boolean isPrint);
	abstract public byte[] fetchBytes(String iOperationDescription, boolean iPostOnWeb);

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final long getSessionId() {
        return sessionId;
    }

    public boolean isReady() {
        // Ready in every client state except TERMINATING.
        return ClientManager.getInstance().getState() != ProcessState.TERMINATING;
    }

    public boolean isConnected() {
        return (activeConnection != null && ClientManager.getInstance().getStateHolder().getSession().getSourceCache().contains(activeConnection));
    }

    public boolean saveToFile(String url, Task task) {
        CommonUtils.assertTrue(task != null);

        String saveAs = url.substring(url.lastIndexOf('\\') + 1);
        String path = saveFile(url, task, false);
        if (!TextUtils.isNullOrEmpty(path) && (FileUtil.getLastModifiedString(path) != FileUtil.getLastModifiedString(saveAs))) {
            FileUtil.copyFileIfAllowed(path, saveAs, true, false);
        }
        // The result only shows whether saveAs exists afterwards, whether or not a copy was made.
        return FileUtil.exists(saveAs);
    }

    void setConnection(TaskId connectionId) {
        SyncSession.activeConnection = connectionId;
    }

    public void applyUrl(String url) {
        // Cleared first, so a Uri without a host leaves baseUrl null.
        setBaseUrl(null);

        Uri appUri = Uri.parse(url);

        int port = appUri.getPort();
        String currentPath = ClientManager.getInstance().getRequester();
        String portStr = (port == -1) ? "" : (":" + port);

        if (appUri.getHost().length() > 0) {
            // A requester that already starts with http, in any letter case, is used as the whole
            // base URL.
            if (currentPath != null && TextUtils.startsWithIgnoreCase(currentPath, "http")) {
                setBaseUrl(currentPath);
            } else {
                // Initialize baseUrl to point to server
                setBaseUrl(appUri.getScheme() + "://" + appUri.getHost() + portStr);
                if (!getBaseUrl().endsWith("/") && currentPath != null && !currentPath.startsWith("/")) {
                    setBaseUrl(getBaseUrl() + "/");
                }
                setBaseUrl(getBaseUrl() + (currentPath != null ? currentPath : ""));
            }
        }
    }

    public void applyDefaultUrl() {
        setBaseUrl(null);

        // Same steps as applyUrl, except that the Uri comes from ClientManager's application Uri.
        Uri appUri = ClientManager.getInstance().getApplicationUri();

        int port = appUri.getPort();
        String currentPath = ClientManager.getInstance().getRequester();
        String portStr = (port == -1) ? "" : (":" + port);

        if (appUri.getHost().length() > 0) {
            if (currentPath != null && TextUtils.startsWithIgnoreCase(currentPath, "http")) {
                setBaseUrl(currentPath);
            } else {
                // Initialize baseUrl to point to server
                setBaseUrl(appUri.getScheme() + "://" + appUri.getHost() + portStr);
                if (!getBaseUrl().endsWith("/") && currentPath != null && !currentPath.startsWith("/")) {
                    setBaseUrl(getBaseUrl() + "/");
                }
                setBaseUrl(getBaseUrl() + currentPath);
            }
        }
    }

    public ArgumentList getTaskInfo() {
        return null;
    }
}
