/*
 * Starts and serves a client session from locally stored settings and cached files through one
 * lazily created instance. connectAndSync runs runSync only when the settings file exists, and
 * runSync refuses incompatible or invalid sources before starting the initial program. execute
 * drains each unfilled data level's queued command markers, fetchBytes and saveFile resolve cached
 * resources, and checked exceptions in overrides leave unchecked through rethrowUnchecked.
 */
package app.session;

import android.util.Xml;

import app.cache.store.CacheCipher;
import app.cache.store.CacheManager;
import app.cache.store.CacheStore;
import app.cache.store.EncryptedCache;
import app.client.ClientManager;
import app.client.SyncSession;
import app.client.TaskQueue;
import app.command.CommandMarker;
import app.command3.FileUtil;
import app.command3.FlowMonitorQueue;
import app.common.CommonUtils;
import app.common.MessageCatalog;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;
import app.http.UrlCodec;
import app.links.ArgumentList;
import app.links.AttributeSetter;
import app.server.session.ExecutionSettings;
import app.source.SourceCommitException;
import app.source.SourceManager;
import app.source.SyncStatus;
import app.task.command.CommandFactory;
import app.task.command.TaskCommand;
import app.task.command.XmlTaskCommand;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.io.UnsupportedEncodingException;

public class SyncManager extends SyncSession {
    private static SyncManager instance;
    public CommandFactory dispatcher = new CommandFactory();

    private SyncManager() {
    }

