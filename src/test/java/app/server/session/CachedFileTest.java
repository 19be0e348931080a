package app.server.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.bridge.CallbackHub;
import app.cache.store.EncryptedCache;
import app.client.ClientManager;
import app.common.ProcessState;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A file the server names as cached (its initial answer's cachedFile) is fetched once, kept by
 * EncryptedCache as the server sent it, and taken from the cache the second time.
 */
public class CachedFileTest extends StandInStart {

	@Test
	public void aCachedFileIsFetchedOnce() throws Exception {
		startsOver("okhttp", properties(null, null));
		await(() -> ClientManager.getInstance().getState() == ProcessState.EXECUTING); // the initial answer is read
		Task task = DataManager.getInstance().getMainData().getTask(0);
		String path = CallbackHub.decorateName("readme.txt", task); // a control's file name goes so
		assertEquals(EncryptedCache.getInstance().toCachePath("/files/readme.txt"), path);
		// The second call must give the same path without fetching again, which the count of GET
		// requests below confirms.
		assertEquals(path, CallbackHub.decorateName("readme.txt", task));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/example/files/readme.txt").toPath()),
				Files.readAllBytes(new File(path).toPath()));
		long fetches = server.getRequests().stream()
				.filter(r -> r.method.equals("GET") && r.path.equals("/files/readme.txt")).count();
		assertEquals(1, fetches);
	}
}
