/*
 * Asks Android's ConnectivityManager about the active network on every call; nothing is cached.
 */
package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrazo.core.CoreApplication;

/**
 * Whether the device has a connected network.
 */
public final class NetworkState 
{
	private NetworkState() { }

	public static boolean isOnline()
	{
		ConnectivityManager manager = (ConnectivityManager) CoreApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo gives null, which is reported as
		// offline rather than raising an exception.
		return info != null && info.isConnected();
	}
}
