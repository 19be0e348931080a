/*
 * Starts and runs the mobile runtime client and holds its execution properties. startWithArgs
 * reads the properties from a raw resource, the arguments or a setup file. When mandatory values
 * are missing, it finds an application URL in the properties, the launch URI or saved preferences,
 * or asks the user for one, and UrlFetchTask downloads the properties XML in the background.
 * startProgramFlow then prepares logging and the main MGData and starts a worker thread, whose
 * loop starts tasks and runs the event pump until the main data is filled, then exits the program.
 * The shared XmlParser, the props object and the getters' lazily cached values link all the
 * methods.
 */
package app.client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.SparseArray;
import android.util.Xml;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.PaddedList;
import app.bridge.RuntimeFacade;
import app.task.schedule.BaseTask;
import app.task.schedule.TaskDescriptor;
import app.command.CommandMarker;
import app.command.element.CommandFactory;
import app.command.element.ExecOperCommand;
import app.command.element.UnloadCommand;
import app.connection.ConnectionFactory;
import app.connection.ConnectionMode;
import app.connection.SilentErrorHandler;
import app.client.data.DataStore;
import app.env.config.Environment2;
import app.env.config.EnvironmentSettings;
import app.env.config.KeyboardMap;
import app.env.config.LanguageData;
import app.event.EventDispatcher;
import app.event.InteractionMode;
import app.event.RTEvent;
import app.client.expression.DataSourceCatalog;
import app.expression.Expression;
import app.expression.ParamChanges;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.cache.CacheManager;
import app.links.ArgumentList;
import app.links.AttributeSetter;
import app.links.ResidentTableCache;
import app.server.session.CommandException;
import app.server.session.ServerSession;
import app.session.StateHolder;
import app.session.SyncManager;
import app.db.schema.DataSourceId;
import app.gui.subform.DataManager;
import app.gui.subform.DefaultTaskHandler;
import app.gui.subform.MGData;
import app.gui.subform.TaskSlots;
import app.gui.subform.Task;
import app.gui.subform.TaskHandler;
import app.gui.subform.TaskList;
import app.user.UserRights;
import app.command3.ConversionException;
import app.command3.FileUtil;
import app.command3.InstanceKeyBuilder;
import app.command3.Log2;
import app.command3.XmlProperties;
import app.common.CommonUtils;
import app.common.Logger;
import app.common.MessageCatalog;
import app.common.NetworkState;
import app.common.PermissionUtils;
import app.common.ProcessState;
import app.device.xml.XmlParser;
import app.http.HttpSettings;
import app.http.RequestCallback;
import app.http.UrlCodec;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.management.gui.ControlBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpException;

/**
 * Process-wide singleton. getInstance builds it lazily, and the constructor registers itself
 * through setInstance, so every static helper and callback here reaches the same object through
 * getInstance.
 */
public class ClientManager {

    /**
     * Static and reset to false by every constructor. When set, the worker's finally block deletes
     * the cache directory before the program exits.
     */
    private static boolean debugLogging;
    /**
     * Set by a "StartedFromStudio" argument or a "|StartedFromStudio" suffix on an /ini= path. It
     * is passed to the logger, and handleException reads it when it saves the properties.
     */
    private static boolean startedFromStudio;
    public static boolean enabled = true;
    private static ClientManager instance;

    /**
     * Depth of nested startTask calls: each call increments it and its finally block decrements
     * it. The interactive task is entered and pending events are processed only when it equals 1.
     */
    private int nestingLevel;
    private boolean paused;
    private String taskName;
    private ProcessState state;
    private Uri appUri;
    /**
     * These fields cache values from props: each getter fills its field on first use and returns
     * the stored value afterwards. clearCachedValues resets only appName, programName, arguments,
     * requesterPath, protocolName, appUri and serverHost.
     */
    private String serverHost;
    private String protocolName;
    private String requesterPath;
    private String appName;
    private String programName;
    private String programDescription;
    private String arguments;
    private String localId;
    private String debugArgument;
    private String pipeId;
    private String requestSource;
    private String recentAppsMode;
    public KeyboardItem keyboardItem;
    public KeyboardItem previousKeyboardItem;

    // Indicates that no application URL could be found in the properties, command line or settings
    private boolean settingsFailed;

    /**
     * The thread running workerTask, started by startWorkerThread in the application's thread
     * group with a 1 MB stack.
     */
    private Thread workerThread;
    private long lastTime;
    /**
     * Read and written through setRunning, which returns the previous value so a caller can set
     * the flag and learn its former state in one call.
     */
    private boolean running;

    private final String clientName = "ClientManager";
    final private ArrayList<Integer> taskIndexes = new ArrayList<Integer>();
    /**
     * Maps a Class key to one service object. register replaces any earlier entry for that key,
     * and getService returns it. The constructor creates a fresh registry again.
     */
    private ServiceRegistry services = new ServiceRegistry();

