/*
 * Chooses the HttpLibrary implementation from the manifest's "HttpLibrary" meta-data entry. The
 * value "okhttp", in any letter case, gives OkHttpLibrary, and any other value or a missing entry
 * gives ApacheHttpLibrary.
 */
package app.http;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torrazo.core.CoreApplication;

public class HttpLibraryFactory 
{
	public static HttpLibrary create()
	{
		HttpLibrary httpLibrary = null;
		
		Bundle bundle;
		try {
			ApplicationInfo info = CoreApplication.getInstance().getPackageManager().getApplicationInfo(CoreApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			bundle = info.metaData;
			
			if(bundle != null && bundle.getString("HttpLibrary") != null)			
			{
				String key = bundle.getString("HttpLibrary").toLowerCase();
				switch(key)
				{
					case "okhttp":
						httpLibrary = new OkHttpLibrary();
						break;
					default:
						httpLibrary = new ApacheHttpLibrary();
						break;
				}
			}
			else
				httpLibrary = new ApacheHttpLibrary();
		} catch (Exception e) {
			// Any failure while reading package info, such as the package not being found, makes
			// create return null, which callers must handle.
			e.printStackTrace();
			httpLibrary = null;
		}
		
		return httpLibrary;
	}
}
