/*
 * Opens a task whose title is the value of a cached-file expression, waits until that title is the
 * file's cache path, and checks the cachedFile query that was sent.
 */
package app.server.session;

import static org.junit.Assert.assertTrue;

import app.cache.store.EncryptedCache;

import com.torrazo.core.EmptyWindow;

import org.junit.Test;

/**
 * A file an expression names (the cached-file operation, 272) is asked for with a cachedFile query,
 * which the server answers (stubs/server/example/query.xml) with its URL; the file is fetched and its
 * cache path is the operation's value.
 */
public class CachedFileDownloadTest extends StandInStart {

	@Test
	public void aFileAnExpressionNamesIsDownloaded() throws Exception {
		EmptyWindow download = openTaskTitled("ARAAAAAAAAwAAAAAAApyZWFkbWUudHh0"); // 272 on "readme.txt"
		String path = EncryptedCache.getInstance().toCachePath("/files/readme.txt");
		// String.valueOf turns a title that is not yet set into "null", so the wait keeps polling
		// instead of throwing.
		await(() -> path.equals(String.valueOf(download.getTitle())));
		assertTrue(server.getCommands().stream().anyMatch(c -> c.contains("query_type=\"cachedFile\" filepath=\"readme.txt\"")));
	}
}
