/*
 * Starts the client either against the server or locally, and chooses which session object later
 * requests go to. startClient uses SyncManager connectivity, the connect-on-startup setting and
 * the stored execution settings to decide whether to skip the server; otherwise it tries a server
 * handshake and falls back to a local start if that fails. During startup, log output is buffered,
 * the source store is enabled and a startup error handler is registered; each of these is undone
 * or replaced before startClient returns. The static mode set through setMode decides whether
 * getActive returns SyncManager or ServerSession.
 */
package app.client;

import app.cache.CacheManager;
import app.cache.store.EncryptedCache;
import app.connection.ConnectionMode;
import app.connection.RetryErrorHandler;
import app.connection.SilentErrorHandler;
import app.common.Logger;
import app.common.ResultCode;
import app.gui.subform.SubformHandler;
import app.gui.subform.Task;
import app.gui.subform.TaskHandler;
import app.links.Operation;
import app.server.session.CommandException;
import app.server.session.ExecutionSettings;
import app.server.session.ServerSession;
import app.session.SyncManager;
import app.source.SourceCommitException;
import app.source.SourceManager;
import app.task.schedule.TaskId;

import java.io.UnsupportedEncodingException;

public class ClientStarter {

    /**
     * Starts as UNINITIALIZED; any value other than LOCAL makes getActive return the server
     * session.
     */
    private static ClientMode mode = ClientMode.UNINITIALIZED;

    public static void setMode(ClientMode mode) {
        ClientStarter.mode = mode;
    }

    public static ClientMode getMode() {
        return mode;
    }