    /**
     * Body of the worker thread. It connects, starts the client, then alternates starting tasks
     * and running the event loop until the main MGData is filled; whatever happens, it exits the
     * program once no windows remain.
     */
    Runnable workerTask = new Runnable() {

        @Override
        public void run() {
            CommonUtils.setWorkThreadName();
            // startProgramFlow starts this thread only when props is non-empty, so an empty
            // property set here breaks that precondition.
            CommonUtils.assertTrue(props.size() > 0);
            ConnectionMode connection = ConnectionFactory.create();
            // The connection is registered before startClient runs, so anything started from it
            // can look it up through getService(ConnectionMode.class).
            ClientManager.getInstance().register(ConnectionMode.class, connection);
            try {
                // When startClient returns false, nothing runs in the try body and control passes
                // straight to the finally block and program exit.
                if (ClientStarter.startClient()) {
                    SyncSession syncSession = ClientStarter.getActive();
                    DataManager dataManager = DataManager.getInstance();
                    MGData mgData = dataManager.getMainData();

                    // The active index starts at the main data's depth, so getCurrentTaskOrDefault
                    // resolves against that level.
                    dataManager.setActiveIndex(mgData.getDepth());
                    setState(ProcessState.EXECUTING);

                    // On each pass, startTask is called only while the main data is not filled. A
                    // null result means no deferred task: a ServerSession is told its request is
                    // done and the normal loop runs. Otherwise the deferred loop runs with that
                    // task. The loop repeats until the main data reports filled.
                    do {
                        Task deferredTask = null;
                        if (!mgData.isFilled()) {
                            deferredTask = startTask(false, false, false, syncSession.getTaskInfo(), null);
                        }
                        if (deferredTask == null) {
                            if (syncSession instanceof ServerSession) {
                                ((ServerSession) syncSession).onRequestDone();
                            }
                            eventPump.runEventLoop(mgData);
                        } else {
                            eventPump.runDeferredEventLoop(mgData, deferredTask);
                        }
                    } while (!mgData.isFilled());
                    // Marks the pump terminated on a normal finish. The exception path below does
                    // the same, but an Error leaves the flag unset.
                    eventPump.setTerminated(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A CommandException with error code -11 is only printed. Any other exception goes
                // to handleException, and a failure inside that prints e2 when it is an
                // HttpException and the original exception otherwise.
                if (!(e instanceof CommandException) || ((CommandException) e).getErrorCode() != -11) {
                    try {
                        handleException(e);
                    } catch (Exception e2) {
                        if (e2 instanceof HttpException) {
                            e2.printStackTrace();
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
                // An HttpException additionally shows the connection failure message with the
                // error caption and icon 16, whether or not handleException ran.
                if (e instanceof HttpException) {
                    RuntimeFacade.messageBox(null,
                            ClientManager.getInstance().resolveValue(MessageCatalog.brktabStrError),
                            "Application not found or failed to connect to application URL.", 16);
                }
                eventPump.setTerminated(true);
            } catch (Error e) {
                e.printStackTrace();
            } finally {
                // The finally block runs on every path, including a false result from startClient,
                // so the cache cleanup and program exit always follow the worker's end.
                if (debugLogging) {
                    String cachePath = app.cache.store.CacheManager.getCacheDir();
                    if (!TextUtils.isNullOrEmpty(cachePath)) {
                        FileUtil.deleteRecursively(cachePath);
                    }
                }
                // wait until all windows are closed
                while (CoreApplication.getInstance().g_Windows.size() > 0) {
                }
                // Reached only after the window list is empty, because the loop above spins until
                // then.
                app.bridge.ClientManager.exitProgram();
            }
        }
    };

    /**
     * The pending background fetch. startWithLocation cancels any earlier one before starting the
     * next, so at most one is meant to be running.
     */
    UrlFetchTask urlTask = null;

    /**
     * Session sequence from the server. The value -1 makes terminate skip the ServerSession path,
     * makes handleException skip the unload (unless there is a conversion error), and makes
     * getClientIdText return "-1".
     */
    private long clientSequence;
    /**
     * Shared XML cursor. startWithSlots and the parse* methods read its text and move its
     * position, so the order of those calls matters.
     */
    private XmlParser xmlBuffer;
    private EventDispatcher eventPump;
    private Environment2 environment;
    private LanguageData languageData;
    private KeyboardMap keyboardMap;
    private EnvironmentSettings environmentSettings;
    private final ParamChanges paramChanges = new ParamChanges();
    private DataStore dataStore;
    private StateHolder stateHolder;
    private PaddedList handlers;
    private final PaddedList listeners;
    /**
     * Changed only by incrementRetryCount and never reset in this class.
     */
    private int retryCount;
    /**
     * Tasks indexed by window index: registerTask stores, getTaskAt reads, removeTask clears.
     */
    private TaskList taskTable;
    private FormControl currentWindow;
    /**
     * Guards the GUI timer so that only the first startTask call starts it.
     */
    private boolean initialized;
    /**
     * Defaults to true. buildXmlData encodes the MGDATA body with SyncSession.encode while it is
     * set, and both its setter and shouldScramble log each access.
     */
    private boolean scrambleMessages;
    @SuppressWarnings("rawtypes")
    private ArrayList tasks;
    private ResidentTableCache responseHandler;
    /**
     * Execution properties. parseArguments adds to them, and loadUrl replaces the whole object,
     * which is why the cached getter fields must be cleared at that point.
     */
    private XmlProperties props;
    private boolean busy;
    private UserRights userRights;
    private final DataSourceCatalog dataSourceCatalog;
    private String clientId;
    /**
     * Set when UrlFetchTask fell back to the cached properties file, and reset at the start of
     * each fetch.
     */
    private boolean urlFailed;

    /**
     * The state is set to INITIALIZING before anything else, and the session sequence starts at
     * -1.
     */
    private ClientManager() {
        setState(ProcessState.INITIALIZING);
        services = new ServiceRegistry();
        clientSequence = -1;        // -1 - no session id yet
        xmlBuffer = new XmlParser();
        eventPump = new EventDispatcher();
        environment = new Environment2();
        debugLogging = false;
        languageData = new LanguageData();
        keyboardMap = new KeyboardMap();
        environmentSettings = new EnvironmentSettings();
        dataStore = new DataStore();
        stateHolder = new StateHolder();
        handlers = new PaddedList();
        listeners = new PaddedList();
        retryCount = 0;
        taskTable = new TaskList();
        setLastTime(CommonUtils.getTimestamp());
        currentWindow = null;
        initialized = false;
        scrambleMessages = true;
        tasks = new ArrayList<>();
        responseHandler = new ResidentTableCache();
        props = new XmlProperties();
        busy = false;
        userRights = new UserRights();
        dataSourceCatalog = new DataSourceCatalog();

        try {
            // Create a unique key (will serve as the sequence too)
            clientId = InstanceKeyBuilder.buildKey() + "_" + CoreApplication.getInstance().hashCode();
        } catch (UnknownHostException e) {
            // When the host key cannot be built, the client id falls back to the application
            // object's hash code alone, without the "_" separator.
            clientId = "" + CoreApplication.getInstance().hashCode();
            e.printStackTrace();
        }

        // The instance is published before EventBridge and the HTTP providers are created, so a
        // getInstance call made during the rest of construction returns this object instead of
        // building a second one.
        setInstance(this);

        new EventBridge();

        urlFailed = false;
        // The providers read this instance's fields each time they are called, so HttpSettings
        // sees later changes to the sequence and to DisplayGenericError.
        registerHandlers();
    }

    /**
     * Connects the bridge to this client's environment, event pump, XML reader and the
     * DataManager, passes it the XP-themes flag and whether an internal log file is configured,
     * and registers a DefaultTaskHandler as the TaskHandler service. startProgramFlow calls it
     * before the worker starts.
     */
    private void initDebugTools() {
        ClientManager instance = ClientManager.getInstance();
        app.bridge.ClientManager.setFormEventHandler(instance.environment);
        app.bridge.ClientManager.setControlHandler(instance.getEventPump());
        app.bridge.ClientManager.setStyleProvider(instance.getXmlReader());
        app.bridge.ClientManager.setLayoutProvider(DataManager.getInstance());
        app.bridge.ClientManager.setUseWindowsXpThemes(useWindowsXpThemes());
        app.bridge.ClientManager.setLogFileMissing(TextUtils.isNullOrEmpty(instance.getInternalLogFile()));
        register(TaskHandler.class, new DefaultTaskHandler());
    }

    /**
     * Chooses the application URL in a fixed order: the "url" property, then a launch URI whose
     * query begins with "url=" in any case, then the "URL" preference. When none is found, path
     * and type stay null and settingsFailed is set, which later makes onPostExecute show the URL
     * dialog again.
     */
    private ExecutionLocation buildExecutionLocation() {
        ExecutionLocation execLoc = new ExecutionLocation();

        Uri applicationUrl;
        String url;

        // Check from the application properties
        url = props.getJoinedValues("url");
        if (!TextUtils.isNullOrEmpty(url)) {
            execLoc.path = url;
            execLoc.type = LocationType.EXECUTION_PROPERTIES;

        } else {
            // Check from the command line
            applicationUrl = CoreApplication.getInstance().applicationURL;
            if (applicationUrl != null && applicationUrl.getQuery() != null && applicationUrl.getQuery().toLowerCase().startsWith("url=")) {
                url = applicationUrl.getQuery().substring("url=".length());
            }
            if (!TextUtils.isNullOrEmpty(url)) {
                execLoc.path = url;
                execLoc.type = LocationType.COMMAND_LINE;
            } else {

                // Check from the previously saved settings
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext());
                url = sp.getString("URL", "");
                if (TextUtils.isNullOrEmpty(url)) {

                    settingsFailed = true;
                } else {
                    execLoc.path = url;
                    execLoc.type = LocationType.SETTINGS;
                }
            }
        }
        return execLoc;
    }

    /**
     * Fixed location of the setup file that prepareArguments passes as an /ini= argument when the
     * app is launched without arguments.
     */
    private static String getSetupPropertiesPath() {
        String path = Environment.getExternalStoragePublicDirectory("MagicSetup").getPath()
                + "/execution.properties";
        return path;
    }

    /**
     * Double-checked lazy creation under the class lock. After clearInstance, the next call builds
     * a fresh client with new default state.
     */
    public static ClientManager getInstance() {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    private String getRequesterFromProps() {
        return props.lookup("requester");
    }

    public static boolean isStartedFromStudio() {
        return startedFromStudio;
    }

    /**
     * Matches exactly "Y", case-sensitively. A missing property or "y" gives false.
     */
    public final static boolean useWindowsXpThemes() {
        String result = getInstance().props.lookup("UseWindowsXPThemes");
        return result != null ? result.equals("Y") : false;
    }

    /**
     * Starts the bridge main loop once; later calls see it running and do nothing.
     */
    public static void ensureStorage() {
        if (!app.bridge.ClientManager.isMainLoopStarted()) {
            app.bridge.ClientManager.startMainLoop();
        }
    }

    /**
     * Runs on the GUI thread and names it first. Without loaded properties, it only sets up the
     * bridge and the main loop, so no worker thread or main data is created.
     */
    private void startProgramFlow() {
        CommonUtils.setGuiThreadName();
        CoreApplication.getInstance().StartProgram = true;
        ClientManager.getInstance().initDebugTools();
        ensureStorage();
        if (ClientManager.getInstance().props.size() != 0) {
            final ClientManager clientManager = getInstance();
            // The first request uses the FirstHTTPRequestTimeout value in milliseconds, or the
            // cache manager's default.
            clientManager.setTimeout(clientManager.getFirstHttpTimeout());
            clientManager.getEventPump().resetState();

            // The log level text is mapped by getCtxName, so an empty or unknown level gives NONE.
            Logger.getInstance().init(clientManager.getInternalLogFile(),
                    clientManager.getCtxName(clientManager.getInternalLogLevel()), clientManager.getInternalLogSync(),
                    isStartedFromStudio());

            // A fresh MGData is placed at slot 0 before the worker starts, because the worker
            // reads it through getMainData and asserts on its state.
            MGData data = new MGData(0, null, false);
            DataManager.getInstance().setData(data, 0, true);

            ClientManager.getInstance().startWorkerThread();
        }
    }

    /**
     * Reads back the properties text that saveCachedFile stored in private storage, decoded as
     * UTF-8. It returns null when the file is missing or any read fails, and onPostExecute then
     * treats the result as unloadable.
     */
    private String readCachedProperties() {
        byte[] buffer;
        String result = null;

        try {
            FileInputStream fis = CoreApplication.getInstance().openFileInput("URL_execution.properties");
            int size = fis.available();
            buffer = new byte[size];
            while (size > 0 && fis.read(buffer) != -1) {}
            result = new String(buffer, 0, size, Xml.Encoding.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Drops the singleton so that the next getInstance constructs a new client; the old object
     * keeps its state for anyone still holding it.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * The worker runs in the application's thread group, which the bridge code can use to find or
     * wait on it.
     */
    private void startWorkerThread() {
        (workerThread = new Thread(CoreApplication.getInstance().g_ThreadGroup, workerTask, "WorkerThread", 1024 * 1024)).start();
    }

    public static void startedFromStudio(boolean status) {
        startedFromStudio = status;
    }

    /**
     * The argument is the properties XML text, as delivered by UrlFetchTask. Null or empty text
     * returns false and leaves props untouched. Otherwise props is replaced, and the result is
     * true only if all mandatory values are present.
     */
    private boolean loadUrl(String url) {
        boolean success = false;

        if (!TextUtils.isNullOrEmpty(url)) {
            // The cache is cleared first because hasMissingConfig checks through the caching
            // getters, which would otherwise return values from the previous properties.
            clearCachedValues();

            props = new XmlProperties();
            props.parseXmlUtf8(url);

            if (!hasMissingConfig()) {
                success = true;
            }
        }

        return success;
    }

    /**
     * Stores the URL under the same "URL" key that buildExecutionLocation and showUrlDialog read.
     * commit writes synchronously before returning.
     */
    private void saveUrlSetting(String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext());
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("URL", url);
        editor.commit();
    }

    /**
     * Modal error: the only button exits the program. If the current activity is finishing, the
     * dialog is not shown, so this path does not exit.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(CoreApplication.getInstance().currentActivity);
        dlg.setMessage(message);
        dlg.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CoreApplication.getInstance().ExitProgram();
            }
        });
        dlg.setTitle(resolveValue(MessageCatalog.brktabStrError));
        dlg.setIcon(android.R.drawable.ic_delete);
        dlg.setCancelable(false);
        if (!CoreApplication.getInstance().currentActivity.isFinishing()) {
            dlg.show();
        }
    }

    /**
     * Returns the task of the control of the last runtime event, or the task at the active index
     */
    public final Task findCurrentTask() {
        Task currentTask;
        RTEvent event = getEventPump().getLastRtEvent();
        // The last event's task supplies a window index, and the registered task at that index is
        // returned; for example, window index 2 returns getTaskAt(2) rather than the event's own
        // object.
        if (event != null && event.getContext() != null && event.getContext().getTask() != null) {
            Task task = (Task) event.getContext().getTask();
            currentTask = getTaskAt(task.getWindowIndex());
        } else {
            currentTask = getCurrentTaskOrDefault();
        }
        return currentTask;
    }

    /**
     * Produces "DEBUG_CLIENT=1" only when debugclient is exactly "true". Otherwise the field stays
     * null and the property is read again on the next call.
     */
    public final String getDebugClientArg() {
        if (debugArgument == null) {
            String debugClient = props.lookup("debugclient");
            if (debugClient != null && debugClient.equals("true")) debugArgument = "DEBUG_CLIENT=1";
        }
        return debugArgument;
    }

    /**
     * Case-insensitive "Y" check; a missing property counts as disabled.
     */
    public final boolean isStatisticInformationEnabled() {
        String DisplayStatisticInformation = props.lookup("DisplayStatisticInformation");
        return DisplayStatisticInformation != null && DisplayStatisticInformation.compareToIgnoreCase("Y") == 0;
    }

    public final EnvironmentSettings getEnvironmentSettings() {
        return environmentSettings;
    }

    public final String getEnvVars() {
        return props.lookup("envvars");
    }

    /**
     * The global parameters set or read by expressions, whose changes go to the server with each
     * request.
     */
    public final ParamChanges getPackager() {
        return paramChanges;
    }

    public final Environment2 getEnvironment() {
        return environment;
    }

    public String getTaskName() {
        return taskName;
    }

    /**
     * Converts seconds to milliseconds: 30 gives 30000. Zero or a negative value falls back to the
     * cache manager's default, and non-numeric text makes parseInt throw NumberFormatException.
     */
    public int getFirstHttpTimeout() {
        if (props.lookup("FirstHTTPRequestTimeout") != null) {
            // the property is measured in seconds
            int timeout = Integer.parseInt(props.lookup("FirstHTTPRequestTimeout"));
            if (timeout > 0) {
                return timeout * 1000;
            }
        }
        return CacheManager.defaultTimeout;
    }

    public final String getGlobalParams() {
        return props.lookup("globalparams");
    }

    public final DataStore getDataStore() {
        return dataStore;
    }

    /**
     * True when SyncManager reports connectivity, or when the main data has an active task marked
     * offline. terminate sends its unload command only in that case.
     */
    public boolean isServerBusy() {
        MGData data = DataManager.getInstance().getMainData();

        return SyncManager.getInstance().hasConnectivity() || ((data != null) && (data.findActiveTask() != null) && data.findActiveTask().isOffline());
    }

    /**
     * Strips every leading and trailing slash once and caches the result: "//app/req/" becomes
     * "app/req". getApplicationUri inserts it after the host.
     */
    public final String getRequester() {
        if (requesterPath == null) {
            requesterPath = props.lookup("requester");
            if (requesterPath != null) {
                //remove all '/' from the beginning
                while (requesterPath.startsWith("/")) {
                    requesterPath = requesterPath.substring(1);
                }
                //remove all '/' from the end
                while (requesterPath.endsWith("/")) {
                    requesterPath = requesterPath.substring(0, requesterPath.length() - 1);
                }
            }
        }
        return requesterPath;
    }

    public final String getInternalLogFile() {
        return props.getJoinedValues("InternalLogFile");
    }

    public final String getInternalLogLevel() {
        return props.getJoinedValues("InternalLogLevel");
    }

    public final String getInternalLogSync() {
        return props.getJoinedValues("InternalLogSync");
    }

    public final boolean isPaused() {
        return paused;
    }

    public boolean hasUrlFailed() {
        return urlFailed;
    }

    public final KeyboardMap getKeyboardMap() {
        return keyboardMap;
    }

    public final LanguageData getLanguageData() {
        return languageData;
    }

    public final long getLastTime() {
        return lastTime;
    }

    /**
     * Resolves through the DataManager's active index, which the worker and handleException
     * change.
     */
    public final Task getCurrentTaskOrDefault() {
        Task currentTask = getTaskAt(DataManager.getInstance().getActiveIndex());
        return currentTask;
    }

    public String getRequestSource() {
        return requestSource;
    }

    public void setRequestSource(String requestSource) {
        this.requestSource = requestSource;
    }

    public final String getLocalId() {
        if (localId == null) {
            localId = props.lookup("localid");
        }
        return localId;
    }

    public StateHolder getStateHolder() {
        return stateHolder;
    }

    final public boolean isSequenceLogged() {
        String logSequence = props.lookup("LogClientSequenceForActivityMonitor");
        return logSequence != null && logSequence.compareToIgnoreCase("Y") == 0;
    }

    public final boolean isRunning() {
        return running;
    }

    public final XmlParser getXmlReader() {
        return xmlBuffer;
    }

    public final String getPassword() {
        return props.lookup("password");
    }

    @SuppressWarnings("rawtypes")
    public final ArrayList getTasks() {
        return tasks;
    }

    public final String getArguments() {
        if (arguments == null) {
            arguments = props.lookup("arguments");
        }
        return arguments;
    }

    public final String getProgramDescription() {
        if (programDescription == null) {
            programDescription = props.lookup("prgdescription");
        }
        return programDescription;
    }

    public void setScrambleMessages(boolean scrambleMessages) {
        this.scrambleMessages = scrambleMessages;
        Logger.getInstance().logServerMessages(String.format("ShouldScrambleAndUnscrambleMessages.Set: %s",
                Boolean.valueOf(this.scrambleMessages)), new Object[0]);
    }

    public final String getProgramName() {
        if (programName == null)
            programName = props.lookup("prgname");
        return programName;
    }

    public final FormControl getCurrentWindow() {
        return currentWindow;
    }

    public final String getProtocol() {
        if (protocolName == null) {
            protocolName = props.lookup("protocol");
        }
        return protocolName;
    }

    public final int getNestingLevel() {
        return nestingLevel;
    }

    public final String getPipeId() {
        if (pipeId == null) {
            pipeId = props.lookup("requestsPipeID");
        }
        return pipeId;
    }

    /**
     * Defaults to "N" when the property is absent, and caches that default too.
     */
    public final String getSecureRecentApps() {
        if (recentAppsMode == null) {
            recentAppsMode = props.lookup("SecureRecentApps");
            if (recentAppsMode == null) {
                recentAppsMode = "N";
            }
        }
        return recentAppsMode;
    }

    public final String getServerHost() {
        if (serverHost == null) {
            serverHost = props.lookup("server");
        }
        return serverHost;
    }

    /**
     * Precondition: the state is already TERMINATING. It sends an unload command only while
     * isServerBusy holds, choosing the path by whether a session sequence is known.
     */
    public void terminate() {
        DataManager dataManager = DataManager.getInstance();
        CommonUtils.assertTrue(state == ProcessState.TERMINATING);
        if (isServerBusy()) {
            UnloadCommand terminationCommand = CommandFactory.createEmptyCommand();
            boolean hasSessionId = false;

            // With a sequence, the cache's request callback is swapped for a silent error handler,
            // the unload is sent through ServerSession, and the method returns. The finally block
            // puts the original callback back on every exit.
            if (getClientSequence() != -1) {
                hasSessionId = true;
                RequestCallback requestCallback = CacheManager.getInstance().getStore();
                try {
                    setState(ProcessState.TERMINATING);
                    CacheManager.getInstance().register(new SilentErrorHandler());
                    dataManager.getMainData().getCommandQueue().add(terminationCommand);
                    ServerSession.getInstance().send(SyncSession.TaskMode.ONLY_COMMANDS);
                    return;
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Exception e) {
                    // send throws the server's CommandException without declaring it
                    hasSessionId = false;
                } finally {
                    CacheManager.getInstance().register(requestCallback);
                }
            }
            if (!hasSessionId) {
                // The state is EXECUTING only for the duration of this send and is set back to
                // TERMINATING afterwards.
                setState(ProcessState.EXECUTING);
                dataManager.getMainData().getCommandQueue().add(terminationCommand);
                SyncManager.getInstance().send(SyncSession.TaskMode.ONLY_COMMANDS);
                setState(ProcessState.TERMINATING);
            }
        }
    }

    public final Uri getApplicationUri() {
        boolean isNull = appUri == null;
        if (!isNull) {
            isNull = appUri.toString().contains("null");
        }
        if (isNull) {
            String strUri = getProtocol() + "://" + getServerHost() + "/" + getRequester();
            try {
                appUri = Uri.parse(strUri);
            } catch (Exception e) {
            }
        }
        return appUri;
    }

    public boolean shouldScramble() {
        Logger.getInstance().logServerMessages(String.format("ShouldScrambleAndUnscrambleMessages.Get: %s",
                Boolean.valueOf(scrambleMessages)), new Object[0]);
        return scrambleMessages;
    }

    /**
     * Only the exact text "true" counts, which is what setSkipAuthentication writes for true.
     */
    public final boolean isAuthenticationSkipped() {
        String skipAuthentication = props.lookup("SkipAuthentication");
        return (!TextUtils.isNullOrEmpty(skipAuthentication)) &&
                Boolean.toString(true).equals(skipAuthentication);
    }

    /**
     * For every unfilled MGData, each opened main program is made non-interactive while internal
     * event 1003 runs and, unless that stopped execution, event 1004, inside a pushed scope. The
     * task is then made interactive again. executeCommand calls this after each server round trip.
     */
    public final void flushTasks() {
        DataManager dataManager = DataManager.getInstance();

        for (int i = 0; i < dataManager.getDataCount(); i++) {
            MGData data = dataManager.getData(i);
            if (data != null && !data.isFilled()) {
                int cnt = data.getTaskCount();
                for (int j = 0; j < cnt; j++) {
                    Task task = data.getTask(j);
                    if (task.isMainProg() && task.isOpened()) {
                        task.setInteractive(false);

                        eventPump.pushScope();
                        eventPump.handleInternalEvent(task, 1003, true);
                        if (!eventPump.isStopExecution()) {
                            eventPump.handleInternalEvent(task, 1004);
                        }
                        eventPump.popScope();

                        task.setInteractive(true);
                    }
                }
            }
        }
    }

    public final ResidentTableCache getResponseHandler() {
        return responseHandler;
    }

    // Returns true when one of the mandatory execution properties is missing
    boolean hasMissingConfig() {
        boolean missing = false;
        // The requester is read raw from props rather than through getRequester, so a value
        // consisting only of slashes still counts as present.
        if (TextUtils.isNullOrEmpty(getAppName()) || TextUtils.isNullOrEmpty(getProgramName()) ||
                TextUtils.isNullOrEmpty(getRequesterFromProps()) || TextUtils.isNullOrEmpty(getServerHost())
                || TextUtils.isNullOrEmpty(getProtocol())) {
            missing = true;
        }
        return missing;
    }

    public final ArrayList<Integer> getTaskIndexes() {
        return taskIndexes;
    }

    /**
     * Expects the reader to sit before an element ending in "/>". When there is no such end after
     * the position, nothing happens and the position does not move.
     */
    public final void parseCachedFile() {
        String xml = getInstance().getXmlReader().getXml();
        int endIdx = xml.indexOf("/>", getInstance().getXmlReader().getPosition());
        if (endIdx != -1 && endIdx < getInstance().getXmlReader().getXml().length()) {
            String tag = getInstance().getXmlReader().readText(endIdx);
            // Skips past the element name, 10 being the length of "cachedFile", so that the tokens
            // start at the attributes.
            getInstance().getXmlReader().skip(tag.indexOf("cachedFile") + 10);
            // The token positions are fixed: 0 and 2 must be the names "filepath" and "cacheUrl",
            // and 1 and 3 are their values. For tokens [filepath, a.xml, cacheUrl, u], the context
            // cache maps "a.xml" to "u".
            ArrayList<String> tokens = XmlParser.splitTokensDefault(getInstance().getXmlReader().readText(endIdx), "\"");
            CommonUtils.assertTrue(tokens.get(0).equals("filepath"));
            CommonUtils.assertTrue(tokens.get(2).equals("cacheUrl"));
            String fileName = tokens.get(1);
            String cacheUrl = tokens.get(3);
            // A blank cache URL stores nothing; the reader still advances below.
            if (!TextUtils.isNullOrEmpty(cacheUrl.trim())) {
                ServerSession server = ServerSession.getInstance();
                server.getContextCache().put(fileName, cacheUrl);
                if (server.getHandler() != null && server.getHandler().isEnabled()) {
                    server.getHandler().keys.add(fileName);
                }
            }
            // Moves to the next "<" after the tag, or to the end of the text when none follows, so
            // the next parse step starts on a tag.
            int nextTagIdx = xml.indexOf("<", endIdx);
            int nextIdx = nextTagIdx == -1 ? xml.length() : nextTagIdx;
            getInstance().getXmlReader().setPosition(nextIdx);
        }
    }

    /**
     * Seconds to milliseconds as in getFirstHttpTimeout, but the default is 2000 ms; for example,
     * 5 gives 5000.
     */
    public int getUrlRetrievalTimeout() {
        if (props.lookup("URLRetrievalTimeout") != null) {
            // the property is measured in seconds
            int timeout = Integer.parseInt(props.lookup("URLRetrievalTimeout"));
            if (timeout > 0) {
                // convert to milliseconds
                return timeout * 1000;
            }
        }
        return 2 * 1000;
    }

    /**
     * Takes the text starting five characters after "val", which is past val and its equals sign
     * and opening quote, and drops the last character. When the tag text ends with val="abc", the
     * catalog receives abc.
     */
    public void parseDataSourceDefinitions() {
        int endIdx = getInstance().getXmlReader().getXml().indexOf("/>", getInstance().getXmlReader().getPosition());
        if (endIdx != -1 && endIdx < getInstance().getXmlReader().getXml().length()) {
            String tag = getInstance().getXmlReader().readText(endIdx);
            String valueStart = tag.substring(tag.indexOf("val") + 5);
            String value = valueStart.substring(0, valueStart.length() - 1);
            dataSourceCatalog.load(value);
            getInstance().getXmlReader().moveToNextTag();
        }
    }

    public final PaddedList getHandlers() {
        return handlers;
    }

    /**
     * Same layout as parseCachedFile, with 12 being the length of "globalparams". Token 0 must be
     * "val", and token 1 becomes the globalparams property.
     */
    public final void parseGlobalParams() {
        String xml = getInstance().getXmlReader().getXml();
        int endIdx = getInstance().getXmlReader().getXml().indexOf("/>", getInstance().getXmlReader().getPosition());
        if (endIdx != -1 && endIdx < xml.length()) {
            String tag = getInstance().getXmlReader().readText(endIdx);
            getInstance().getXmlReader().skip(tag.indexOf("globalparams") + 12);
            ArrayList<String> tokens = XmlParser.splitTokensDefault(getInstance().getXmlReader().readText(endIdx), "\"");
            CommonUtils.assertTrue(tokens.get(0).equals("val"));
            setGlobalParams(tokens.get(1));
            int nextTagIdx = xml.indexOf("<", endIdx);
            int nextIdx = nextTagIdx == -1 ? xml.length() : nextTagIdx;
            getInstance().getXmlReader().setPosition(nextIdx);
        }
    }

    public final UserRights getUserRights() {
        return userRights;
    }

    /**
     * Extracts the val attribute the same way as parseDataSourceDefinitions, hands it to
     * UserRights, and moves the reader to the next tag.
     */
    public final void parseUserRights() {
        int endIdx = getInstance().getXmlReader().getXml().indexOf("/>", getInstance().getXmlReader().getPosition());
        if (endIdx != -1 && endIdx < getInstance().getXmlReader().getXml().length()) {
            String tag = getInstance().getXmlReader().readText(endIdx);
            String valueStart = tag.substring(tag.indexOf("val") + 5);
            String value = valueStart.substring(0, valueStart.length() - 1) + valueStart.substring(valueStart.length());
            userRights.parseRights(value);
            getInstance().getXmlReader().moveToNextTag();
        }
    }

    public final String getUserName() {
        return props.lookup("userName");
    }

    public final String getAppName() {
        if (appName == null) {
            appName = props.lookup("appname");
        }
        return appName;
    }

    /**
     * The refresh runs inside a pushed event-pump scope, which is popped afterwards.
     */
    public void refreshWindows() {
        final DataManager dataManager = DataManager.getInstance();
        getEventPump().pushScope();
        dataManager.refreshAllViews();
        getEventPump().popScope();
    }

    public ProcessState getState() {
        return state;
    }

    /**
     * Replaces the taskURL tag at the current position with the task content fetched from its URL,
     * substituting each "[:" placeholder with the next reference of the tag.
     */
    public final void parseTaskUrl() {
        try {
            String xml = getInstance().getXmlReader().getXml();
            // The element's ">" must follow the reader position; the assertion fails otherwise.
            int endIdx = xml.indexOf(">", getXmlReader().getPosition());
            CommonUtils.assertTrue(endIdx != -1 && endIdx < xml.length());
            String tag = getXmlReader().readText(endIdx);
            // Skips past the element name, 7 being the length of "taskURL". Tokens 1 and 3 are the
            // values of the first two attributes: the URL and the reference list.
            getXmlReader().skip(tag.indexOf("taskURL") + 7);
            ArrayList<String> tokens = XmlParser.splitTokensDefault(getXmlReader().readText(endIdx), "\"");
            String taskUrl = tokens.get(1);
            String refList = tokens.get(3);
            // The fetched bytes are decoded as UTF-8. Both an unsupported encoding and any runtime
            // failure during decoding become a checked Exception with the same message.
            byte[] content = ServerSession.getInstance().fetchBytes(taskUrl, true);
            String taskXml;
            try {
                try {
                    taskXml = new String(content, 0, content.length, Xml.Encoding.UTF_8.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    throw new Exception("Unable to parse task info, due to unsupported encoding.");
                }
            } catch (RuntimeException e) {
                throw new Exception("Unable to parse task info, due to unsupported encoding.");
            }
            // The kept prefix and the final reader position both step back the same 8 characters
            // from the current position, so the cut point and the resumed position stay aligned.
            StringBuilder builder = new StringBuilder(xml.substring(0, getXmlReader().getPosition() - 8));
            // The reference list is split on ';' with escapes removed. tokenize starts at the
            // second character, so the first character of the list is never part of a reference.
            Iterator refs = tokenize(refList, ';', true, -1);
            int refIdx = taskXml.indexOf("[:");
            int prevIdx = 0;
            // Each two-character "[:" marker is replaced by the next reference: "a[:b[:c" with
            // references X and Y becomes "aXbYc". More markers than references makes the
            // iterator's next() throw.
            for (; refIdx != -1; refIdx = taskXml.indexOf("[:", prevIdx)) {
                refs.hasNext();
                builder.append(taskXml.substring(prevIdx, refIdx));
                builder.append(refs.next());
                prevIdx = refIdx + 2;
            }
            // After the substituted task text, the original XML resumes after the first ">" that
            // follows endIdx + 1, so the element's closing tag is dropped.
            String newXml = builder.append(taskXml.substring(prevIdx)).append(xml.substring(xml.indexOf(">", endIdx + 1) + 1)).toString();
            Logger.getInstance().logDev(String.format("%s -------> %s", taskUrl, newXml), new Object[0]);
            getXmlReader().setXml(newXml);
            getXmlReader().setPosition(getXmlReader().getPosition() - 8);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final int getRetryCount() {
        return retryCount;
    }

    /**
     * Installs the value providers used by HttpSettings
     */
    public void registerHandlers() {
        new Object() {};
        HttpSettings.stringProvider = new HttpSettings.StringProvider() {
            @Override
            public String getValue() {
                return ClientManager.this.getClientIdText();
            }
        };
        HttpSettings.sessionIdProvider = new HttpSettings.SessionIdProvider() {
            @Override
            public String getValue() {
                return ClientManager.this.getClientId();
            }
        };
        HttpSettings.flagProvider = new HttpSettings.FlagProvider() {
            @Override
            public boolean isEnabled() {
                return ClientManager.this.shouldDisplayGenericError();
            }
        };
        new Object() {};
        new Object() {};
    }

    public PaddedList getListeners() {
        return listeners;
    }

    /**
     * The password is removed only from the copy; the live properties keep it. The remaining XML
     * is URL-encoded as UTF-8 and written to Log2. handleException calls this when the message box
     * returns 6.
     */
    public final void saveExecutionProperties() {
        StringBuilder result = new StringBuilder();
        XmlProperties saved = props.clone();
        saved.removeValue("password");
        saved.appendXml(result);
        String encodedUrl = UrlCodec.encodeUrl(result.toString(), Xml.Encoding.UTF_8);
        Log2.log(encodedUrl);
    }

    /**
     * Connects unless the property lowercases to exactly "n"; an absent property means true.
     */
    public boolean shouldConnectOnStartup() {
        boolean connectOnStartup = true;
        String ConnectOnStartup = props.lookup("ConnectOnStartup");
        if (ConnectOnStartup != null) {
            connectOnStartup = (TextUtils.compare(ConnectOnStartup.toLowerCase(Locale.getDefault()), "n") != 0);
        }
        return connectOnStartup;
    }

    /**
     * Enabled unless the property is "N" in any case. HttpSettings reads this through the flag
     * provider.
     */
    public boolean shouldDisplayGenericError() {
        String disply = props.lookup("DisplayGenericError");
        return disply == null || !disply.equalsIgnoreCase("N");
    }

    public long getClientSequence() {
        return clientSequence;
    }

    /**
     * True when there is no current window or when the task of the current window is not ready.
     */
    public final boolean isNotReady() {
        ControlBase window = this.currentWindow;
        return window == null || !((Task) window.getTask()).isReady();
    }

    public final String getCtxGroup() {
        return props.lookup("CtxGroup");
    }

    /**
     * Writes nothing unless logging or statistic information is enabled. Keys are padded to 35
     * characters, the password is masked as "***", and for prgname "P1" with the description
     * "Main", the line shows "Main" ("P1"). HTTPCompressionLevel also shows the level actually in
     * use.
     */
    public final void logExecutionProperties() {
        if (Logger.getInstance().isLoggingEnabled() || getInstance().isStatisticInformationEnabled()) {
            Logger.getInstance().writeLine(false, "-----------------------------------------------------------------------------",
                    new Object[0]);
            if (isPublishingHtml()) {
                Logger.getInstance().writeLine(false, "Publish HTML containing the execution properties:", new Object[0]);
                Logger.getInstance().writeLine(false, "-----------------------------------------------------------------------------",
                        new Object[0]);
            }
            Logger.getInstance().writeLine(false, "Execution Properties:", new Object[0]);
            for (String key : props.getNames()) {
                String line;
                if (key.equalsIgnoreCase("password")) {
                    line = String.format("%1$-35s : ***", key);
                } else {
                    String value = props.getJoinedValues(key);
                    if (key.equalsIgnoreCase("prgname")) {
                        String description = getProgramDescription();
                        if (!TextUtils.isNullOrEmpty(description) && !value.equals(description)) {
                            value = String.format("\"%1$s\" (\"%2$s\")", description, value);
                        }
                    } else if (key.equalsIgnoreCase("HTTPCompressionLevel")) {
                        value = String.format("%1$s (actual: %2$s)", value, CacheManager.getInstance().getCompressionLevel());
                    }
                    line = String.format("%1$-35s : %2$s", key, value);
                }
                Logger.getInstance().writeLine(false, line, new Object[0]);
            }
            Logger.getInstance().writeLine(false, "-----------------------------------------------------------------------------",
                    new Object[0]);
        }
    }

    /**
     * For every unfilled MGData, a task with an open form whose skip-validation flag is set has
     * the flag cleared. A form that is not shown moves to its first control, with event handling
     * enabled when isSilent is false, and the scan of that data's remaining tasks stops. Otherwise
     * the task-start handling runs.
     */
    private void refreshFlags(boolean isSilent) {
        DataManager dataManager = DataManager.getInstance();

        for (int mgdIdx = 0; mgdIdx < dataManager.getDataCount(); mgdIdx++) {
            MGData md = dataManager.getData(mgdIdx);
            if (md != null && !md.isFilled()) {
                int cnt = md.getTaskCount();
                for (int ctlIdx = 0; ctlIdx < cnt; ctlIdx++) {
                    Task utm = md.getTask(ctlIdx);
                    // Every task's form is cast to TableForm before the null check, so each form
                    // here must be a TableForm or null.
                    TableForm tbl = ((TableForm) utm.getForm());
                    if (utm.isFormOpen() && tbl != null && tbl.isSkipValidation()) {
                        tbl.setSkipValidation(false);
                        if (!tbl.isShown()) {
                            eventPump.pushScope();
                            tbl.moveToFirstCtrl(false, !isSilent);
                            eventPump.popScope();
                            break;
                        }
                        eventPump.handleTaskStart((TaskDescriptor) utm);
                    }
                }
            }
        }
    }

    public void setTaskName(String tName) {
        taskName = tName;
    }

    public final void setSkipAuthentication(boolean skip) {
        props.setValue("SkipAuthentication", Boolean.valueOf(skip).toString());
    }

    protected final void incrementRetryCount() {
        ++retryCount;
    }

    private static void setInstance(ClientManager clientManager) {
        instance = clientManager;
    }

    public final void setDebugLogging(boolean value) {
        debugLogging = value;
    }

    public final void setCtxGroup(String ctxGrp) {
        props.setValue("CtxGroup", ctxGrp);
    }

    // Returns the previous value
    public final boolean setRunning(boolean running) {
        boolean previous = this.running;
        this.running = running;
        return previous;
    }

    public final void setInternalLogLevel(String ctxLevel) {
        props.setValue("InternalLogLevel", ctxLevel);
    }

    public final void setUserName(String userName) {
        props.setValue("userName", userName);
    }

    public final void setLastTime(long time) {
        lastTime = time;
    }

    public void removeListener(CommandMarker b_) {
        listeners.remove(b_);
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * Null removes the property instead of storing it, so getGlobalParams then returns whatever
     * lookup yields for a missing key.
     */
    public final void setGlobalParams(String params) {
        if (params != null) {
            props.setValue("globalparams", params);
        } else {
            props.removeValue("globalparams");
        }
    }

    public void setClientSequence(long sequence) {
        clientSequence = sequence;
    }

    protected final void addHandler(CommandMarker b_) {
        handlers.add(b_);
    }

    /**
     * Hands the HTML text to the GUI controller. The bounds of the current task's form are read
     * only when a task exists.
     */
    public void showHtmlError(String htmlError) {
        BaseTask task = getInstance().getEventPump().getCurrentTask();
        if (task != null) {
            Bounds bounds = new Bounds(0, 0, 0, 0);
            RuntimeFacade.getBounds(task.getForm(), bounds);
        }
        GuiController.getInstance().onEvent(htmlError);
    }

    /**
     * Clears the menus of the task at index 0, when there is one, before the bridge redraws.
     */
    public final void closeWindows() {
        BaseTask task = DataManager.getInstance().getTask(0);
        if (task != null) {
            task.clearMenusXml();
        }
        app.bridge.ClientManager.refreshDisplay();
    }

    public final XmlProperties getProperties() {
        return props.clone();
    }

    public final EventDispatcher getEventPump() {
        return eventPump;
    }

    /**
     * SERVER is tested before the bare "S" prefix because "SERVER" also starts with S. "server"
     * gives SERVER, "SERVER#" gives SERVER_MESSAGES, "Support" or "Q" gives SUPPORT, a leading G,
     * D or B gives GUI, DEVELOPMENT or BASIC, and anything else, empty or null gives NONE.
     */
    public Logger.LogLevel getCtxName(String ctxLevel) {
        Logger.LogLevel result = Logger.LogLevel.NONE;
        if (!TextUtils.isNullOrEmpty(ctxLevel)) {

            if (TextUtils.startsWithIgnoreCase(ctxLevel, "SERVER")) {
                result = Logger.LogLevel.SERVER;
                if (ctxLevel.endsWith("#")) {
                    result = Logger.LogLevel.SERVER_MESSAGES;
                }
            } else if (TextUtils.startsWithIgnoreCase(ctxLevel, "S") ||
                    TextUtils.startsWithIgnoreCase(ctxLevel, "Q"))
                result = Logger.LogLevel.SUPPORT;
            else if (TextUtils.startsWithIgnoreCase(ctxLevel, "G"))
                result = Logger.LogLevel.GUI;
            else if (TextUtils.startsWithIgnoreCase(ctxLevel, "D"))
                result = Logger.LogLevel.DEVELOPMENT;
            else if (TextUtils.startsWithIgnoreCase(ctxLevel, "B"))
                result = Logger.LogLevel.BASIC;
        }
        return result;
    }

    public final void setCurrentWindow(FormControl window) {
        this.currentWindow = window;
    }

    public void setState(ProcessState s) {
        state = s;
    }

    protected void addListener(CommandMarker b_) {
        listeners.add(b_);
    }

    /**
     * loadUrl calls this before replacing props, so that the next getter call rereads the value
     * from the new properties.
     */
    public final void clearCachedValues() {
        appName = null;
        programName = null;
        arguments = null;
        requesterPath = null;
        protocolName = null;
        appUri = null;
        serverHost = null;
    }

    private void showUrlDialog(boolean isRepeated) {

        String message = "Please enter the application URL:";
        if (isRepeated) {
            message = "Application not found or failed to connect to application URL.\n" + message;
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(CoreApplication.getInstance().currentActivity);
        dlg.setTitle("Application URL");
        dlg.setMessage(message);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext());
        sp.edit();

        final AppCompatEditText urlInput = new AppCompatEditText(CoreApplication.getInstance().currentActivity);
        urlInput.setSingleLine();
        urlInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        urlInput.setId(R.id.UrlID);
        dlg.setView(urlInput);

        urlInput.setText(sp.getString("URL", "http://"));

        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String url = urlInput.getText().toString();

                saveUrlSetting(url);

                dialog.dismiss();

                ExecutionLocation currLoc = new ExecutionLocation();
                currLoc.path = url;
                currLoc.type = LocationType.SETTINGS;

                startWithLocation(currLoc);
            }
        });

        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CoreApplication.getInstance().ExitProgram();
            }
        });

        dlg.setCancelable(false);

        dlg.show();
    }

    /**
     * A null or blank response does nothing. Otherwise the response is parsed into the MGData at
     * currMgdId, the resulting commands are flushed to the setter, and all windows are refreshed.
     */
    public void startWithSlots(String response, int currMgdId, TaskSlots context, AttributeSetter setter) {
        long startTime = CommonUtils.getTimestamp();
        if (response != null && response.trim().length() != 0) {
            DataManager dataManager = DataManager.getInstance();
            dataManager.setActiveIndex(currMgdId);
            // The reader state is pushed before the response replaces its text and popped
            // afterwards, so a parse already in progress on the outer XML resumes at its old
            // position.
            getXmlReader().pushState();
            getXmlReader().setXml(response);
            getXmlReader().setPosition(0);
            MGData mgData = dataManager.getActiveData();
            mgData.fillData(context);
            getXmlReader().setXml(null);
            getXmlReader().popState();
            Logger.getInstance().logDev("<-- ProcessResponse finished --> (" + (CommonUtils.getTimestamp() - startTime) + ")", new Object[0]);
            mgData.getCommands().flush(setter);
            refreshWindows();
        }
    }

    /**
     * Runs the pending events of the active data without waiting, as startTask does.
     */
    public final void processEvents() {
        eventPump.processEvents(DataManager.getInstance().getActiveData(), 0L);
    }

    public void setTimeout(int timeout) {
        CacheManager.getInstance().setTimeout(timeout);
    }

    /**
     * Returns the sequence as decimal text, which is "-1" before the server assigns one.
     */
    public String getClientIdText() {
        ClientManager instance = ClientManager.getInstance();
        return String.valueOf(instance.getClientSequence());
    }

    /**
     * Scans every unfilled MGData. Subform tasks that are not main programs get their form marked
     * for refresh, and any open form that is not yet shown is marked opened and its view
     * refreshed.
     */
    public final void refreshTaskStates() {
        DataManager dataManager = DataManager.getInstance();

        for (int mgdIdx = 0; mgdIdx < dataManager.getDataCount(); mgdIdx++) {
            MGData md = dataManager.getData(mgdIdx);
            if (md != null && !md.isFilled()) {
                for (int ctlIdx = 0; ctlIdx < md.getTaskCount(); ctlIdx++) {
                    Task task = md.getTask(ctlIdx);
                    if (task != null) {
                        TableForm form = (TableForm) task.getForm();
                        if (form != null && !task.isMainProg() && task.isSubForm()) {
                            form.setRefreshRequired(true);
                        }
                        if (form != null && task.isFormOpen() && !form.isShown()) {
                            form.setOpened(true);
                            task.refreshView();
                        }
                    }
                }
            }
        }
    }

    public final void setPassword(String password) {
        props.setValue("password", password);
    }

    /**
     * The active data's state is wrapped in an xml element with id MGDATA and encoded while
     * scrambling is on. Without active data, the result is the empty wrapper.
     */
    public final String buildXmlData(boolean calculateErrors) {
        StringBuilder result = new StringBuilder();

        // Build MGDATA
        result.append("<xml id=\"MGDATA\">");
        DataManager dataManager = DataManager.getInstance();
        if (dataManager.getActiveData() != null) {
            StringBuilder buf = new StringBuilder();
            dataManager.appendState(buf, calculateErrors);

            if (scrambleMessages) {
                result.append(SyncSession.encode(buf.toString()));
            } else {
                result.append(buf);
                if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SERVER_MESSAGES) >= 0) {
                    buf.toString();
                }
            }
        }
        return result.append("</xml>").toString();
    }

    /**
     * Starts the main programs of all the controls of the main MGData.
     *
     * @return the first task returned by a started main program, or null
     */
    public Task startAllTasks(boolean fromClient,
                              boolean isSessionTask,
                              ArgumentList argumentList,
                              app.field.FieldDefinition defKey) {
        DataManager dataManager = DataManager.getInstance();
        Task interactiveTask = null;
        Holder<Task> lastTaskRef = new Holder<Task>(null);
        Holder<Task> interactiveTaskRef = new Holder<Task>(null);

        // Control indexes 1 to maxY of data 0 are started in order; index 0 is left to startTask,
        // which handles it separately. Indexes with no task are skipped.
        int mainDataTaskCount = dataManager.getData(0).getMaxY();
        for (int t = 1; t <= mainDataTaskCount; t++) {
            if (dataManager.getTask(t) != null) {
                // lastTaskRef goes into the holder that is always overwritten, and
                // interactiveTaskRef into the one filled only while empty. The method therefore
                // returns the first non-null result: controls returning null, T2, null give T2.
                startTaskAt(t, fromClient, isSessionTask, argumentList, defKey, lastTaskRef, interactiveTaskRef);
                Task lastTask = lastTaskRef.value;
                interactiveTask = interactiveTaskRef.value;
            }
        }

        return interactiveTask;
    }

    /**
     * Overwrites the private "URL_execution.properties" after each successful fetch;
     * readCachedProperties uses it when a later fetch fails. Write errors are only printed.
     */
    private void saveCachedFile(String content) {
        try {
            FileOutputStream fos = CoreApplication.getInstance().openFileOutput(
                    "URL_execution.properties", Context.MODE_PRIVATE);
            fos.write(content.toString().getBytes(Xml.Encoding.UTF_8.toString()));
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the main program of the control at the given index.
     * The started task is put in the first holder; the second holder receives it only if still empty.
     */
    private static void startTaskAt(int t, boolean fromClient, boolean isSessionTask,
                                    ArgumentList aList,
                                    app.field.FieldDefinition defKey,
                                    Holder<Task> interactiveTaskHolder, Holder<Task> lastTaskHolder) {
        // the program of control 0 is the one of the data being started (a called program's own)
        Task task = t == 0 ? DataManager.getInstance().getActiveData().findTaskByTag(t) : DataManager.getInstance().getTask(t);

        Logger.getInstance()
                .logDev("  ClientManager.startProg: ctlIdx=%d, task=%s",
                        new Object[]{Integer.valueOf(t), task});

        // The task's result goes unconditionally into the first holder.
        Task lastTask = (Task) task.startTask(isSessionTask, fromClient, aList, defKey, fromClient);
        interactiveTaskHolder.value = lastTask;

        // The second holder accepts a result only while empty. A second non-null result fails the
        // assertion, since at most one such task is expected per start.
        if (lastTaskHolder.value == null) {
            lastTaskHolder.value = lastTask;
        } else {
            if (lastTask != null) {
                CommonUtils.assertWithMessage("more than 1 non interactive tasks in startProg", false);
            }
        }
    }

    /**
     * Clears the refreshed flag of every task in each unfilled MGData. executeCommand does this
     * before queuing a command, so that the round trip decides what is refreshed again.
     */
    public final void resetTasksStates() {
        DataManager dataManager = DataManager.getInstance();
        for (int i = 0; i < dataManager.getDataCount(); i++) {
            MGData data = dataManager.getData(i);
            if (data != null && !data.isFilled()) {
                int taskCount = data.getTaskCount();
                for (int k = 0; k < taskCount; k++) {
                    data.getTask(k).setRefreshed(false);
                }
            }
        }
    }

    /**
     * Opens the main programs and the program of control 0.
     * Events are not stopped while the function executes.
     *
     * @return the started task, or null
     */
    public final Task startTask(boolean fromClient,
                                boolean isSessionTask,
                                boolean isInteractiveTask,
                                ArgumentList argumentList,
                                app.field.FieldDefinition defKey) {
        // The stop flag and interaction mode are saved before the start forces the mode to ALL and
        // clears the flag, so they can be restored afterwards.
        boolean wasStopped = eventPump.isStopExecution();
        InteractionMode prevMode = eventPump.getInteractionMode();
        eventPump.setInteractionMode(InteractionMode.ALL);
        Task interactiveTask;
        try {
            Logger.getInstance().logDev("Start \"startProg\"", new Object[0]);

            // Incremented inside the try block, and the finally block decrements it even when
            // starting throws, so the level stays balanced across nested calls.
            nestingLevel++;

            eventPump.setStopExecution(false);

            Task lastTask = startAllTasks(fromClient, isSessionTask, argumentList, defKey);

            DataManager dataManager = DataManager.getInstance();

            // The second holder is seeded with startAllTasks' result, so control 0's task becomes
            // the interactive task only when no main program returned one. Control 0's own result
            // always lands in task0Ref.
            Holder<Task> interactiveTaskRef = new Holder<Task>(lastTask);
            Holder<Task> task0Ref = new Holder<Task>(null);
            startTaskAt(0, fromClient, isSessionTask, argumentList, defKey, task0Ref, interactiveTaskRef);
            interactiveTask = interactiveTaskRef.value;
            Task task0 = task0Ref.value;

            // The GUI timer for data 0 starts on the first call only, using the environment count
            // for index 0.
            if (!initialized) {
                GuiController.getInstance().startTimer(dataManager.getData(0), environment.getEnvCount(0), true);
                initialized = true;
            }
            app.bridge.ClientManager.openPendingForms(fromClient);

            refreshTaskStates();

            refreshFlags(fromClient);

            // Nested starts stop after the refresh steps. Only the outermost call enters the
            // interactive task and, when the task starts interactive or there is no such task,
            // processes pending events without waiting.
            if (getNestingLevel() == 1) {
                boolean postOpen;

                if (interactiveTask != null) {
                    eventPump.enterTask(interactiveTask.shouldStartInteractive(), interactiveTask);
                    postOpen = interactiveTask.shouldStartInteractive();
                } else {
                    postOpen = true;
                }

                if (getCurrentTaskOrDefault() != null && postOpen) {
                    eventPump.pushScope();
                    eventPump.processEvents(dataManager.getActiveData(), 0L);
                    eventPump.popScope();
                }

                Logger.getInstance().logDev("End \"startProg\"", new Object[0]);

                // The previous interaction mode is restored only here. When no interactive task
                // was found, on nested calls, or on an exception, the mode stays ALL.
                if (interactiveTask != null) {
                    eventPump.setInteractionMode(prevMode);
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("While starting the program...");
            try {
                e.printStackTrace();
            } catch (Exception ex) {

            }
            throw e;
        } finally {
            nestingLevel--;

            // A stop flag that was set before the call is restored if starting cleared it; a stop
            // raised during the start is kept.
            if (wasStopped && !eventPump.isStopExecution()) {
                eventPump.setStopExecution(wasStopped);
            }
        }
        return interactiveTask;
    }

    public final Task getTaskAt(int index) {
        return taskTable.getTaskAt(index);
    }

    /** The tasks registered with the client, at their control indexes. */
    public final TaskList getTaskRegistry() {
        return taskTable;
    }

    public final void attachWindow(FormControl window) {
        GuiController.attach((Task) window.getTask(), window);
    }

    /**
     * Without a raw properties resource, prepareArguments may replace the arguments with a single
     * marker. The check compares against the very literal that prepareArguments stores, so it
     * matches that marker, and the method returns while the permission request is pending.
     */
    public void startWithArgs(String[] args) {
        if (CoreApplication.getInstance().MainAct.getExecutionPropertiesResource() == -1) {
            Holder<String[]> argsRef = new Holder<String[]>(args);
            prepareArguments(argsRef);
            args = argsRef.value;
            if (args.length == 1 && args[0] == "REQUEST_PERMISSION") {
                return;
            }
        }
        // With no arguments and no resource, the URL dialog opens with the failure line. If
        // arguments parsed but a mandatory value is missing, a URL location is resolved and
        // fetched, or the dialog opens. In every other case, including when nothing parsed, the
        // flow starts directly, and startProgramFlow then starts the worker only if props is
        // non-empty.
        if (args.length <= 0 && CoreApplication.getInstance().MainAct.getExecutionPropertiesResource() == -1) {
            showUrlDialog(true);
        } else if (parseArguments(args) ? hasMissingConfig() : false) {
            ExecutionLocation execLoc = buildExecutionLocation();
            if (!TextUtils.isNullOrEmpty(execLoc.path)) {
                startWithLocation(execLoc);
            } else {
                showUrlDialog(false);
            }
        } else {
            ClientStarter.getActive().applyDefaultUrl(); // the session may exist from before the settings were read
            startProgramFlow();
        }
    }

    public final String getClientId() {
        return clientId;
    }

    /**
     * Shows the error to the user, may unload the server session, refreshes the GUI, and saves the
     * properties when the message box returns 6. It also resets the active index to 0 and clears
     * pending bridge work unless the client is paused.
     */
    public final void handleException(Exception e) {
        String errorMessage;
        boolean cmdException = e instanceof CommandException;

        if (cmdException) {
            errorMessage = ((CommandException) e).getMessage();
        } else if (e instanceof ConversionException) {
            errorMessage = ((ConversionException) e).getMessage();
        } else if (e.getMessage() != null) {
            errorMessage = e.getMessage();
        } else {
            errorMessage = e.getClass().toString();
        }
        // An exception with a cause is logged with its context. Otherwise it is logged, except for
        // a command exception while the level is BASIC.
        if (e.getCause() != null) {
            Logger.getInstance().logExceptionWithContext(e, e.getMessage());
        } else if (!cmdException || Logger.getInstance().getLevel() != Logger.LogLevel.BASIC) {
            Logger.getInstance().logError(errorMessage);
        }

        int res = 7;
        // The session is unloaded by default whenever a sequence exists. A CommandException with
        // any code other than -11 cancels that, and a ConversionException forces it even without a
        // sequence.
        boolean unloadSession = this.clientSequence != -1;

        if (!getInstance().isPaused())
            app.bridge.ClientManager.clearPending();

        DataManager.getInstance().setActiveIndex(0);

        String caption = getInstance().resolveValue(MessageCatalog.brktabStrError);
        int icon = 16;
        boolean convException = e instanceof ConversionException;
        // Conversion errors use the warning caption and icon 48 instead of the error caption and
        // icon 16.
        if (convException) {
            icon = 48;
            caption = getInstance().resolveValue(MessageCatalog.warningStrWindowTitle);
        }

        // user friendly message when the pipe fails
        if (getInstance().getPipeId() != null && e.getCause() != null
                && e.getCause().getClass().getName().equals("System.IO.EndOfStreamException")) {
            // The pipe number shown is the text after the first underscore of the pipe id:
            // "pipe_7" gives "7".
            String cmdPipeNum = getInstance().getPipeId();
            errorMessage = getInstance().resolveValue(MessageCatalog.strErrPipeConnection)
                    + " " + cmdPipeNum.substring(cmdPipeNum.indexOf('_') + 1);
        }

        // A message starting with "<HTML" in any case goes to showHtmlError instead of the message
        // box, so res stays 7 and the properties are not saved.
        if (TextUtils.startsWithIgnoreCase(e.getMessage(), "<HTML")) {
            showHtmlError(e.getMessage());
        } else {
            res = RuntimeFacade.messageBox(null, caption, errorMessage, icon);
        }

        if (cmdException && ((CommandException) e).getErrorCode() != -11) unloadSession = false;
        if (cmdException && ((CommandException) e).getErrorCode() == -197) unloadSession = false;
        if (convException) unloadSession = true;

        if (unloadSession) {
            try {
                // The unload command is queued on data 0 and sent with tasks and commands. Any
                // failure is only logged, so the GUI refresh below still runs.
                UnloadCommand unloadCommand = CommandFactory.createEmptyCommand();
                DataManager.getInstance().getData(0).getCommandQueue().add(unloadCommand);
                ClientStarter.getActive().send(SyncSession.TaskMode.TASKS_AND_COMMANDS);
            } catch (Exception ex) {
                Logger.getInstance().logException(ex);
            }
        }

        GuiController.getInstance().refreshAll();
        if (res == 6) {
            // In REMOTE mode, a CtxGroup equal to this session's sequence text is removed before
            // saving; for sequence 42 and CtxGroup "42", it is dropped.
            if (ClientStarter.getMode() == ClientStarter.ClientMode.REMOTE &&
                    getInstance().props.getJoinedValues("CtxGroup").equals(Long.toString(this.clientSequence))) {
                getInstance().props.removeValue("CtxGroup");
            }
            if (ClientManager.isStartedFromStudio()) {
                getInstance().props.setValue("DisplayStatisticInformation", "N");
            }
            getInstance().saveExecutionProperties();
        }
    }

    public final void registerTask(TaskDescriptor t) {
        Task task = (Task) t;
        taskTable.setTaskAt(task, task.getWindowIndex()); // the task of its window, which getTaskAt reads by depth
    }

    public final String resolveValue(String key) {
        return getLanguageData().getErrorMessage(key);
    }

    /**
     * Removes the GUI window first, then clears the registry slot for the same index.
     */
    public final void removeTask(int idx) {
        GuiController.removeWindow(idx);
        TaskList taskTable = this.taskTable;
        if (taskTable != null) {
            taskTable.setTaskAt(null, idx);
        }
    }

    /**
     * Applies the URL to the active starter, cancels any fetch still running, and starts a new
     * one. A failure from either step shows the connection error dialog, whose button exits.
     */
    private void startWithLocation(ExecutionLocation currLoc) {
        try {
            ClientStarter.getActive().applyUrl(currLoc.path);
            if (urlTask != null) {
                urlTask.cancel(true);
            }
            (urlTask = new UrlFetchTask()).execute(new ExecutionLocation[]{currLoc});
        } catch (Exception e) {
            showErrorDialog("Application not found or failed to connect to application URL.");
        }
    }

    // Requests the storage permission, or uses the setup properties file when no arguments were given
    private static void prepareArguments(Holder<String[]> argsRef) {
        if (!CoreApplication.getInstance().MainAct.externalStoragePermissionRequested
                && !PermissionUtils.isPermissionGranted(CoreApplication.getInstance().getApplicationContext(),
                "android.permission.READ_EXTERNAL_STORAGE")) {
            PermissionUtils.requestPermissionsFor(((CoreApplication) CoreApplication.getInstance().getApplicationContext()).currentActivity,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 200);
            // The marker replaces the arguments so that startWithArgs returns and waits for the
            // permission result; request code 200 identifies that request.
            argsRef.value = new String[]{"REQUEST_PERMISSION"};
        } else if (argsRef.value.length == 0) {
            String path = getSetupPropertiesPath();
            if (FileUtil.exists(path)) {
                // The setup file is passed as an /ini= argument, so it goes through the same file
                // branch of parseArguments as a user-supplied path.
                argsRef.value = new String[]{"/ini=" + path};
            }
        }
    }

    /**
     * Returns true when at least one XML source was parsed. A configured raw resource is parsed
     * alone and the arguments are ignored.
     */
    public final boolean parseArguments(String[] args) {
        Xml.Encoding encoding = Xml.Encoding.UTF_8;
        if (CoreApplication.getInstance().MainAct.getExecutionPropertiesResource() != -1) {
            String content = FileUtil.readRawResource(CoreApplication.getInstance().MainAct.getExecutionPropertiesResource(),
                    CoreApplication.getInstance().getApplicationContext(), encoding);
            props.parseXml(content, encoding.toString());
            return true;
        }
        boolean parsed = false;
        for (int i = 0; i < args.length; i++) {
            // A "%3c" prefix (tested case-sensitively) or a "<" marks inline XML, which is
            // URL-decoded as UTF-8. A "/ini=" prefix in any case names a file. Anything else is a
            // flag or a key=value pair.
            if (!args[i].startsWith("%3c") && !args[i].startsWith("<")) {
                if (!args[i].toLowerCase().startsWith("/ini=")) {
                    if (args[i].equals("StartedFromStudio")) {
                        startedFromStudio(true);
                        continue;
                    }
                    // Pairs are split with limit -1, so "a=b=c" yields three parts and is ignored.
                    // Pairs set single properties but do not count as parsed; "server=h" alone
                    // returns false.
                    String[] pair = args[i].split(Pattern.quote("="), -1);
                    if (pair.length == 2) {
                        props.setValue(pair[0], pair[1]);
                    }
                    continue;
                }
                String path = args[i].substring(5);
                // A path of the form "file|StartedFromStudio" keeps only the file part and sets
                // the studio flag. Any other text after "|" fails the assertion.
                if (path.contains("|")) {
                    String[] parts = path.split("[|]", -1);
                    CommonUtils.assertTrue(parts.length == 2 && parts[1].startsWith("StartedFromStudio"));
                    path = parts[0];
                    startedFromStudio(true);
                }
                new AlertDialog.Builder(CoreApplication.getInstance()).setMessage("Arguments start with \"/ini=\"");
                try {
                    String content = FileUtil.readTextWithEncoding(path, encoding);
                    props.parseXml(content, encoding.toString());
                } catch (RuntimeException e) {
                    Logger.getInstance().logException(e);
                    continue;
                }
            } else {
                try {
                    String content = UrlCodec.decodeUrl(args[i], encoding);
                    props.parseXml(content, encoding.toString());
                } catch (RuntimeException e) {
                    Logger.getInstance().logException(e);
                    continue;
                }
            }
            parsed = true;
        }
        return parsed;
    }

    /**
     * Clears the refreshed flags, queues the command, and runs one synchronous round trip. The
     * session is chosen by the command's operand when it is an ExecOperCommand with an operand,
     * and by the task otherwise. Main programs then get their internal events through flushTasks.
     */
    public final void executeCommand(TaskQueue queue, CommandMarker command, AttributeSetter result, Task task) {
        resetTasksStates();
        queue.add(command);
        ExecOperCommand execCommand;
        SyncSession session;
        if (command instanceof ExecOperCommand && (execCommand = (ExecOperCommand) command).getOperand() != null) {
            session = ClientStarter.forJob(execCommand.getOperand());
        } else {
            session = ClientStarter.forJob(task);
        }
        session.execute(SyncSession.TaskMode.TASKS_AND_COMMANDS, SyncSession.SyncPhase.NORMAL, result);
        flushTasks();
    }

    /**
     * Answers from the catalog that parseDataSourceDefinitions loaded.
     */
    public DataSourceId getDataSourceId(int controlIdx, int controlType) {
        return dataSourceCatalog.getDataSourceId(controlIdx, controlType);
    }

    public final void setBusy(boolean status) {
        this.busy = status;
    }

    /**
     * Splits the string by the delimiter, starting from its second character.
     * A backslash escapes the following character; unless removeEscape is set,
     * the backslash is kept when the escaped character is not the delimiter.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Iterator tokenize(String str, char delimiter, boolean removeEscape, int limit) {
        StringBuilder builder = new StringBuilder();
        ArrayList list = new ArrayList<>();
        int count = 0;
        // Scanning starts at index 1, so the first character is always skipped: "xa;b\;c" with ';'
        // and removeEscape set gives "a" and "b;c". With removeEscape unset, "xa\qb" gives "a\qb",
        // because q is not the delimiter.
        for (int i = 1; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch != '\\' && ch != delimiter) {
                builder.append(ch);
            } else if (ch == delimiter) {
                list.add(builder.toString());
                builder = new StringBuilder();
                // With the limit of -1 that parseTaskUrl passes, the count never matches, so the
                // whole string is split.
                if (++count == limit) {
                    break;
                }
            } else if (ch == '\\') {
                if (!removeEscape && str.charAt(i + 1) != delimiter) {
                    builder.append(str.charAt(i));
                }
                i++;
                builder.append(str.charAt(i));
            }
        }
        // The text after the last delimiter is always added, so a string with no delimiter yields
        // one token.
        list.add(builder.toString());
        return list.iterator();
    }

    public Object getService(Class serviceClass) {
        return services.lookup(serviceClass);
    }

    public void register(Class serviceClass, Object service) {
        services.register(serviceClass, service);
    }

    public static boolean isPublishingHtml() {
        return false;
    }

    public final void setNotified(boolean isNotified) {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Where a URL came from. Both fields stay null when buildExecutionLocation finds no URL.
     */
    private class ExecutionLocation {
        private String path;
        private LocationType type;
    }

    private enum LocationType {
        EXECUTION_PROPERTIES(1), COMMAND_LINE(2), SETTINGS(3);

        /**
         * Left without an initializer on purpose: enum constants are constructed before the other
         * static fields are initialized, so an initializer would run afterwards and replace the
         * registered map.
         */
        private static SparseArray<LocationType> codes;

        LocationType(int code) {
            getCodes().put(code, this); // register this constant by its code
        }

        /**
         * Created lazily on the first constant's construction, because the field is still null at
         * that point.
         */
        private static SparseArray<LocationType> getCodes() {
            if (codes == null) {
                synchronized (LocationType.class) {
                    if (codes == null) {
                        codes = new SparseArray<>();
                    }
                }
            }
            return codes;
        }
    }

    /**
     * Downloads the properties text off the UI thread and then loads it and starts the client on
     * the UI thread. Any failure falls back to the file cached by an earlier successful fetch.
     */
    private class UrlFetchTask extends AsyncTask<ExecutionLocation, String, String> {
        @Override
        protected String doInBackground(ExecutionLocation... params) {
            InputStream is;
            byte[] newData;
            String content;

            ExecutionLocation currLoc = params[0];
            String url = currLoc.path;
            urlFailed = false; // a URL typed after a failed one starts afresh

            try {
                // Being offline is turned into an exception, so it takes the same fallback path as
                // a failed connection.
                if (!NetworkState.isOnline()) {
                    throw new Exception();
                }

                // Spaces are encoded before URL parsing. The connect timeout comes from
                // URLRetrievalTimeout, 2000 ms by default.
                url = UrlCodec.encodeSpaces(url);
                URL uri = new URL(url);
                URLConnection uc;

                uc = uri.openConnection();
                uc.setConnectTimeout(getUrlRetrievalTimeout());

                is = uc.getInputStream();

                // Reads go through the application's shared byte array, and each chunk is decoded
                // separately with the platform default charset.
                newData = CoreApplication.getInstance().g_tempByteArray;

                int n = 0;
                StringBuilder sb = new StringBuilder("");
                while ((n = is.read(newData)) > 0) {
                    sb.append(new String(newData, 0, n));
                }
                is.close();

                if (currLoc.type == LocationType.COMMAND_LINE) {
                    // persist the application url to pass it on next start-up
                    saveUrlSetting(url);
                }
                content = sb.toString();
                // Every successful download overwrites the cache that the fallback reads.
                saveCachedFile(content);
                return content;
            } catch (Exception e) {
                // The flag records that the returned text, possibly null when no cache exists,
                // came from the cached copy.
                urlFailed = true;
                return readCachedProperties();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled fetch shows the connection error dialog, whose button exits the program.
            showErrorDialog("Application not found or failed to connect to application URL.");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Loaded properties start the client on the UI thread. Otherwise, a URL missing from
            // every source reopens the URL dialog, no text at all reports that the server cannot
            // be reached, and unusable text reports the connection failure.
            if (loadUrl(result)) {
                ClientStarter.getActive().applyDefaultUrl();
                try {
                    startProgramFlow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (settingsFailed) {
                showUrlDialog(true);
            } else if (TextUtils.isNullOrEmpty(result)) {
                showErrorDialog("Cannot access the server.");
            } else {
                showErrorDialog("Application not found or failed to connect to application URL.");
            }
        }
    }
}
