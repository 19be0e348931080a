/*
 * Lazily created singleton that fetches source data and stages new copies under temporary cache
 * names until they are committed. A source string is URL-encoded and may hold "name|extra", where
 * extra is a last-modified value. In remote mode, readSource asks ServerSession for the bytes.
 * When the flags report nothing found, it writes them to a "_tmp" cache file and queues the
 * source. commit2 later marks the shared SyncStatus invalid on disk, renames each staged file to
 * its real path, and resets the status only if every rename succeeds. Outside remote mode, or
 * after disable, reads go through ClientStarter or require an existing encrypted cache entry.
 */
package app.source;

import android.util.Xml;

import app.cache.CacheManager;
import app.cache.store.EncryptedCache;
import app.client.ClientManager;
import app.client.ClientStarter;
import app.command3.FileUtil;
import app.common.Logger;
import app.common.MessageCatalog;
import app.http.UrlCodec;
import app.server.session.ServerSession;
import app.session.SyncException;
import app.session.ValueStore;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.util.ArrayList;

public class SourceManager
{

	/**
	 * Sources staged by readSource and awaiting commit2; commit2 does not empty it, only
	 * clearPendingSources does.
	 */
	private ArrayList<String>	pendingSources     = new ArrayList<String>();
	private static SourceManager	instance           = null;
	/**
	 * Once cleared by disable, readSource takes the local branch even in REMOTE mode.
	 */
	private boolean				enabled            = true;
	private SyncStatus			syncStatus;
	private ValueStore			sourceStore;

	private void setSyncStatus(SyncStatus pSyncStatus)
	{
		syncStatus = pSyncStatus;
	}

	public static SourceManager getInstance()
	{
		if (instance == null)
		{
			instance = new SourceManager();
		}
		return instance;
	}

	public void disable()
	{
		enabled = false;
	}

	public ValueStore getSourceStore()
	{
		return sourceStore;
	}

	public SyncStatus getSyncStatus()
	{
		return syncStatus;
	}

	private SourceManager()
	{
		setSyncStatus(new SyncStatus());
		setSourceStore(new ValueStore());
	}

	public void clearPendingSources()
	{
		pendingSources.clear();
	}

	private void setSourceStore(ValueStore pValueStore)
	{
		sourceStore = pValueStore;
	}

	/**
	 * Only the part before the first "|" names the file, e.g. "orders.dat|x1" gives "orders.dat",
	 * then normalized for the cache.
	 */
	private String getBaseName(String source)
	{
		String s = UrlCodec.decodeUrl(source, Xml.Encoding.UTF_8);
		String[] spl = s.split("\\|");
		String ext = spl[0];
		return app.cache.store.CacheManager.normalizeCacheName(ext);
	}

	private String getSourceExtra(String source)
	{
		String s = UrlCodec.decodeUrl(source, Xml.Encoding.UTF_8);
		String[] spl = s.split("\\|");

		// An extra exists only with exactly one separator: "a|b|c" gives null, and "a|" also gives
		// null because split drops trailing empty strings.
		if (spl.length == 2)
			return spl[1];
		return null;
	}

	public byte[] readSource(String source, boolean writeToCache)
	{
		return readSource(source, writeToCache, true);
	}

	public byte[] readSource(String source, boolean writeToCache, boolean isForProvider)
	{

		Logger.getInstance().logSupport(true, "ReadSource():>>>>> ");
		byte[] bytesToReturn = null;

		if (enabled && ClientStarter.getMode() == ClientStarter.ClientMode.REMOTE)
		{
			// The flags never write to the cache here; the writeToCache argument becomes
			// readFromServer and isForProvider becomes the fresh flag.
			CacheManager.CacheFlags flags = CacheManager.getInstance().new CacheFlags();
			flags.setWriteToCache(false);
			flags.setReadFromServer(writeToCache);
			flags.setFresh(isForProvider);
			bytesToReturn = ServerSession.getInstance().requestBytesWithOptions(source, null, null, false, flags);
			// When the flags report no found entry, the bytes are staged under the temporary name
			// and queued for commit2; otherwise the source store is refreshed right away.
			if (!flags.getFound())
			{
				writeSource(source, bytesToReturn);
				pendingSources.add(source);
			}
			else
				getSourceStore().fetchAndStore(source);
			// With writeToCache the returned bytes are decrypted with the key that parseKeys
			// derives from the source string.
			if (writeToCache)
			{
				Holder<String> key = new Holder<String>(null);
				Holder<String> iv = new Holder<String>(null);
				EncryptedCache.getInstance().parseKeys(source, key, iv);
				String keyVal = key.value;
				String ivVal = iv.value;
				bytesToReturn = EncryptedCache.getInstance().decrypt(bytesToReturn, keyVal);
			}
		}
		else
		{
			// Locally, writeToCache fetches through ClientStarter; without it the method returns
			// null but demands a cached entry, throwing SyncException unchecked when it is
			// missing.
			if (writeToCache)
				bytesToReturn = ClientStarter.fetchData(source, true);
			else
			{
				if (!EncryptedCache.getInstance().existsForKey(source))
					throw sneakyThrow(new SyncException("Some of the required files are missing. Please restart the application when connected to the network."));
			}
			getSourceStore().fetchAndStore(source);

		}
		Logger.getInstance().logSupport(true, "ReadSource():<<<< ");
		return bytesToReturn;
	}

