/*
 * Process-wide logger, reached through getInstance, that filters output by a single LogLevel and
 * sends it to a replaceable LogSink, which starts as an Android log sink. Most debug-style methods
 * format their text, check the level, and go through writeLine to add time and thread prefixes.
 * Warnings and errors go straight to the sink through writeLog, and the RIA methods write
 * comma-separated request records only at BASIC level. createBuffer puts a buffering sink in front
 * of the current one, and its dispose callback puts the old sink back. With exitOnError set, the
 * warn and error methods also call shutdown.
 */
package app.common;

import android.util.Log;

import app.bridge.ClientManager;
import app.command3.Task;
import app.logging.AndroidLogSink;
import app.logging.BufferedLogSink;
import app.logging.LogSink;
import com.prirara.java.elemnts.TextUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;

import org.apache.http.Header;

public class Logger
{
    private final String tag = "Logger";
    private static Logger instance = null;


    private LogLevel level = LogLevel.NONE;
    private LogSink writer = new AndroidLogSink();
    public boolean exitOnError;


    /**
     * Creates the instance lazily with double-checked locking, so concurrent first calls still
     * build only one Logger.
     */
    public static Logger getInstance() {



        if (instance == null)
        {
            // To make thread safe
            synchronized (Logger.class)
            {
                // check again as multiple threads can reach above step
                if (instance == null)
                    instance = new Logger();
            }
        }
        return instance;
    }

    public void setLevel(LogLevel level){
        this.level = level;
    }

    public boolean isLevel(LogLevel level){
        return this.level == level;
    }

    /**
     * Order matters: logSupport, logGui and logDev use compareTo. SUPPORT enables support output,
     * GUI adds gui output, and DEVELOPMENT adds dev output. BASIC sorts last, but all three
     * methods also exclude it explicitly, so they stay silent at BASIC.
     */
    public enum LogLevel {
        NONE,
        SERVER,
        SERVER_MESSAGES,
        SUPPORT,
        GUI,
        DEVELOPMENT,
        BASIC
    }

    public LogLevel getLevel() {
        return this.level;
    }

    private BufferedLogSink buffer = null;

    public boolean hasBuffer() {
        return this.buffer != null;
    }

    /**
     * True for SERVER_MESSAGES, SUPPORT and DEVELOPMENT; GUI is not included, even though it ranks
     * between them.
     */
    public boolean isServerMessagesEnabled() {
        return (getInstance().isLevel(LogLevel.SERVER_MESSAGES) || getInstance().isLevel(LogLevel.SUPPORT)
                || getInstance().isLevel(LogLevel.DEVELOPMENT)) && level != LogLevel.BASIC;
    }

    public boolean isServerEnabled() {
        return (isServerMessagesEnabled() || getInstance().isLevel(LogLevel.SERVER)) && level != LogLevel.BASIC;
    }

    public void logServerMessages(String format, Object... args)
    {
        if (isServerMessagesEnabled()) {
            // Formats only when arguments are given, so a message that contains a percent sign is
            // written as it is instead of being parsed as a format.
            if (args.length > 0) {
                format = String.format(format, args);
            }
            writeLine(false, String.format("Server, Thread=%s: ", Thread.currentThread().getId()) + format);
        }
    }

    public void logServer(String format, Object... args)
    {
        if (isServerEnabled()) {
            if (args.length > 0) {
                format = String.format(format, args);
            }
            writeLine(false, String.format("Server, Thread=%s: ", Thread.currentThread().getId()) + format);
        }
    }

    /**
     * Runs from the buffer's dispose callback and puts back the sink that the buffer wrapped. With
     * nested createBuffer calls, the wrapped sink is the outer buffer, which becomes the current
     * buffer again.
     */
    public void restoreWriter() {
        if (this.buffer == null) {
            return;
        }
        LogSink wrappedSink = this.buffer.getSink();
        this.writer = wrappedSink;
        if (wrappedSink instanceof BufferedLogSink) {
            this.buffer = (BufferedLogSink) wrappedSink;
        }
    }


    public void init(String dir, LogLevel level, String logServerUrl, boolean isThrowExceptionOnError)
    {
        try
        {
            // set fields
            this.level = level;
            this.exitOnError = isThrowExceptionOnError;

            TextUtils.isNullOrEmpty(logServerUrl);
        }
        catch (Exception e)
        {
            logDev("ClientManager.init(): " + e.getMessage());

        }

    }

