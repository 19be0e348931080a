/*
 * STAND-IN for Android's charset name lookup (ICU), which matches names ignoring '_' and '-':
 * the code names charsets by android.util.Xml.Encoding.toString() ("UTF_8"), which Android
 * accepts and the JVM does not. Registered for the tests in
 * src/test/resources/META-INF/services/java.nio.charset.spi.CharsetProvider.
 */
package charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

public class AndroidCharsetNames extends CharsetProvider
{
	@Override
	public Iterator<Charset> charsets()
	{
		return Collections.<Charset>emptyIterator();
	}

	@Override
	public Charset charsetForName(String name)
	{
		String dashed = name.replace('_', '-');
		return dashed.equals(name) || !Charset.isSupported(dashed) ? null : Charset.forName(dashed);
	}
}