    /**
     * The incompatible-tables check runs first, so when both problems hold the caller sees that
     * message; either failure throws before anything is started.
     */
    private void runSync() throws SourceCommitException, UnsupportedEncodingException {
        SyncStatus sds = SourceManager.getInstance().getSyncStatus();
        if (sds.isTablesIncompatible()) {
            String errorMsg = ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorIncompatibleDatasources);
            throw new SourceCommitException(errorMsg, null);
        }
        if (sds.isInvalidSources()) {
            String errorMsg = ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorOfflineNextExecutionInvalidSources);
            throw new SourceCommitException(errorMsg, null);
        }
        String initialRequest = ExecutionSettings.getInstance().getInitialResponse();
        FlowMonitorQueue.getInstance().setEnabled(false);
        ClientManager.getInstance().startWithSlots(initialRequest, 0, new TaskSlots(), null);
    }

    public static SyncManager getInstance() {
        // Double-checked creation: the second null test inside the lock keeps two threads that
        // both saw null from building two instances.
        if (instance == null) {
            synchronized (SyncManager.class) {
                if (instance == null) {
                    instance = new SyncManager();
                }
            }
        }
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public void execute(TaskMode mode, SyncPhase phase, AttributeSetter content) {
        DataManager dm = DataManager.getInstance();
        for (int i = 0; i < dm.getDataCount(); i++) {
            MGData mgData = dm.getData(i);
            if (mgData != null && !mgData.isFilled()) {
                TaskQueue cq = mgData.getContent();
                while (cq.size() > 0) {
                    CommandMarker cm = cq.takeAt(0);
                    TaskCommand co = dispatcher.createCommand(cm);
                    co.run();
                }
                CommonUtils.assertWithMessage("Not all commands were executed", mgData.getCommands().size() == 0);
            }
        }
    }

    @Override
    public ArgumentList getTaskInfo() {
        String c = ClientManager.getInstance().getArguments();
        ArgumentList t = null;
        if (c != null) {
            t = new ArgumentList();
            t.parseSpec(c);
        }
        return t;
    }

    @Override
    public boolean connect() throws UnsupportedEncodingException {
        String arg0 = ExecutionSettings.getInstance().getStartupPublicName();
        boolean anotherResponseExists = (!ClientManager.getInstance().getProgramName().equals(arg0));
        if (anotherResponseExists) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * True exactly when the file at the settings file path exists; connectAndSync treats that as
     * offline mode being available.
     */
    public boolean hasConnectivity() {
        String file = ExecutionSettings.getInstance().getFilePath();
        boolean exists = FileUtil.exists(file);
        return exists;
    }

    public void submitRequest() throws Exception {
        // Needs an active connection that the session's source cache holds: the assertion covers
        // null, and the thrown exception, with a localized message, covers a connection the cache
        // lacks.
        CommonUtils.assertTrue(activeConnection != null);
        if (!ClientManager.getInstance().getStateHolder().getSession().getSourceCache().contains(activeConnection))
            throw new Exception(ClientManager.getInstance().resolveValue(MessageCatalog.cstioStrErr2));
        Task sb = DataManager.getInstance().getTask(0);
        int depth = DataManager.getInstance().getOrCreateMain().getDepth();
        String url = XmlTaskCommand.buildTaskUrl(ClientManager.getInstance().getStateHolder().getSession().getSourceCache(), activeConnection);
        MGData data = DataManager.getInstance().getData(depth);
        // Captured before the start, this count is the index the newly started task takes: a level
        // holding 2 tasks gets its new task at index 2.
        int loaded = data.getTaskCount();
        ClientManager.getInstance().startWithSlots(url, depth, new TaskSlots(sb, sb, null), null);
        // the program loaded starts; its form opens with the program's own (ClientManager.startTask)
        data.getTask(loaded).startTask(false, false, null, null, true);
    }

    public boolean connectAndSync() throws UnsupportedEncodingException {
        // Source management is disabled and the settings get deleteIfInvalid before the file
        // check, so that check sees the settings as they stand afterward.
        SourceManager.getInstance().disable();
        ExecutionSettings.getInstance().deleteIfInvalid();
        boolean isOffline = hasConnectivity();
        if (isOffline) {
            ClientManager.getInstance().setScrambleMessages(ExecutionSettings.getInstance().isSecureMessages());
            try {
                runSync();
            } catch (Exception e1) {
                // rethrowUnchecked throws e1 itself unchanged, so a SourceCommitException or
                // encoding error reaches the caller undeclared; the throw keyword here only ends
                // the statement.
                throw rethrowUnchecked(e1);
            }
        }
        return isOffline;
    }

    @Override
    public byte[] fetchBytes(String p, boolean encrypt) {
        try {
            CommonUtils.assertTrue(p.indexOf("CACHE=") != -1);
            String[] pa = UrlCodec.decodeUrl(p, Xml.Encoding.UTF_8).split("\\|");
            String p1 = CacheManager.normalizeCacheName(pa[0]);
            String p2 = null;
            if (pa.length > 1) {
                if (pa[1] != null) {
                    p2 = pa[1];
                    // An ENCRYPTED=N marker turns decryption off and is cut away with the one
                    // character before it: for "abc,ENCRYPTED=N" the index is 4 and the kept value
                    // is "abc".
                    int i = p2.indexOf("ENCRYPTED=N");
                    if (i != -1) {
                        p2 = p2.substring(0, i - 1);
                        encrypt = false;
                    }
                }
            }
            CacheStore cs = EncryptedCache.getInstance();
            byte[] bytes;
            if (p2 == null)
                bytes = cs.read(p1);
            else
                bytes = cs.readVerified(p1, p2);
            if (bytes == null)
                throw new SyncException("Some of the required files are missing. Please restart the application when connected to the network.");
            if (encrypt) {
                CacheCipher ec = EncryptedCache.getInstance();
                Holder<String> k = new Holder<String>(null);
                Holder<String> kid = new Holder<String>(null);
                EncryptedCache.getInstance().parseKeys(p, k, kid);
                String k0 = k.value;
                String id0 = kid.value;
                bytes = ec.decrypt(bytes, k0);
            }
            return bytes;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public String saveFile(String n, Task u, boolean mainTask) {
        String sf = "";
        if (!TextUtils.isNullOrEmpty(n)) {
            sf = (CommonUtils.isUrl(n, ClientManager.getInstance().getServerHost())) ? CacheManager.getEncodedCachePath(n) : CacheManager.getCachedPath(n);
            sf = FileUtil.exists(sf) ? sf : "";
        }
        return sf;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void disconnect() {

    }

    // rethrows checked exceptions from an override that cannot declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Callers let T infer as RuntimeException, so the unchecked cast lets any checked
        // exception pass through unchanged; the method never returns normally.
        throw (T) thrown;
    }
}
