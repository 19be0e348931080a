/*
 * Runtime-permission helpers on AndroidX: checking whether a permission is granted, asking the
 * application to request one that the manifest lists, and starting a request from an activity.
 * hasManifestPermission reads the app's own requested permissions and gates
 * checkOrRequestPermission.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrazo.core.CoreApplication;

public class PermissionUtils {

    public static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {

        // Before Android 6.0 (API 23) permissions are granted at install time, so true is returned
        // without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * If the permission is listed in the manifest, asks the application to request it
     * and returns its answer; otherwise returns true.
     * @param theManifestPermission  - permission like: Manifest.permission.ACCESS_FINE_LOCATION
     * @return the result of the request, or true if the manifest doesn't list the permission.
     *
     */

    public static boolean checkOrRequestPermission(String theManifestPermission)
    {
        if (hasManifestPermission(theManifestPermission))
            return CoreApplication.getInstance().requestPermission(theManifestPermission);

        return true;
    }

    public static void  requestPermissionsFor(Activity activity, String[] theListOfPermissions, int theRequestPermissionRequestCode)
    {

    activity.setVisible(true);
    // The outcome reaches the activity's onRequestPermissionsResult with this request code, which
    // lets the callback tell requests apart.
    ActivityCompat.requestPermissions(activity, theListOfPermissions, theRequestPermissionRequestCode);

    }

    /**
     * Matches case-insensitively against the permissions this app's own package requests; a failed
     * package lookup is logged and, like a package that requests none (null array), yields false.
     */
    public static boolean hasManifestPermission(String permissionIn)
    {
        String[] permissions = null;
        try {
            PackageInfo info = CoreApplication.getInstance().getApplicationContext().getPackageManager().getPackageInfo(
                    CoreApplication.getInstance().getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
             permissions = info.requestedPermissions;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().logError("No permission found in Manifest file " + e.getMessage());
        }

        if (permissions == null)
            return false;

        for (String permission: permissions) {
            if (permission.equalsIgnoreCase(permissionIn))
                return true;
        }

        return false;
    }

}
