/*
 * Stores key/value pairs, read from and written as a properties XML element, and lowercases keys
 * on every set, add, get and remove so lookups ignore case. Parsing turns the string back into
 * bytes and feeds them to XmlParser with this object as the listener, and onResult stores each
 * property element. appendXml writes the same shape back, which saveToFile passes to FileUtil and
 * the file constructor reads.
 */
package app.command3;

import android.util.Xml;

import app.common.Listener;
import app.common.Logger;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Represents list of key=val pairs. This list can be stored/loaded from xml
 * file
 * 
 */
public class XmlProperties extends NamedValuesList implements Listener {
    /**
     * Encoding and parse failures are printed or logged and not rethrown, so properties stored
     * before the failure remain.
     */
    public final void parseXml(String xmlData, String encoding) {
	XmlParser handler = new XmlParser(this);
	try {
	    handler.parseBytes(xmlData.getBytes(encoding), true);
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	} catch (RuntimeException e) {
	    Logger.getInstance().logException(e);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public final void parseXmlUtf8(String xmlData) {
	parseXml(xmlData, Xml.Encoding.UTF_8.toString());
    }

    public void saveToFile(String fileName) {
	StringBuilder sb = new StringBuilder();
	appendXml(sb);
	try {
	    FileUtil.writeBytes(fileName, sb.toString().getBytes(Xml.Encoding.UTF_8.toString()));
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}
    }

    public XmlProperties(String fileName) {
	super();
	byte[] xmlData = FileUtil.readFileBytes(fileName, "");
	try {
	    // The file bytes are decoded as UTF-8 here and re-encoded as UTF-8 by parseXml.
	    parseXml(new String(xmlData, 0, xmlData.length, Xml.Encoding.UTF_8.toString()), Xml.Encoding.UTF_8.toString());
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}
    }

    public XmlProperties() {
	super();
    }

    @Override
    public final XmlProperties clone() {
	// Each entry is copied as its joined value, so the copy holds one value per name.
	XmlProperties r = new XmlProperties();
	for (NamedValues item : asList()) {
	    r.setValue(item.getName(), item.joinValues());
	}
	return r;
    }

    @Override
    public final void onResult(String tagName, String text, NamedValuesList params) {
	if (tagName.equals("property")) {
	    String key = params.getJoinedValues("key");
	    // Element text takes precedence; the val attribute is used only when the text is null or
	    // empty.
	    String value = TextUtils.isNullOrEmpty(text) ? params.getJoinedValues("val") : text;
	    setValue(key, value);
	}
    }

    public final void appendXml(StringBuilder xml) {
	xml.append("<properties>");
	for (NamedValues item : asList()) {
	    String name = item.getName();
	    String value = lookup(name);
	    xml.append("\n<property");

	    xml.append(" key=" + "\"" + name + "\"");

	    // CDATA-wrapped values are written as element text, so a later parse returns them through
	    // the text branch of onResult; other values go in val with Unicode escapes applied.
	    if (value.startsWith("<![CDATA[") && value.endsWith("]]>")) {
		xml.append(">\n");
		xml.append(value + "\n");
		xml.append("</property>");
	    } else {
		xml.append(" val=" + "\"" + TextUtils.encodeUnicodeEscapes(value) + "\"");
		xml.append("/>");
	    }
	}
	xml.append("\n</properties>");
    }

    public final String lookup(String name) {
	return getJoinedValues(name);
    }

    /**
     * Sets a flag property: its value is "true", the text the flag getters compare with.
     */
    public final void addFlag(String name) {
	setValue(name, Boolean.toString(true));
    }

    @Override
    public void addValue(String name, String Value) {
	// Lowercasing with Locale.getDefault() makes the stored key depend on the device locale.
	super.addValue(name.toLowerCase(Locale.getDefault()), Value);
    }

    @Override
    public void setValue(String name, String Value) {
	super.setValue(name.toLowerCase(Locale.getDefault()), Value);
    }

    @Override
    public String getJoinedValues(String name) {
	return super.getJoinedValues(name.toLowerCase(Locale.getDefault()));
    }

    /**
     * Removal lowercases the key like the members above.
     */
    public final void removeValue(String name) {
	removeByName(name.toLowerCase(Locale.getDefault()));
    }

}