    /**
     * Starts the client, either by connecting to the server or locally.
     * 
     * @return true if the client was started
     * @throws Exception if the client could not be started
     */
    public static boolean startClient() throws Exception {

        boolean started = false;

        boolean skipConnectToServer = false;
        boolean unsyncMeta = false;

        EncryptedCache.create();
        // Skipping the server is only considered when connectivity is reported and connecting on
        // startup is not required.
        if (SyncManager.getInstance().hasConnectivity() && !ClientManager.getInstance().shouldConnectOnStartup()) {
            ExecutionSettings.getInstance().deleteIfInvalid();
            // Connectivity is read again after deleteIfInvalid. With unsynchronized metadata the
            // server is still tried, and the flag only sets the status if that attempt fails.
            if (SyncManager.getInstance().hasConnectivity()) {
                if (ExecutionSettings.getInstance().isUnsynchronizedMetadata()) {
                    unsyncMeta = true;
                } else {
                    skipConnectToServer = true;
                }
            }
        }

        // This handler applies only during startup; a RetryErrorHandler replaces it at the end.
        CacheManager.getInstance().register(SyncManager.getInstance().hasConnectivity() ? new SilentErrorHandler() : new RetryErrorHandler());

        // Log output is buffered during startup; the buffer is restored after the offline start or
        // in the finally block.
        app.command3.Task buffer = Logger.getInstance().createBuffer();


		// When the package was updated and a cache list exists, the bundled cache assets are
		// copied and the list is preloaded before either start path runs.
		if (app.cache.store.CacheManager.isPackageUpdated() && app.cache.store.CacheManager.hasCacheList()) {
			app.cache.store.CacheManager.copyAssets("cache");
			app.cache.store.CacheManager.preloadCacheList();
		}
        
        if (skipConnectToServer) { // load local environment
            started = startOffline();
            buffer.execute();
        } else {
            try {
                // The source store records sources while starting and stops in finally, even on
                // failure.
                SourceManager.getInstance().getSourceStore().setEnabled(true);
                
                // A known bad URL switches to local mode and throws into the catch below, so it
                // gets the same offline fallback as a failed handshake.
                if (ClientManager.getInstance().hasUrlFailed()) {
                    ((ConnectionMode) ClientManager.getInstance().getService(ConnectionMode.class)).setLocal();
                    ServerSession.getInstance().setStatus(ResultCode.INACCESSIBLE_WEB_SERVER);
                    throw new CommandException("Cannot access the server.");
                }
                
                started = ServerSession.getInstance().handshake();
                ((ConnectionMode) ClientManager.getInstance().getService(ConnectionMode.class)).setRemote();
            } catch (Exception ex) {
                // A SourceCommitException is passed on without an offline attempt; the finally
                // block still runs.
                if (ex instanceof SourceCommitException) {
                    throw ex;
                }
                if (unsyncMeta) {
                    ServerSession.getInstance().setStatus(ResultCode.UNSYNCHRONIZED_META_DATA);
                }
                Logger.getInstance().logServer("Failed connecting to the server: " + ex.getMessage());
                
                if (SyncManager.getInstance().hasConnectivity()) {
                    
                    // The buffered log is written out only when the log level is above NONE, and
                    // the normal writer is restored before the offline attempt logs anything.
                    if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.NONE) > 0) {
                        Logger.getInstance().flushBuffer();
                    } else {
                        Logger.getInstance().discardBuffer();
                    }
                    
                    Logger.getInstance().restoreWriter();
                    
                    Logger.getInstance().logServer("Attempting to start locally (Offline mode)");
                    started = SyncManager.getInstance().connectAndSync();
                }
                // If no local start was made or it failed, the original exception is rethrown
                // instead of returning false.
                if (!started) {
                    Logger.getInstance().logServer("Cannot start locally. Terminating client.");
                    throw ex;
                }
            } finally {
                // Flushes whatever buffer is still present, for example after a successful
                // handshake.
                if (Logger.getInstance().hasBuffer()) {
                    Logger.getInstance().flushBuffer();
                }
                SourceManager.getInstance().getSourceStore().setEnabled(false);
                buffer.execute();
            }
        }

        // getActive applies the mode check here; in LOCAL mode it also registers a SubformHandler.
        if (getActive().isConnected()) {
            SyncManager.getInstance().submitRequest();
        }

        // From here on, errors go through a retry handler, whichever handler startup used.
        CacheManager.getInstance().register(new RetryErrorHandler());

        return started;

    }

    /**
     * Unlike startClient, the store is not disabled if connectAndSync throws.
     */
    private static boolean startOffline() throws UnsupportedEncodingException {

        boolean started = false;
        SourceManager.getInstance().getSourceStore().setEnabled(true);
        ((ConnectionMode) ClientManager.getInstance().getService(ConnectionMode.class)).setLocal();

        Logger.getInstance().logServer("Attempting to start locally (Offline mode)");
        started = SyncManager.getInstance().connectAndSync();
        if (started) {
            // The status records that the server was skipped on purpose, not that it failed.
            ServerSession.getInstance().setStatus(ResultCode.SKIPPED_CONNECTION_TO_SERVER);
        } else {
        	Logger.getInstance().logServer("Cannot start locally. Terminating client.");
        }
        
        if (Logger.getInstance().hasBuffer()) {
            Logger.getInstance().flushBuffer();
        }
        
        SourceManager.getInstance().getSourceStore().setEnabled(false);
        return started;
    }
    
    public static SyncSession getActive() {
        // Each call in LOCAL mode registers a new SubformHandler as the TaskHandler before
        // returning the SyncManager.
        if (mode == ClientMode.LOCAL) {
            ClientManager.getInstance().register(TaskHandler.class, new SubformHandler());
            return SyncManager.getInstance();
        }
        return ServerSession.getInstance();
    }

    public static byte[] fetchData(String iOperationDescription, boolean iPostOnWeb) {
        return getActive().fetchBytes(iOperationDescription, iPostOnWeb);
    }

    public static SyncSession forConnection(TaskId connectionId) {
        // A connection id held in the session's source cache is served locally by SyncManager; any
        // other id goes to the server.
        return ClientManager.getInstance().getStateHolder().getSession().getSourceCache().contains(connectionId) ? SyncManager.getInstance() : ServerSession.getInstance();
    }

    public static SyncSession forRequest(Operation operation) {
        // Program calls are routed by their response connection id; anything else is routed by its
        // owning task.
        return operation.isCallProgram() ? forConnection(operation.getResponse()) : forJob(operation.getTask());
    }

    public static SyncSession forJob(Task task) {
        // Tasks run on the server use ServerSession; other tasks use the session their own data
        // source gives.
        return task.isOnServer() ? ServerSession.getInstance() : task.getDataSource();
    }

    public enum ClientMode {
        /**
         * The value until setMode is first called.
         */
        UNINITIALIZED,
        REMOTE,
        LOCAL
    }
}
