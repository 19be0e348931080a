/*
 * Serves data requests either straight from an HTTP store or through an encrypted cache, behind a
 * lazily created singleton. fetchWithCache picks the path: a payload-free URL carrying CACHE= is
 * rewritten into an encrypted cache request, and a payload-free URL without '?' gets a key from
 * the store. Other requests without a non-empty key go direct. Cached paths check or read the
 * EncryptedCache, go to the server on a miss and may write non-error responses back. Replies
 * starting with an error marker are stripped and flagged through the caller's Holder, server trips
 * are recorded in CacheStats, and the timeout reaches HttpSettings through a provider installed at
 * construction.
 */
package app.cache;

import android.util.Xml;

import app.client.ClientManager;
import app.connection.ConnectionMode;
import app.command3.Base642;
import app.common.CommonUtils;
import app.common.Logger;
import app.http.HttpLibrary;
import app.http.HttpLibraryFactory;
import app.http.HttpSettings;
import app.http.RequestCallback;
import app.http.UrlCodec;
import app.cache.store.CacheCipher;
import app.cache.store.EncryptedCache;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

public class CacheManager {
	private static CacheManager instance = null; // singleton instance
	/**
	 * Static, so it is shared across instances and survives resetInstance; only resetSettings
	 * clears it, and getSettings rebuilds it on next use.
	 */
	private static CacheSettings settings = null; // singleton instance

	/**
	 * Milliseconds; the provider from installProvider reads this on every call, so setTimeout
	 * affects later connections without reinstalling anything.
	 */
	private int timeout = 5000; // 5 second
	public static int defaultTimeout = 2000; // 2 second
	private String baseUrl;

	private HttpLibrary store;
	private CacheStats stats;
	private String sessionId;
	private CacheManager() {
		initialize();
		store = HttpLibraryFactory.create();
		if (!TextUtils.isNullOrEmpty(baseUrl))
			store.setBaseUrl(baseUrl);
		installProvider();
	}

	/**
	 * retrieve single instance of CacheManager
	 */
	public static CacheManager getInstance() {
		// The outer test skips locking once the instance exists; the inner test stops two threads
		// that both saw null from building two managers.
		if (instance == null) {
			synchronized (CacheManager.class) {
				if (instance == null) {
					instance = new CacheManager();
				}
			}
		}
		return instance;
	}

	private void initialize() {
	}

	private void installProvider() {
		HttpSettings.timeoutProvider = new HttpSettings.TimeoutProvider() {
			@Override
			public int getValue() {
				// Captures this instance, so after resetInstance the old manager keeps answering
				// until a new one is constructed and replaces the provider.
				return CacheManager.this.getTimeout();
			}
		};
	}

