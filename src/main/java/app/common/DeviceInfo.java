/*
 * Answers named device queries as strings: OS, model, screen size, orientation, paths, a device
 * identifier, location, user-defined functions and, as a fallback, Java system properties.
 * getDeviceProperty lowercases the key and dispatches on it, handing identifier and location keys
 * to getDeviceId2 and getLocation. Screen queries read display metrics through the application's
 * current activity, so one must be set when they are asked.
 */
package app.common;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Locale;

import app.bridge.RuntimeFacade;
import app.cache.store.CacheManager;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.low.GuiUtils;

public class DeviceInfo
{
	public static final String lineSeparator = System.getProperty("line.separator");
	
	/**
	 * Returns the first non-null of these: the secure ANDROID_ID setting, the telephony device id,
	 * or a string built only from build constants, so the built value stays the same on a given
	 * build.
	 */
	public static String getDeviceId2()
	{
		String deviceId = Settings.Secure.getString(
				CoreApplication.getInstance().getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		if (deviceId == null) 
		{
			TelephonyManager tManager = (TelephonyManager)CoreApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			deviceId =tManager.getDeviceId();
		}
		
		if (deviceId == null) 
		{
			// The leading "35" makes this String concatenation, so each length % 10 is appended as
			// one digit rather than summed, and the thirteen fields give a 15-character result; a
			// BOARD of length 7 and a BRAND of length 12 add "7" and "2".
			deviceId = "35" +
					Build.BOARD.length() % 10+ Build.BRAND.length() % 10 + 
					Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + 
					Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + 
					Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + 
					Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + 
					Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + 
					Build.USER.length() % 10; //13 digits
		}
		return deviceId;
	}
	
	public static String getDeviceProperty(String key)
	{
		// Lowercasing makes matching case-insensitive, and it also lowercases any function name or
		// system property key passed on.
		key = key.toLowerCase();

		switch (key)
		{
        case "device_os":
            return "android";
        case "device_model":
            return Build.MODEL;
        case "device_os-version":
            return Build.VERSION.RELEASE;
        case "device_magic-version":
            return String.format("%s", "4.7.1.127");
        case "device_orientation":
            switch (CoreApplication.getInstance().getResources().getConfiguration().orientation)
            {
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "Landscape";
                case Configuration.ORIENTATION_PORTRAIT:
                    return "Portrait";
                default:
                    return "Undefined";
            }
        case "path":
            return CoreApplication.getInstance().getPackageResourcePath();
        case "temp":
            return CacheManager.getCacheDir();
        case "device_resource-folder":
            return RuntimeFacade.getDeviceConfig().toString();
        case "device_screen-width":
            // The screen cases read pixel metrics through currentActivity, so it must be non-null
            // here.
            DisplayMetrics dma = new DisplayMetrics();
            CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dma);
            return String.format("%d", dma.widthPixels);
        case "device_screen-height":
            DisplayMetrics dmb = new DisplayMetrics();
            CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dmb);
            return String.format("%d", dmb.heightPixels);
        case "device_physical-width":
            DisplayMetrics dmc = new DisplayMetrics();
            CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dmc);
            // Inches are pixels divided by pixels per inch, printed with one decimal in the
            // default locale.
            return String.format("%.1f", dmc.widthPixels / GuiUtils.getXPixelsPerInch());
        case "device_physical-height":
            DisplayMetrics dmd = new DisplayMetrics();
            CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dmd);
            return String.format("%.1f", dmd.heightPixels / GuiUtils.getYPixelsPerInch());
        case "device_dpi":
            DisplayMetrics dme = new DisplayMetrics();
            CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dme);
            return String.format("%d", dme.densityDpi);
        case "device_uuid":
            return getDeviceId2();
        case "device_touch":
            boolean isTouch = CoreApplication.getInstance().getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
            return isTouch ? "1" : "0";
        default: {
            // Expects the form device_udf|name; the second '|'-separated part is passed to the
            // application's userDefinedFunction.
            if (key.startsWith("device_udf")) {

                String values[] = key.split("\\|");

                String userDefinedFunction = values[1];
                return CoreApplication.getInstance().userDefinedFunction(userDefinedFunction);
            } else if (key.toLowerCase().contains("device_location")) {

                // Optional parts give distance in meters and time in seconds: "device_location"
                // uses 10 and 10, "device_location|50|30" uses 50 and 30, "device_location|50"
                // leaves time at 0, and a part that is not an integer falls back to 10 and 10.
                String values[] = key.split("\\|");
                if (values.length == 1) {
                    return getLocation(10, 10);
                } else {
                    int distanceInMeters = 0;
                    int timeInSeconds = 0;
                    try {
                        if (values.length > 1)
                            distanceInMeters = Integer.parseInt(values[1]);
                        if (values.length > 2)
                            timeInSeconds = Integer.parseInt(values[2]);
                    } catch (Exception ex) {
                        return getLocation(10, 10);
                    }
                    return getLocation(distanceInMeters, timeInSeconds);
                }
            } else {
                // Any other key is looked up as a Java system property and may yield null.
                return System.getProperty(key);
            }
        }
		}
	}

	/**
	 * Locale.US keeps the decimal separator a point, and %f gives six decimals, e.g.
	 * "OK|32.085300|34.781800"; with no location a plain message is returned without the OK
	 * prefix.
	 */
	private static String getLocation(int distanceInMeters, int timeInSeconds) {

		Location loc = RuntimeFacade.findLocation(distanceInMeters, timeInSeconds);
		
		if (loc != null) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
		return String.format(Locale.US, "OK|%f|%f", latitude, longitude);
	}
		else {
			return "location service is not available";
		}
	}

	// Returns the line separator followed by the frames of the current stack trace
	public static String describeStack()
	{
		return lineSeparator + Arrays.toString(Thread.currentThread().getStackTrace());
	}
}
