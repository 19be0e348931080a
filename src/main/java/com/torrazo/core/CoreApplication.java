/*
 * Holds process-wide state as a singleton that onCreate publishes: lock objects, form and window
 * lists, HTTP clients, the location manager, the progress dialog and its text, and the app,
 * program and server names. onCreate sets the instance and then runs CreateApp, which builds
 * Monitor, the window list and a connected HttpClientManager, and fetches the LocationManager.
 * getInstance returns null until onCreate has run. ClearOldData resets a series of static managers
 * and closes the HTTP requester; ExitProgram finishes the main activity, runs that cleanup and
 * ends the process. Helper methods give callers access to UI controls, permissions, request
 * headers and server events.
 */
package com.torrazo.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.bridge.CallbackHub;
import app.bridge.RuntimeFacade;
import app.ui.expression.ExpressionEvaluator;
import app.task.schedule.BaseTask;
import app.client.ClientManager;
import app.client.GuiController;
import app.cache.CacheManager;
import app.command3.FlowMonitorQueue;
import app.server.session.ServerSession;
import app.session.SyncManager;
import app.cache.store.EncryptedCache;
import app.gui.subform.DataManager;
import app.user.UserDetails;
import app.common.Logger;
import app.http.HttpSettings;
import app.http.UrlCodec;

import com.prirara.java.elemnts.HttpClientManager;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.MyForm;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.Filter;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.MainLoopHandler;
import com.torrazo.unipaas.gui.ControlInfo;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

public class CoreApplication extends Application {
    /**
     * Set in onCreate; any static access through getInstance depends on onCreate having already
     * run.
     */
    private static CoreApplication instance;
    public ValueCallback<Uri[]> FilePathCallback;
    public SplashScreenActivity MainAct = null;
    public boolean StartProgram = false;
    /**
     * Stays null unless assigned elsewhere, which is why ClearOldData checks it before clearing.
     */
    public ArrayList<MyForm> g_Forms = null;
    public ArrayList<Activity> g_Windows = null;
    /**
     * Plain lock objects. SplashScreenActivity takes g_PermissionMutex when restarting after a
     * permission result, and g_LocationMutex is notified when a location fix arrives.
     */
    public Object g_MessageMutex = new Object();
    public Object g_CameraCropMutex = new Object();
    public Object g_GalleryMutex = new Object();
    public Object g_CreateFormMutex = new Object();
    public Object g_LocationMutex = new Object();
    public Object g_PermissionMutex = new Object();
    private String prgName, appName, serverName;
    public HttpClientManager g_HttpRequester;
    public PopUpService HolderService = null;
    public OkHttpClient g_OkhttpClient;
    public Authenticator g_OkhttpAuthenticator = null;
    public Integer g_FormNumber = null;
    public int g_openForms = 0;
    /**
     * 32768 bytes, that is 32 KB, allocated once for each application instance.
     */
    public byte[] g_tempByteArray = new byte[32768];
    public Activity currentActivity;
    public AlertDialog currentDialog;
    public int keyboardHeight;
    public LocationManager g_locManager;
    public ControlInfo g_mg_value;
    public Object Monitor;
    public Uri applicationURL;
    /**
     * Numbers the lines WriteLog appends; SplashScreenActivity resets it to 0 when it starts the
     * program.
     */
    int logSequence; // used for debug
    public ThreadGroup g_ThreadGroup = new ThreadGroup("NIMBUS_THREAD");
    /**
     * Index 0 holds the title and index 1 the message; both start as empty strings.
     */
    private String[] dialogTitleAndMessage = { "", "" };
    public boolean getLocationInProgress = false;
    private Filter filter;

    /**
     * Appends each element of collection to list in iteration order. The raw types mean element
     * types are not checked at compile time.
     */
    public static void AddRange(ArrayList list, Collection collection) {
        for (Object item : collection)
            list.add(item);
    }

    /**
     * Writes one entry for each frame: class, method, line number and file. Entries follow each
     * other with no separator, and an empty array gives an empty string.
     */
    public static String StackTraceToString(StackTraceElement... st) {
        StringBuilder sb = new StringBuilder("");
        for (StackTraceElement element : st) {
            sb.append(element.getClassName() + " " + element.getMethodName() + ":" + element.getLineNumber() + " In file " + element.getFileName());
        }
        return sb.toString();
    }

    private Dialog progressDialog;

    public static CoreApplication getInstance() {
        return instance;
    }

    /**
     * Acts only when both name and value are non-empty. Each is URL-encoded as UTF-8 and stored as
     * a key/value entry in CacheManager; otherwise the call does nothing.
     */
    public void addCustomHeaderToRequest(String headerName, String headerValue) {
        if (!TextUtils.isNullOrEmpty(headerName) && !TextUtils.isNullOrEmpty(headerValue)) {
            String encodedHeaderName = UrlCodec.encodeUrl(headerName, Xml.Encoding.UTF_8);
            String encodedHeaderValue = UrlCodec.encodeUrl(headerValue, Xml.Encoding.UTF_8);
            CacheManager.getInstance().putEntry(encodedHeaderName, encodedHeaderValue);
        }
    }