    /**
     * Writes nothing at level NONE unless newLine is true; at every other level, BASIC included,
     * it writes at debug priority. The text is prefixed with the time and, except on the GUI and
     * work threads, the thread id.
     */
    public void writeLine(boolean newLine, String format, Object ... args)
    {
        if (level != LogLevel.NONE || newLine) {

            if (args.length > 0) {

                format = String.format(format, args);
            }

            format = String.format("%s %s %s", DateUtils.formatDate(new Date(), "HH:mm:ss.f"),  (CommonUtils.isGuiThread() || CommonUtils.isWorkThread() ? "" : String.format("Thread %d, ", Thread.currentThread().getId())), format);
            this.writer.write(Log.DEBUG, format);
        }

    }


    /**
     * Writes at warn priority at any level, even NONE; only BASIC suppresses it. The exitOnError
     * check runs in either case.
     */
    public void warn(String msg)
    {
        if (getLevel() != LogLevel.BASIC) {
            writeLog( "WARNING: " + msg, true, Log.WARN );
        }

        if (this.exitOnError)
            shutdown();
    }

    void shutdown() {
        ClientManager.refreshDisplay();

    }

    /**
     * Calls the buffer's finish method, and does nothing when no buffer was created.
     */
    public void flushBuffer() {
        CommonUtils.assertTrue(this.buffer != null);
        if (this.buffer != null) {
            this.buffer.finish();
        }
    }

    public void discardBuffer() {
        CommonUtils.assertTrue(this.buffer != null);
        if (this.buffer != null) {
            this.buffer.flush();
        }
    }


    /**
     * Skips the level check and the time prefix, and writes straight to the current sink at the
     * given priority.
     */
    public void writeLog(String format, boolean b, int logType)
    {

        this.writer.write(logType, format);
    }

    public void logSupport(boolean newLine, String format, Object... args)
    {
        if (level.compareTo(LogLevel.SUPPORT) >= 0 && level != LogLevel.BASIC) {
            if (args.length > 0) {
                format = String.format(format, args);
            }
            if (newLine) {
                writeLine(false, "SUPPORT: " + format);
            } else {
                writeLine(false, "SUPPORT: " + format + DeviceInfo.lineSeparator + "-----------------------------------------------------------------------------------------------------------");
            }
        }




    }

    public void logGui(String format, Object ... args)
    {
        if (level.compareTo(LogLevel.GUI) >= 0 && level != LogLevel.BASIC) {
            if (args.length > 0) {
                format = String.format(format, args);
            }
            writeLine(false, format);
        }


    }

    /**
     * Appends the output of DeviceInfo.describeStack() and writes at error priority whatever the
     * level.
     */
    public void logErrorDetailed(String msg) {
        writeLog( "ERROR: " + msg  + DeviceInfo.describeStack(), true, Log.ERROR );
        if (this.exitOnError)
            shutdown();
    }

    public void logDev(String format, Object... args)
    {
        if (level.compareTo(LogLevel.DEVELOPMENT) >= 0 && level != LogLevel.BASIC) {
            if (args.length > 0) {
                format = String.format(format, args);
            }
            writeLine(false, "DEV: " + format);
        }


    }

    /**
     * Goes through warn, so it uses warn priority and is skipped at BASIC, unlike logException,
     * which uses the error path.
     */
    public void logExceptionDetail(Exception e)
    {
        warn(e.getClass() + " : " + DeviceInfo.lineSeparator + Arrays.toString(e.getStackTrace()) + DeviceInfo.lineSeparator + e.getMessage());
    }

    public enum MessageType { MESSAGE_LEAVING, MESSAGE_ENTERING }

    /**
     * Puts a BufferedLogSink in front of the current writer, so later output goes into it, and
     * returns it as a Task; disposing it runs restoreWriter.
     */
    public Task createBuffer() {
        BufferedLogSink.DisposeCallback disposeCallback = new BufferedLogSink.DisposeCallback() {

            @Override
            public void onDispose() {
                Logger.this.restoreWriter();
            }
        };
        this.buffer = new BufferedLogSink(this.writer, disposeCallback);
        this.writer = this.buffer;
        return this.buffer;
    }


