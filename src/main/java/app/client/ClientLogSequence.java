/*
 * Appends text to a per-context log file CS<contextId>.log in the cache directory and lets callers
 * read it back, delete it or check whether it has content. Each write opens the file in append
 * mode, writes, closes it and reopens it, so a stream is normally held open between calls; readLog
 * and delete close that stream before they touch the file. If opening fails, the instance is
 * marked failed, and from then on write, readLog and delete only log an error. A static list of
 * existing log files is filled from the cache folder whenever it is found empty, and is reused
 * after that.
 */
package app.client;

import android.util.Xml;

import app.cache.store.CacheManager;
import app.command3.FileUtil;
import app.common.CommonUtils;
import app.common.Logger;

import com.prirara.java.elemnts.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ClientLogSequence {
    private Long contextId;
    private OutputStream stream;
    private String path;
    /**
     * Set when opening the file fails; write, readLog and delete check it first and stop.
     */
    private boolean failed;

    /**
     * Shared by all instances; filled by loadLogFiles and read by iterateLogFiles.
     */
    private static final ArrayList<String> logFiles = new ArrayList<String>();
    
    public ClientLogSequence(Long contextId) {
        super();
        this.contextId = contextId;
        path = buildPath();
        // The stream is opened in the constructor, so a bad cache path shows up through
        // isDisabled() before any write.
        open();
    }

    /**
     * Takes the text between the last separator+"CS" and the last ".log" (the +3 assumes a
     * one-character separator): for a path ending in /CS42.log the result is "Client log file
     * (Context : 42 ) ".
     */
    public static String getContextName(String fileName) {
        String context = fileName.substring(fileName.lastIndexOf(PathUtils.separator() + "CS") + 3, fileName.lastIndexOf(PathUtils.separator() + "CS") + 3
                + fileName.lastIndexOf(".log") - (fileName.lastIndexOf(PathUtils.separator() + "CS") + 3)) + " ) ";
        String contextName = "Client log file (Context : " + context;
        
        return contextName;
    }

    private String buildPath() {
        return CacheManager.getUniRiaCacheDir() + PathUtils.separator() + "CS" + contextId + ".log";
    }

    // load the paths of the cache folder's log files (named as buildPath names them) into the cached logFiles list
    private static void loadLogFiles() {

        // Only an empty list is reloaded, so files created or deleted after the first non-empty
        // load are not seen.
        if (logFiles != null && logFiles.size() == 0) {
            String riaCacheDir = CacheManager.getUniRiaCacheDir();
            File riaFileCacheDir = new File(riaCacheDir);

            ArrayList<String> files = new ArrayList<String>();

            String[] listOfFiles = riaFileCacheDir.list();
            // list() gives null when the directory is missing or unreadable; the cached list then
            // stays empty and the next call tries again.
            if (listOfFiles != null) {
                for (String logFileName : listOfFiles) {
                    if (logFileName.startsWith("CS") && logFileName.endsWith(".log"))
                        files.add(riaCacheDir + PathUtils.separator() + logFileName);
                }
                logFiles.addAll(files);
            }
        }
    }

    /**
     * @return iterator over the cached log file paths
     */
    public static Iterator iterateLogFiles() {
        // Does not load the list itself; call hasLogFiles first, or the iterator may be empty.
        return logFiles.iterator();
    }

    public static boolean hasLogFiles() {
        loadLogFiles();
        if (logFiles != null && logFiles.size() > 0) {
            return true;
        }
        return false;
    }

    private boolean open() {
        
        if (stream == null) {
            try {
                
                FileUtil.createParentDirs(path);
                // Append mode keeps earlier entries of the same context.
                stream = new FileOutputStream(path, true);
                failed = false;
                
            } catch (IOException e) {
                
                Logger.getInstance().logDev("ClientLogSequences : " + e.getMessage(), new Object[0]);
                failed = true;
                stream = null;
                // On failure the instance also drops its context and path; failed stays true
                // because only a successful open clears it.
                contextId = -1L;
                path = null;
            }
        }

        return !failed;
    }

    public final void write(String str) {
                
        try {

            if (failed) {
                throw new IOException("ClientLogSequence : Loging client sequence is deactivated");
            }
            
            if (open()) {
                stream.write(str.getBytes());
                // Closing after each write pushes the text to the file, and reopening leaves a
                // live stream that readLog and delete close directly.
                stream.close();
                stream = null;
                open();
            } 
            
        } catch (IOException ex) {    
            Logger.getInstance().logDev(ex.getMessage(), new Object[0]);
            CommonUtils.printException(ex, System.err);
        }
    }

    public final String readLog() {
        String content = null;
        try {

            if (failed) {
                throw new IOException("ClientLogSequence : Loging client sequence is deactivated");
            }
            
            // Closing first puts everything written on disk before the read; content stays null if
            // any step throws.
            stream.close();
            stream = null;
            
            content = FileUtil.readTextWithEncoding(path, Xml.Encoding.UTF_8);
            
            open();
            
        } catch (IOException ex) {
            Logger.getInstance().logDev(ex.getMessage(), new Object[0]);
            CommonUtils.printException(ex, System.err);
        }
        return content;
    }

    public final void delete() {
        try {

            if (failed) {
                throw new IOException("ClientLogSequence : Loging client sequence is deactivated");
            }
            
            // Afterwards the stream stays null and the file is gone; a later write goes through
            // open, which recreates both.
            stream.close();
            stream = null;
            FileUtil.deleteFile(path);
            
        } catch (IOException ex) {
            Logger.getInstance().logException(ex);
        }
    }

    public final boolean isDisabled() {
        return failed;
    }
    
    public final boolean isEmpty() {
        // True when logging is deactivated, the file is missing, or the file has zero bytes.
        return failed || !FileUtil.exists(path) || FileUtil.getFileSize(path) == 0;
    }

}