    /**
     * Same non-empty check and UTF-8 URL encoding as for headers, but the pair is added as an
     * extra parameter on ServerSession.
     */
    public void addCustomURLParameter(String paramName, String paramValue) {
        if (!TextUtils.isNullOrEmpty(paramName) && !TextUtils.isNullOrEmpty(paramValue)) {
            String encodedHeaderName = UrlCodec.encodeUrl(paramName, Xml.Encoding.UTF_8);
            String encodedHeaderValue = UrlCodec.encodeUrl(paramValue, Xml.Encoding.UTF_8);
            ServerSession.getInstance().addExtraParam(encodedHeaderName, encodedHeaderValue);
        }
    }

    /**
     * Requires CreateApp to have run, because g_HttpRequester is dereferenced without a null check
     * after the static managers are reset.
     */
    public void ClearOldData() {
        ClientManager.clearInstance();
        MainLoopHandler.reset();
        ServerSession.reset();
        SyncManager.clearInstance();
        ValueFormatter.releaseInstance();
        FlowMonitorQueue.reset();
        UserDetails.clearInstance();
        DataManager.clearInstance();
        CacheManager.resetSettings();
        EncryptedCache.release();
        GuiController.resetInstance();
        CacheManager.resetInstance();
        if (g_Forms != null) {
            g_Forms.clear();
        }
        g_HttpRequester.closeInBackground();

    }

    /**
     * Creates the shared application objects.
     */
    public void CreateApp() {
        // Called from onCreate. Monitor and g_Windows exist from this point on, and the requester
        // connects before the location manager is fetched.
        Monitor = new Object();
        g_Windows = new ArrayList<>();
        g_HttpRequester = new HttpClientManager();
        g_HttpRequester.connect();

        LocationInit();
    }