	public void commit2()
	{
		Logger.getInstance().logSupport(true, "Commit():>>>> ");

		String tempNameSplit;
		String tempName;
		String realName;
		boolean allFilesOK = true;
		// The invalid flag is written to disk before any rename, so an interrupted commit leaves
		// InvalidSources=Y for the next SyncStatus to load.
		getSyncStatus().setInvalidSources(true);
		getSyncStatus().writeStatus();

		for (String source : pendingSources)
		{
			tempName = toTempName(getBaseName(source));
			tempNameSplit = EncryptedCache.getInstance().toCachePath(tempName);
			realName = EncryptedCache.getInstance().toCachePath(getBaseName(source));
			String extra = getSourceExtra(source);
			// A source whose temp file is missing or whose modified date differs from its extra is
			// skipped without failing the commit.
			if (isCommitReady(tempNameSplit, extra))
			{
				Logger.getInstance().logSupport(true, "commit(): renaming %1$s", tempName);
				// A failed rename stops the loop, leaving later sources unrenamed and the on-disk
				// status still invalid.
				if (FileUtil.renameFile(tempNameSplit, realName))
				{
					if (extra != null)
						FileUtil.setLastModified2(realName, extra);

					getSourceStore().fetchAndStore(source);
				}
				else
				{
					allFilesOK = false;
					break;
				}
			}
		}
		if (allFilesOK)
		{
			getSyncStatus().reset();
			Logger.getInstance().logSupport(true, "Commit():<<<< ");
		}
		else
		{
			// The message depends on the tablesIncompatible flag, which commit2 itself never sets.
			String errorStr = getSyncStatus().isTablesIncompatible() ?
			        ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorIncompatibleDatasources): 
			        ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorInvalidSources);
			// commit2 declares no checked exception, so callers can catch this only as Exception
			// or Throwable.
			throw sneakyThrow(new SourceCommitException(errorStr, null));
		}
	}

	private String toTempName(String pSource)
	{
		// The suffix goes before the first dot: "orders.dat" becomes "orders_tmp.dat".
		return TextUtils.insertAt(pSource, pSource.indexOf('.'), "_tmp");

	}

	/**
	 * Ready means the temp file exists and, when a modified value is given, the file's
	 * last-modified string matches it.
	 */
	private boolean isCommitReady(String pTempName, String pLMT)
	{
		boolean result;

		result = FileUtil.exists(pTempName);

		try
		{
			if (FileUtil.exists(pTempName))
			{
				if (pLMT != null && !FileUtil.hasSameModifiedDate(FileUtil.getLastModifiedString(pTempName), pLMT))
				{
					result = false;
				}
			}
		}
		catch (Exception e)
		{
			Logger.getInstance().logErrorDetailed(e.getMessage());
			// The try body throws only unchecked exceptions, so this rethrow needs no throws
			// clause.
			throw e;
		}

		return result;
	}

	private void writeSource(String pSource, byte[] pData)
	{
		String tempName = toTempName(getBaseName(pSource));
		String extra = getSourceExtra(pSource);
		// The extra is passed along with the data so the cache write can record it.
		EncryptedCache.getInstance().write(tempName, pData, extra);
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable pThrown) throws T
	{
		// At each call site T is inferred as RuntimeException, so the cast is erased and the
		// original checked exception propagates unchanged; the declared return value is never
		// produced.
		throw (T) pThrown;
	}

}
