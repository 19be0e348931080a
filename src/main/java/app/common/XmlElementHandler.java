/*
 * Adapts SAX callbacks to an XmlParser listener: startElement gathers attributes into one reused
 * NamedValuesList and calls pushElement, character chunks accumulate in text, and endElement hands
 * the trimmed text to the listener and resets it. Listener exceptions are caught so parsing goes
 * on.
 */
package app.common;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.command3.XmlParser;
import com.prirara.java.elemnts.NamedValuesList;

public class XmlElementHandler extends DefaultHandler {
	private XmlParser listener;
	String text = "";
	NamedValuesList attrs;
	boolean decodeValues = false;

	public XmlElementHandler(XmlParser listener) { 
		this.listener = listener;
		attrs = new NamedValuesList();
	}


	@Override
	public void startDocument() { }

	@Override
	public void endDocument() { }

	/**
	 * Every chunk is appended. The accumulated text is trimmed once the element ends,
	 * so spaces between chunks are kept.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (length > 0)
			text += new String(ch, start, length);
		// A buffer holding only a newline or carriage return is reset, so lone line breaks between
		// tags are dropped.
		if (this.text.equals("\n") || this.text.equals("\r"))
			this.text = "";

	}

	@Override
	public void endElement(String ns, String name, String qName) {
		try {
			listener.endElement(name, text.trim());
		} catch (Exception ex) { }
		text = "";
	}

	@Override
	public void startElement(String ns, String name, String qName,Attributes attributes) {
		int attrLength = attributes.getLength();
		text = "";
		int length = attributes.getLength();
		boolean isEmptyElement = false;
		if (length > 0) {
			for (int i = 0; i < attributes.getLength(); i++) {
				String value = decodeValues ? com.prirara.java.elemnts.TextUtils.decodeUnicodeEscapes(attributes.getValue(i)) : attributes.getValue(i);
				attrs.addValue(attributes.getQName(i), value);
			}
		} else {
			// No attributes and an empty local name count as an empty element, closed at once with
			// empty text.
			isEmptyElement = name.length() == 0;
		}
		try {
			listener.pushElement(name, attrs);
		} catch (Exception e) { e.printStackTrace(); }
		// The same list is cleared and reused for the next element, so a reference kept by the
		// listener sees it emptied.
		attrs.clear();
		if (isEmptyElement) {
			try {
				listener.endElement(name, "");
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

}