    /**
     * Writes, at BASIC level only, one record: pid_thread, MSGL for leaving or MSGE otherwise,
     * msgId, execId, host, a dash, url, sent bytes, status, headers joined by |, and received
     * bytes. Sent bytes of 0 and status 303 print as dashes. Locale.US keeps the digits ASCII on
     * any device locale.
     */
    public void logRiaApache(MessageType messageType, String msgId, long ExecId, String host, String url, long sentBytes, int Status, Header[] headers, long receivedBytes) {
        if (level == LogLevel.BASIC) {
            String hdr = "";
            for (int i = 0; i < headers.length; i++) {
                if (i == 0) {
                    hdr += headers[i].toString();
                } else {
                    hdr += ("|" + headers[i].toString());
                }

            }
            hdr = hdr.trim();
            String log = String.format(Locale.US, "RIA, %d_%d,%s,%s,%d,%s,-,%s,%s,%s,%s,%d", android.os.Process.myPid(), Thread.currentThread().getId(),
                    messageType == MessageType.MESSAGE_LEAVING ? "MSGL" : "MSGE", msgId, ExecId, host, url, sentBytes != 0L ? String.valueOf(sentBytes) : "-", Status != 303 ? String.valueOf(Status) : "-", hdr, receivedBytes);
            writer.write(Log.DEBUG, log);
        }
    }


    /**
     * Same record as logRiaApache, with each header written as name:value. For pid 1234, thread 5,
     * leaving, msgId m1, execId 7, host h, url /u, 0 bytes sent, status 200, header A with value b
     * and 10 bytes received, it gives RIA, 1234_5,MSGL,m1,7,h,-,/u,-,200,A:b,10.
     */
    public void logRiaOkHttp(MessageType messageType, String msgId, long execId, String host, String url, long sentBytes, int status, Headers headers, long receivedBytes) {
        if (level == LogLevel.BASIC) {
            String hdr = "";
            for (int i = 0; i < headers.size(); i++) {
                if (i == 0) {
                    hdr += (headers.name(i) + ":" + headers.value(i));
                } else {
                    hdr += ("|" + headers.name(i) + ":" + headers.value(i));
                }

            }
            hdr = hdr.trim();
            String log = String.format(Locale.US, "RIA, %d_%d,%s,%s,%d,%s,-,%s,%s,%s,%s,%d", android.os.Process.myPid(), Thread.currentThread().getId(),
                    messageType == MessageType.MESSAGE_LEAVING ? "MSGL" : "MSGE", msgId, execId, host, url, sentBytes != 0L ? String.valueOf(sentBytes) : "-", status != 303 ? String.valueOf(status) : "-", hdr, receivedBytes);
            writer.write(Log.DEBUG, log);
        }
    }




    /**
     * Writes a RES record with dash placeholders and the exception's cause and message at the end;
     * unlike the other RIA methods, it has no level check of its own.
     */
    public void logRiaResult(String msgId, long ExecId, String host, String url, Exception e) {
        CommonUtils.assertTrue(getLevel() == LogLevel.BASIC);

        String log = String.format("RIA,%d_%d,%s,%s,%d,-,%s,%s,-,-,-,%s %s",
                android.os.Process.myPid(),
                Thread.currentThread().getId(),
                "RES",
                msgId, ExecId,
                host,
                url,
                e.getCause(),
                e.getMessage());
        this.writer.write(Log.DEBUG, log);
    }

    public void logError(String msg) {
        writeLog("ERROR: " + msg, true, Log.ERROR);
        if (this.exitOnError) {
            shutdown();
        }
    }

    public void logException(Exception e) {
        logErrorDetailed(String.format("%s : %s%s%s%s", e.getClass(), DeviceInfo.lineSeparator, Arrays.toString(e.getStackTrace()), DeviceInfo.lineSeparator, e.getMessage()));
    }

    public void logExceptionWithContext(Exception e, String context) {
        logErrorDetailed(String.format("%s, %s : %s%s%s%s", e.getClass(), context, DeviceInfo.lineSeparator, Arrays.toString(e.getStackTrace()), DeviceInfo.lineSeparator, e.getMessage()));
    }

    /**
     * Reflects only the level: warnings and errors sent through writeLog are still written when
     * this returns false.
     */
    public boolean isLoggingEnabled() {
        return level != LogLevel.NONE;
    }
}