	/**
	 * Reset instance of CacheManager, the instance would be recreated again
	 */
	public static void resetInstance() {
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Reset cache settings, the settings would be recreated again
	 */
	public static void resetSettings() {
		if (settings != null) {
			settings = null;
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public RequestCallback getStore() {
		return store.getListener();
	}

	public String getPlatformId() {
		return HttpLibrary.getPlatformId();
	}

	public String getCompressionLevel() {
		return HttpLibrary.getCompressionLevel();
	}

	/**
	 * Return timeout for the new connection
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * get cache settings - create object if it is not loaded already
	 */
	public CacheSettings getSettings() {
		if (settings == null)
			settings = new CacheSettings();
		return settings;
	}

	/**
	 * Get statistics object - create object if it is not loaded already
	 */
	public CacheStats getStats() {
		// Per instance, so resetInstance also discards the collected statistics.
		if (null == stats) {
			stats = new CacheStats();
		}
		return stats;
	}

	/**
	 * Get session id
	 */
	public final String getSessionId() {
		return sessionId;
	}


	/**
	 * Add new access event listener
	 */
	public void register(RequestCallback listener) {
		store.addListener(listener);
	}

	private static final int MAX_ERROR_RESPONSE_PREFIX = 20;
	private static final String ERROR_RESPONE_PREFIX = "<RIA_ERROR_RESPONSE>";

	/**
	 * Get data from server or cache
	 */
	public final byte[] fetchWithCache(String url, Object payload, String token, boolean decrypt, boolean binary, CacheFlags cf, Holder<Boolean> found) {
		try {
			String lc = url; // url used for logging and as cache key
			long start;
			byte[] encRespData = null;
			byte[] response = null;
			int reqFlags = 0;
			String encryptIn = "";
			String encodedUrl = null;
			String ckey = null;
			EncryptedCache cc = null;
			boolean direct; // the request bypasses the cache

			try {
				Logger.getInstance().logServer("*************************************************************************************************");
				cf.setFound(false);
				found.value = false;
				start = CommonUtils.getTimestamp();
				// Only payload-free requests are routed to the cache; with a payload ckey stays
				// null and reqFlags 0, so the request goes direct.
				if (payload == null) {
					//if url contains cache parameter then access appropriate cache, else access normal cache(rls)
					int idxCache = url.indexOf("CACHE=");
					if (idxCache != -1) {
						String decodedUrl = UrlCodec.decodeUrl(url, Xml.Encoding.UTF_8);
						lc = app.cache.store.CacheManager.normalizeCacheName(decodedUrl);
						final Holder<String> cacheDir = new Holder<String>("");
						final Holder<String> lineStartFormId = new Holder<String>(null);
						final Holder<Boolean> isDecrypted = new Holder<Boolean>(decrypt);
						// Fills the three holders from the decoded URL; the decrypt argument is
						// only a default that the entry may override.
						app.cache.store.CacheManager.parseCacheEntry(decodedUrl, cacheDir, lineStartFormId, isDecrypted);
						decrypt = isDecrypted.value;
						ckey = lineStartFormId.value;
						encryptIn = cacheDir.value;
						try {
							byte[] encoded = encryptIn.getBytes("UTF-8");
							CacheCipher cipher = EncryptedCache.getInstance();
							if (!cipher.isNoEncryption()) {
								encoded = Base642.encodeBytes(cipher.encrypt(encryptIn.getBytes("UTF-8")));
							}
							encodedUrl = decodedUrl.substring(0, idxCache) + "RICHCLIENT=Y" + "&CACHE=" + UrlCodec.encodeToString(encoded);
							// Marks a CACHE= request so it uses the cache even when
							// parseCacheEntry leaves the key null or empty.
							reqFlags = 1;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							throw e;
						}
					} else if (url.indexOf('?') == -1) //if normal request
						ckey = store.getCacheKey(url);
				}
				Logger.getInstance().logServer(lc);
				direct = (ckey == null || ckey.equals("")) && reqFlags == 0;
				if (direct) {
					logAccess("", payload);
					encRespData = store.execute(lc, payload, token, binary);
				} else {
					cc = EncryptedCache.getInstance();
					// When this flag is false no bytes are read, only presence is checked, so a
					// hit leaves encRespData null and the call returns null with cf found set.
					if (!cf.getReadFromServer()) {
						//do not cache interactive urls
						CommonUtils.assertTrue(lc.indexOf('|') == -1);
						//ckey == null means we have to check cache without restriction of cache key.
						cf.setFound(!cf.getFresh() && ckey != null ? cc.verify(lc, ckey) : cc.exists(lc));
					} else {
						encRespData = ckey == null ? cc.read(lc) : cc.readVerified(lc, ckey);
					}
				}
			} catch (RuntimeException e) {
				// Any runtime failure while routing or fetching ends the call with null and
				// records no stats.
				return null;
			}

			if (direct) {
				try {
					CommonUtils.assertTrue(encRespData != null);
					response = encRespData;
					encRespData = stripErrorResponse(response);
				} catch (RuntimeException e) {
					return encRespData;
				}
			} else {
				try {
					if (cf.getReadFromServer())
						cf.setFound(encRespData != null);
					if (cf.getFound()) {
						Logger.getInstance().logServer("Found in cache.");
						response = encRespData;
						// Cleared so a cached body is not taken for a stripped error response in
						// the final step.
						encRespData = null;
					} else {
						logAccess(String.format("Not in cache%s!", cf.getFresh() ? "" : " or outdated"), payload);
						// A CACHE= request goes to the server under its rewritten URL, while lc
						// stays the cache key for the write below.
						response = store.execute(encodedUrl == null ? lc : encodedUrl, payload, token, binary);
					}
				} catch (RuntimeException e) {
					return encRespData;
				}
				if (!cf.getFound() && response != null) {
					try {
						encRespData = stripErrorResponse(response);
						if (encRespData == null && cf.getWriteToCache()) { //must not store corrupt file
							cc.write(lc, response, ckey);
						}
					} catch (RuntimeException e) {
						return response;
					}
				}
			}

			try {
				if (encRespData != null) {
					// found reports an error response: the caller gets the body after the marker,
					// never decrypted.
					found.value = true;
				} else if (decrypt && response != null) {
					// Decryption uses the cache directory parsed from the URL, which is the empty
					// string for requests without CACHE=.
					encRespData = EncryptedCache.getInstance().decrypt(response, encryptIn);
				} else
					encRespData = response;
			} catch (RuntimeException e) {
				return encRespData != null ? encRespData : response;
			}

			try {
				int elapsed = (int) (CommonUtils.getTimestamp() - start);
				CacheManager manager = CacheManager.getInstance();
				CacheStats cs = manager.getStats();
				// Cache hits are not counted; a server trip records elapsed ms, payload bytes sent
				// and result bytes, e.g. 120, 0 and 4096 for a 4 KB download.
				if (!cf.getFound())
					cs.addRequest(elapsed, payload == null ? 0 : HttpLibrary.getPayloadSize(payload), encRespData == null ? 0 : encRespData.length);
				if (!cf.getFound())
					((ConnectionMode) ClientManager.getInstance().getService(ConnectionMode.class)).setRemote();
				return (encRespData);
			} catch (RuntimeException e) {
				return (encRespData);
			}
		} catch (UnsupportedEncodingException e) {
			throw sneakyThrow(e);
		}
	}

	private byte[] stripErrorResponse(byte[] response) throws UnsupportedEncodingException {
		// The marker is exactly 20 characters. Example: a 25-byte reply starting with it yields
		// its last 5 bytes; shorter or unmarked replies yield null, meaning not an error.
		if (response.length >= MAX_ERROR_RESPONSE_PREFIX && new String(response, 0, MAX_ERROR_RESPONSE_PREFIX, Xml.Encoding.UTF_8.toString()).startsWith(ERROR_RESPONE_PREFIX))
			return Arrays.copyOfRange(response, MAX_ERROR_RESPONSE_PREFIX, response.length);
		return null;
	}

	private static void logAccess(String message, Object payload) {
		if (Logger.getInstance().isServerEnabled()) {
			if (!TextUtils.isNullOrEmpty(message))
				message += "; accessing server ...";
			if (payload == null) {
				if (!TextUtils.isNullOrEmpty(message))
					Logger.getInstance().logServer(message);
			} else {
				int p = HttpLibrary.getPayloadSize(payload);
				if (!TextUtils.isNullOrEmpty(message))
					message += " ";
				message += "uploading " + p + " bytes";
				Logger.getInstance().logServer(message);
			}
		}
	}

	public static boolean isContextUrl(String url) {
		String ctx = "/" + ClientManager.getInstance().getRequester() + "?CTX=";
		return (url.toLowerCase(Locale.getDefault()).startsWith(ctx.toLowerCase(Locale.getDefault())));
	}

	public void putEntry(String url, String data) {
		store.putEntry(url, data);
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original checked exception propagates unchanged; the
		// return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

	/**
	 * Inner, not static, so creating one needs an enclosing CacheManager; fresh, readFromServer
	 * and writeToCache are inputs to fetchWithCache, and found is its output, reset at each call.
	 */
	public class CacheFlags {
		private boolean fresh;
		private boolean readFromServer;
		private boolean writeToCache;
		private boolean found;

		public boolean getFresh() {
			return fresh;
		}

		public boolean getReadFromServer() {
			return readFromServer;
		}

		public boolean getWriteToCache() {
			return writeToCache;
		}

		public boolean getFound() {
			return found;
		}


		public void setFresh(boolean fresh) {
			this.fresh = fresh;
		}

		public void setReadFromServer(boolean readFromServer) {
			this.readFromServer = readFromServer;
		}

		public void setWriteToCache(boolean writeToCache) {
			this.writeToCache = writeToCache;
		}

		public void setFound(boolean found) {
			this.found = found;
		}
	}
}