    /**
     * terminate all the running threads and exit the program
     */
    public void ExitProgram() {
        // Finishing MainAct goes through SplashScreenActivity.finish, which also clears
        // StartProgram.
        if (MainAct != null)
            MainAct.finish();
        ClearOldData();
        // After cleanup, a GC request and a 400 ms pause run before System.exit(0). If the sleep
        // is interrupted, the stack trace is printed and exit is not called.
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(400);
            System.exit(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public long FreeRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Dividing by 1048576 (1024 * 1024) turns bytes into whole megabytes, rounded down; for
        // example, 1610612736 bytes gives 1536.
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs;
    }

    /**
     * returns the application name
     * 
     * @return
     */
    public String G_Appname() {
        return appName;
    }

    /**
     * returns the program name
     * 
     * @return
     */
    public String G_Prgname() {
        return prgName;
    }

    /**
     * returns the server name
     * 
     * @return
     */
    public String G_Server() {
        return serverName;
    }

    /**
     * Passes the event name and any parameters to CallbackHub.sendFieldsToServer unchanged.
     */
    public void invokeUserEvent(String runtimeItemEventName, String... parameters) {
        CallbackHub.sendFieldsToServer(runtimeItemEventName, parameters);
    }

    public String userDefinedFunction(String registeredUdfName) {
        return "";
    }

    public void invokeExternalEvent(String logicalName) {
        try {
            // Passes null as the first argument along with the logical name; any exception is
            // printed and not rethrown.
            CallbackHub.notifyItemEvent(null, logicalName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialise the current location of user
     */
    public void LocationInit() {
        g_locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    public Uri getUriFromFileProvider(Intent playVideoIntent, File mediaFile) // uses
                                                                              // the
                                                                              // fileProvider
                                                                              // to
                                                                              // get
                                                                              // a
                                                                              // sharable
                                                                              // URI
    {
        // Builds a content URI through the FileProvider authority packageName + ".provider", so
        // that authority must match the provider declared for the app. Read and write access is
        // then granted to every activity that resolves playVideoIntent with MATCH_DEFAULT_ONLY, so
        // the chosen app can open the file.
        Uri videoURI = FileProvider.getUriForFile(CoreApplication.getInstance().getApplicationContext(), CoreApplication.getInstance().getApplicationContext().getPackageName() + ".provider", mediaFile);
        List<ResolveInfo> resInfoList = CoreApplication.getInstance().getBaseContext().getPackageManager().queryIntentActivities(playVideoIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            CoreApplication.getInstance().getBaseContext().grantUriPermission(packageName, videoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return videoURI;
    }

    /**
     * set the received main activity to main act field of app.
     * 
     * @param mainAct
     *            is the main activity of the running application.
     */
    public void SetMainAct(SplashScreenActivity mainAct) {
        MainAct = mainAct;
    }

    public void WriteLog(String Title, String Message) {
        FileOutputStream s = null;
        // Appends to a fixed file under a public external-storage directory, opened in append
        // mode, so earlier lines are kept.
        String path = Environment.getExternalStoragePublicDirectory("NimbusSetup").getPath() + "/Nimbus_LogFile.txt";
        File file = new File(path);
        try {
            s = new FileOutputStream(file, true);
            // Each line is "sequence)" followed directly by Title and Message and then CRLF;
            // logSequence is incremented only after a successful write.
            s.write((logSequence + ")" + Title + Message + "\r\n").getBytes());
            s.close();
            logSequence++;

        } catch (FileNotFoundException e) {

        }

        catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // s may already be closed by the try block; closing a FileOutputStream a second
                // time has no effect.
                if (s != null)
                    s.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    public void createOkHttpClient() {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The connect timeout comes from HttpSettings in milliseconds. The read and write
            // timeouts of 0 below mean no limit in OkHttp.
            builder.connectTimeout(HttpSettings.getTimeout(), TimeUnit.MILLISECONDS);
            builder.readTimeout(0, TimeUnit.SECONDS);
            builder.writeTimeout(0, TimeUnit.SECONDS);

            // The authenticator is attached only if g_OkhttpAuthenticator was assigned before this
            // call. Assigning it later does not affect the client already built.
            if (g_OkhttpAuthenticator != null) {
                builder.authenticator(g_OkhttpAuthenticator);
            }

            // Replaces any earlier client. SplashScreenActivity.onCreate calls this each time it
            // runs; if building fails, the previous client stays.
            g_OkhttpClient = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance is published before CreateApp, so code reached from CreateApp can use
        // getInstance.
        instance = this;

        CreateApp();
    }

    public boolean requestPermission(String permissionName) {
        return RuntimeFacade.requestPermission(permissionName);
    }

    public void G_Appname(String n) {
        appName = n;
    }

    public void G_Prgname(String n) {
        prgName = n;
    }

    public void G_Server(String n) {
        serverName = n;
    }

    public void setProgressDialog(Dialog newnonCancelableDialog) {
        // Only stores the reference; showing, dismissing and cancelling the dialog remain with the
        // caller.
        progressDialog = newnonCancelableDialog;
    }

    public Dialog getProgressDialog() {
        return progressDialog;
    }
    
    /**
     * Sets the dialog title and message
     * 
     * @param title
     * @param message
     */
    public void settDialogTitleAndText(String title, String message) {
        // Writes into the shared array in place, so an array returned earlier by
        // getDialogTitleAndMessage sees the new values.
        dialogTitleAndMessage[0] = title;
        dialogTitleAndMessage[1] = message;
    }

    /**
     * Gets the dialog title and message
     * 
     * @return
     */
    public String[] getDialogTitleAndMessage() {
        // Returns the internal array itself, so any write by a caller changes the stored title and
        // message.
        return dialogTitleAndMessage;
    }
    
    public int getDefaultTextBoxColor() {
        return defaultTextBoxColor;
    }

    public void setDefaultTextBoxColor(int defaultTextBoxColor) {
        this.defaultTextBoxColor = defaultTextBoxColor;
    }

    public int getDefaultLabelColor() {
        return defaultLabelColor;
    }

    public void setDefaultLabelColor(int defaultLabelColor) {
        this.defaultLabelColor = defaultLabelColor;
    }
    /**
     * Both colors are 0 until set.
     */
    private int defaultTextBoxColor;
    private int defaultLabelColor;


    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public View getControlByName(String name, int parentId) {
        try {
            // Finds the subtask with parentId under the current task; returns null if it or its
            // form is missing.
            BaseTask parentTask = ExpressionEvaluator.findSubItem(ClientManager.getInstance().findCurrentTask(), parentId);
            if (parentTask == null || parentTask.getForm() == null)
                return null;
            ControlBase control = parentTask.getForm().findControl(name);
            // ControlRegistry maps the logical control to its UI object. A View is returned as it
            // is, a GuiControl gives its isText() result, and any other result or any exception
            // gives null.
            Object guiControl = ControlRegistry.getInstance().get(control);
            if (guiControl instanceof View)
                return (View)guiControl;
            else if (guiControl instanceof GuiControl)
                return ((GuiControl)guiControl).isText();
        } catch (Exception error) {
            error.printStackTrace();
        }
        return null;
    }

    public Intent chooserIntent = null;

    /**
     * Acts only once per registration: on the first fix it unregisters itself, stores the location
     * in g_mg_value and wakes one thread waiting on g_LocationMutex. g_mg_value must be set
     * beforehand, and the waiter must hold the lock.
     */
    public LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            synchronized (g_LocationMutex) {
                try {
                    g_locManager.removeUpdates(locationListener);
                    CoreApplication.getInstance().g_mg_value.location = location;
                    g_LocationMutex.notify();
                } catch (java.lang.SecurityException ex) {
                    Logger.getInstance().logError("Missing permission: " + ex.getMessage());
                }
            }
        }

        // Provider and status changes are ignored; only location fixes are handled.
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

}
