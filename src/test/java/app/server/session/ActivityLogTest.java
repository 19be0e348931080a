package app.server.session;

import static org.junit.Assert.assertTrue;

import app.cache.store.CacheManager;
import app.client.ClientManager;
import app.command3.StringScrambler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * With LogClientSequenceForActivityMonitor=Y, the activity logs an earlier run stored (CS<context>.log in
 * the cache's uniRIACache folder) go to the server after the initial answer, and are then deleted;
 * other files in that folder stay.
 */
public class ActivityLogTest extends StandInStart {

	@Test
	public void storedLogsAreSentAndDeleted() throws Exception {
		File properties = properties(null, "<property key=\"LogClientSequenceForActivityMonitor\" val=\"Y\"/>");
		ClientManager.getInstance().parseArguments(new String[] { "/ini=" + properties.getPath() });
		File folder = new File(CacheManager.getUniRiaCacheDir());
		folder.mkdirs();
		File log = new File(folder, "CS7.log"), other = new File(folder, "notes.txt");
		String activity = "<flwmtr_msg><act type=\"T\" id=\"41\" info=\"stored\" time=\" 10:00:00:000\"/></flwmtr_msg>";
		Files.write(log.toPath(), ("<xml id=\"MGDATA\">" + StringScrambler.scramble(activity) + "</xml>").getBytes(StandardCharsets.UTF_8));
		Files.write(other.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		startsOver("okhttp", properties);
		await(() -> !log.exists());
		assertTrue(server.getRequests().stream().anyMatch(r -> r.data != null && r.data.contains(activity)));
		assertTrue(other.exists());
	}
}
