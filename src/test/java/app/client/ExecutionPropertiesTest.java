/*
 * Tests how XML properties are parsed and written back, and how the client reads a properties file
 * and arguments and reports missing mandatory keys.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.command3.XmlProperties;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.SplashScreenActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The execution properties the client starts from, and its check of the mandatory keys. */
@RunWith(RobolectricTestRunner.class)
public class ExecutionPropertiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void propertiesAreReadByKeyAndWrittenBack() {
		XmlProperties props = new XmlProperties();
		// Values come both from a val attribute and from element text. The input ends with a
		// malformed property, which must be skipped without losing the ones before it.
		props.parseXmlUtf8("<properties><property key=\"AppName\" val=\"Demo &amp; Co\"/>"
				+ "<property key=\"note\">text value</property><property key=\"port\">8</property>"
				+ "<property key=\"firm\">Smith &amp; Sons</property><property key=\"bad\"</properties>");
		// Keys match whatever their case, and entities such as &amp; come back decoded.
		assertEquals("Demo & Co", props.lookup("appname"));
		assertEquals("text value", props.lookup("NOTE"));
		assertEquals("8", props.lookup("port"));
		assertEquals("Smith & Sons", props.lookup("firm"));
		assertNull(props.lookup("bad"));

		// Writing the properties back and parsing them again must give the same values, so the
		// ampersand has to survive the round trip.
		StringBuilder xml = new StringBuilder();
		props.appendXml(xml);
		XmlProperties again = new XmlProperties();
		again.parseXmlUtf8(xml.toString());
		assertEquals("Demo & Co", again.lookup("appname"));
		assertEquals("text value", again.lookup("note"));
	}

	@Test
	public void aMissingMandatoryKeyIsFound() throws Exception {
		// the launcher activity registers itself before the client reads its arguments
		CoreApplication.getInstance().SetMainAct(Robolectric.buildActivity(SplashScreenActivity.class).get());
		// The file holds four keys but no protocol, and the test expects that to count as a
		// missing mandatory key.
		File file = folder.newFile("execution.properties");
		Files.write(file.toPath(), ("<properties><property key=\"appname\" val=\"Demo\"/>"
				+ "<property key=\"prgname\" val=\"Main\"/><property key=\"requester\" val=\"/app/run/\"/>"
				+ "<property key=\"server\" val=\"localhost\"/></properties>").getBytes(StandardCharsets.UTF_8));
		ClientManager client = ClientManager.getInstance();

		// The /ini= argument points the client at the properties file.
		assertTrue(client.parseArguments(new String[] { "/ini=" + file.getPath() }));
		assertEquals("Demo", client.getAppName());
		assertTrue(client.hasMissingConfig());

		// A later argument adds the protocol, after which nothing is missing. The requester comes
		// back without its slashes: '/app/run/' gives 'app/run'.
		client.parseArguments(new String[] { "protocol=http" });
		assertFalse(client.hasMissingConfig());
		assertEquals("app/run", client.getRequester());
	}
}
