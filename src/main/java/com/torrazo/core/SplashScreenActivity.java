/*
 * Acts as the launch activity. onCreate builds the OkHttp client, sets the layout, records any
 * launch URI and applies orientation. Unless StartProgram is already set, it registers itself as
 * the main activity and starts the client with no arguments. finish clears StartProgram, onPause
 * and onResume stop and resume polling on the shared Filter, and a permission result with request
 * code 200 starts the client again under the permission lock.
 */
package com.torrazo.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.client.ClientManager;
import app.common.Logger;

import com.torrazo.unipaas.gui.low.Filter;
import com.torrazo.unipaas.gui.low.ViewUtils;

import java.util.Locale;

/**
 * Main activity of the application; starts the client when it is created.
 */
public class SplashScreenActivity extends Activity {
    public boolean externalStoragePermissionRequested = false;

    @Override
    public void finish() {
        CoreApplication.getInstance().StartProgram = false;

        super.finish();
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    public int getExecutionPropertiesResource() {
        // Always -1 in this class; a subclass can override it to supply a resource id.
        return -1;
    }

    public float getCustomDeviceDpi() {
        float dpi = -1;
        try {
            // Builds a resource name from the device model by removing spaces, turning '-' into
            // '_' and lowercasing it, so "Model X-1" becomes "modelx_1". If a string resource with
            // that name exists, its text is parsed as the dpi; otherwise, or if parsing fails, -1
            // is returned.
            String modelName = Build.MODEL.replace(" ", "").replace("-","_").toLowerCase(Locale.getDefault());
            int resId = getResources().getIdentifier(modelName, "string", getApplication().getPackageName());
            if (resId != 0) {
                dpi = Float.parseFloat(getString(resId));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return dpi;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * called when the main activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Returns early, right after super.onCreate, if the Application has not published its
        // instance.
        if (CoreApplication.getInstance() == null)
            return;
        CoreApplication.getInstance().createOkHttpClient();
        setContentView(R.layout.main);
        Intent intentThatCTreatedUs = getIntent();
        Uri dataUri = intentThatCTreatedUs.getData();

        if (dataUri != null) {
            // The URI is stored only when present, so a launch without data does not clear an
            // earlier value.
            CoreApplication.getInstance().applicationURL = dataUri;
        }
        ViewUtils.applyOrientation(this);

        try {
            // StartProgram keeps the client from starting twice, for example when the activity is
            // created again while the program is running.
            if (!CoreApplication.getInstance().StartProgram) {
                CoreApplication.getInstance().SetMainAct(this);
                // restart the log numbering
                CoreApplication.getInstance().logSequence = 0;
                CoreApplication.getInstance().currentActivity = this;

                Logger.getInstance().writeLine(true, String.format("Nimbus version: %s", "4.7.1.127"));

                String[] args = new String[]{};
                // Starts the client with an empty argument array; any failure is printed and the
                // activity stays open.
                ClientManager.getInstance().startWithArgs(args);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }



    }

    /**
     * Is called when the application is sent to the background and it cancels the
     * polling of events
     */
    @Override
    protected void onPause() {
        // Polling stops only if a Filter has been set, and onResume turns it back on.
        Filter filter = CoreApplication.getInstance() != null ? CoreApplication.getInstance().getFilter() : null;
        if (filter != null)
            filter.stopPolling();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 200 is the only one handled. Whatever was granted, the flag is set and
            // the client is started again under g_PermissionMutex.
            case 200:
                synchronized (CoreApplication.getInstance().g_PermissionMutex) {
                    externalStoragePermissionRequested = true;
                    String[] args = new String[]{};
                    try {
                        ClientManager.getInstance().startWithArgs(args);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
        }
    }

    /**
     * Is called when the application is returned from the background and it
     * resumes the polling of events
     */
    @Override
    protected void onResume() {
        super.onResume();
        Filter filter = CoreApplication.getInstance() != null ? CoreApplication.getInstance().getFilter() : null;
        if (filter != null)
            filter.setPolling(true);
    }
}
