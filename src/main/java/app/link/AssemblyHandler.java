/*
 * XML handler that matches the "assembly" element but takes no action for it.
 */
package app.link;

import app.command3.XmlParser;

import com.prirara.java.elemnts.NamedValuesList;

public class AssemblyHandler extends XmlParser {

	@Override
	public void pushElement(String elementName, NamedValuesList attributes) {
		if (elementName.equals("assembly")) {
		}
	}
}
