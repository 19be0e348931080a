/*
 * Static helpers that map source paths, URLs carrying a CACHE= parameter, and packaged assets onto
 * flat file names under a lowercased, per-app private cache directory. The final path is built by
 * the EncryptedCache singleton, so create() must have run before these are called. Slashes,
 * backslashes and colons become underscores, so every entry lands directly in that one directory.
 * Asset preloading copies packaged files there and stamps them with modification times listed in
 * cachelist.txt. The package's last update time is kept in shared preferences to detect a new
 * install or upgrade.
 */
package app.cache.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Xml;

import app.client.ClientManager;
import app.command3.FileUtil;
import app.http.UrlCodec;

import com.prirara.java.elemnts.Holder;
import com.torrazo.core.CoreApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CacheManager {
	/**
	 * Reads the currentActivity field directly, so an activity must be current; the whole path,
	 * app name included, is lowercased with the default locale.
	 */
	public static String getCacheDir() {
		String baseDir = CoreApplication.getInstance().currentActivity.getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
		String appName = ClientManager.getInstance().getAppName();
		return (baseDir + "/" + appName).toLowerCase(Locale.getDefault());
	}

    /**
     * Walks the asset tree depth-first: an entry for which FileUtil.assetExists is false is copied
     * to its flattened cache path, and any other non-empty name is recursed into using the joined
     * path.
     */
    public static void copyAssets(String path) throws IOException {
        final AssetManager assets = CoreApplication.getInstance().getBaseContext().getAssets();
        for (String file : assets.list(path)) {
            final String fullPath = path + "/" + file;
            if(!FileUtil.assetExists(fullPath)){
                FileUtil.copyAsset(fullPath, getCachedAssetPath(fullPath));
            }
            else if(file.length()>0){
                copyAssets(fullPath);
            }
        }
    }

    /**
     * The suffix is appended after lowercasing, so it keeps its mixed case.
     */
    public static String getUniRiaCacheDir() {
		return CacheManager.getCacheDir() + "/uniRIACache";
	}

    private static String toSafeFileName(String fileName) {
        // Example: "img/a:b.png" becomes "/img_a_b.png"; the leading slash lets toCachePath take
        // the whole flattened name as the part after the last slash.
        return "/" + fileName.replace(':', '_').replace('\\', '_').replace("/", "_");
    }

    public static String getCachedPath(String sourcePath) {
		final String safeFileName = toSafeFileName(sourcePath);
		return EncryptedCache.getInstance().toCachePath(safeFileName);
	}

	public static String normalizeCacheName(String path) {
		return (path.indexOf("CACHE=") != -1) ? toSafeFileName(extractCacheId(path)) : path;
	}
	
	private static String extractCacheId(String cachePath) {
		int cacheIndex = cachePath.indexOf("CACHE=");
		
		// Example: "page?x=1&CACHE=abc|f.js" splits into "page?x=1" and "CACHE=abc|f.js"; the
		// second has the marker at index 0, its text before '|' is "CACHE=abc", and skipping the
		// six characters of "CACHE=" leaves "abc".
		for (String urlToken : cachePath.split("&"))
			if ((cacheIndex = urlToken.indexOf("CACHE=")) != -1)
				return urlToken.split("\\|")[0].substring(cacheIndex + 6);

		// Reached only when no &-separated token holds the marker; normalizeCacheName calls this
		// only after finding the marker, so it always gets an id.
		return null;
	}

	public static String getEncodedCachePath(String cachePath) {
		final String decodedPath = UrlCodec.decodeUrl(cachePath, Xml.Encoding.UTF_8);
		// The marker is searched for in the decoded text, so decoding has to come first.
		final String normalizedPath = normalizeCacheName(decodedPath);
		return EncryptedCache.getInstance().toCachePath(normalizedPath);
	}

	public static String toAbsoluteCachePath(String path) {

		// Only a bare name containing neither separator counts as relative: "a.js" becomes the
		// cache dir plus "/a.js", while "x/a.js" is returned unchanged.
		if (path.indexOf('/') == -1 &&
				path.indexOf('\\') == -1)
			return getCacheDir() + "/" + path;
		else
			return path;
	}

	public static boolean isPackageUpdated() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext());

		boolean updated = false;

		// Defaulting to Long.MIN_VALUE makes the first launch after install count as an update.
		Long lastUpdate = prefs.getLong("packageLastUpdateTime", Long.MIN_VALUE);

		if(getPackageInfo2().lastUpdateTime > lastUpdate) { // the package has been updated since the last launch
			updated = true;
			SharedPreferences.Editor editor = prefs.edit();
			// Storing the new time makes later calls return false until the package is updated
			// again.
			editor.putLong("packageLastUpdateTime", getPackageInfo2().lastUpdateTime);
			editor.commit();
		}

		return updated;
	}

	public static String getCachedAssetPath(String assetPath) {
		// Removes every "cache/" occurrence, so "cache/img/a.png" becomes "img/a.png" and then
		// "/img_a.png" under the cache dir.
		final String cachedAssetPath = assetPath.replace("cache/", "");
		return getCachedPath(cachedAssetPath);
	}

	public static void preloadCacheList() throws IOException {
		final String cacheFileName = "cachelist.txt";
		final AssetManager assets = CoreApplication.getInstance().getBaseContext().getAssets();

		if( assets != null)
		{
			// Throws IOException when cachelist.txt is missing; hasCacheList checks for it without
			// throwing.
			InputStream stream = assets.open(cacheFileName);
			int size = stream.available();
			byte[] buffer = new byte[size];

			stream.read(buffer);
			stream.close();

			String string = new String(buffer);
			String[] pairs = string.split("(,)|(\\r?\\n)"); // each file name is followed by its modification date

			if (pairs.length >= 2) {
				// Tokens are read in name/time pairs, so "a.js,T1\nb.js,T2" stamps T1 on the
				// cached path of a.js and T2 on that of b.js.
				for(int i = 0; i < pairs.length; i = i + 2) {
					FileUtil.setLastModified2(CacheManager.getCachedAssetPath(pairs[i]), pairs[i + 1]);
				}
			}
		}
	}

	public static void parseCacheEntry(String cachePath, Holder<String> cacheId, Holder<String> fileName, Holder<Boolean> encrypted) {
		// The holders are outputs; fileName and encrypted keep the caller's values when there is
		// no single '|' part or no ENCRYPTED=N marker.
		cacheId.value = extractCacheId(cachePath);
		String[] tokens = cachePath.split("\\|");
		if (tokens.length == 2) { // if '|' is not found, the file name is not returned
			fileName.value = tokens[1];
		}
		if (fileName.value != null) {
			String encNStr = "ENCRYPTED=N";
			int nOfEncN = fileName.value.indexOf(encNStr);
			if (nOfEncN != -1) { // if the file was marked as not encrypted, enforce that in decoding 
				encrypted.value = false;
				// Cuts one character before the marker so its separator is dropped too: in
				// "f.js&ENCRYPTED=N" the marker starts at 5, which leaves "f.js".
				fileName.value = fileName.value.substring(0, nOfEncN - 1);
			}
		}
	}

	public static PackageInfo getPackageInfo2() {

		PackageManager m = CoreApplication.getInstance().getBaseContext().getPackageManager();
		String s = CoreApplication.getInstance().getBaseContext().getPackageName();
		PackageInfo p = null;
		try {
			// On NameNotFoundException the trace is printed and null is returned.
			p = m.getPackageInfo(s, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return p;
	}

	public static boolean hasCacheList() {

		final String cacheFileName = "cachelist.txt";

		AssetManager assets = CoreApplication.getInstance().getBaseContext().getAssets();

		try {
			// Only whether the asset can be opened is tested.
			InputStream stream = assets.open(cacheFileName);
		} catch (IOException e) {
			return false;
		}

		return true;
	}
}
