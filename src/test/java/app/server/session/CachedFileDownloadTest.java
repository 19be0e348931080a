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

	/** A task whose window title is operation 272 on "readme.txt" (in expression byte code). */
	private static final String DOWNLOAD_TASK = "<xml id=\"MGDATA\"><command type=\"openurl\" taskid=\"3\" callingtask=\"1\" modal=\"1\"/>"
			+ "<taskxml><task taskid=\"3\" ctl_idx=\"0,0\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
			+ "<exptable><exp id=\"1\" val=\"ARAAAAAAAAwAAAAAAApyZWFkbWUudHh0\"/></exptable><form name=\"Download\"><prop id=\"311\" exp=\"1\"/>"
			+ "<prop id=\"33\" val=\"4\"/><prop id=\"34\" val=\"1\"/><prop id=\"35\" val=\"1\"/><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/>"
			+ "<prop id=\"661\" val=\"1\"/><prop id=\"275\" val=\"1\"/><prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"180\"/><prop id=\"24\" val=\"240\"/>"
			+ "</form></task></taskxml></xml>";

	@Test
	public void aFileAnExpressionNamesIsDownloaded() throws Exception {
		startsOver("okhttp", properties(null, null));
		EmptyWindow window = OfflineStartTest.openWindow();
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 6);
		server.answerNextWith(DOWNLOAD_TASK); // the stand-in's answer to the form's button
		window.getForm().getChildAt(4).performClick();
		EmptyWindow download = OfflineStartTest.openWindow();
		String path = EncryptedCache.getInstance().toCachePath("/files/readme.txt");
		await(() -> path.equals(String.valueOf(download.getTitle())));
		assertTrue(server.getCommands().stream().anyMatch(c -> c.contains("query_type=\"cachedFile\" filepath=\"readme.txt\"")));
	}
}
