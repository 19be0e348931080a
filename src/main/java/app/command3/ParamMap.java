/*
 * Records in keyOrder the names changed through put or remove, so toXml emits only those changes
 * and then clears them. Reading goes the other way: handleTag recognises the opening and closing
 * tags named by tagName, and parseParams makes a value per param element with newValue and lets it
 * resolve itself. Entries stored while parsing bypass keyOrder, so toXml does not report them.
 */
package app.command3;

import app.client.ClientManager;
import app.common.Logger;

import java.util.ArrayList;

public abstract class ParamMap<TValue extends Resolver> extends KeyedMap<TValue> {

    protected ArrayList<String> keyOrder = new ArrayList<String>();
    protected String tagName;

    public final void put(String name, TValue value,
	    boolean trackKey) {
	if (trackKey && !keyOrder.contains(name)) {
	    keyOrder.add(name);
	}
	super.put(name, value);
    }

    @Override
    public void remove(String name) {
	// Removed names stay in keyOrder so toXml can mark them removed.
	if (!keyOrder.contains(name)) {
	    keyOrder.add(name);
	}
	super.remove(name);
    }

    /**
     * For tagName "params" and keyOrder holding "a" with no entry, the result is <params><param
     * name="a" removed="Y"></params>; an empty keyOrder yields an empty string.
     */
    public final String toXml() {
	StringBuilder sb = new StringBuilder();

	if (keyOrder.size() > 0) {
	    sb.append("<" + tagName + ">");

	    for (String name : keyOrder) {
		sb.append("<param name=\"" + app.device.xml.XmlParser.escape(name) + "\" ");
		if (entries.containsKey(name)) {
		    sb.append(entries.get(name).getName());
		} else {
		    sb.append("removed=\"Y\"");
		}
		sb.append(">");
	    }

	    sb.append("</" + tagName + ">");
	}
	keyOrder.clear();
	return sb.toString();
    }

    @Override
    public void put(String name, TValue value) {
	if (!keyOrder.contains(name)) {
	    keyOrder.add(name);
	}
	super.put(name, value);
    }

    protected abstract TValue newValue();

    public final void parseAll() {
	while (handleTag(ClientManager.getInstance().getXmlReader().readTagName(),
		ClientManager.getInstance().getXmlReader()))
	    ;
    }

    public final boolean handleTag(String tagName2, app.device.xml.XmlParser xmlReader) {
	if (tagName2 == null)
	    return false;

	if (tagName2.equals(tagName)) {
	    xmlReader.skipTagEnd();
	    parseParams(xmlReader);
	} else if (tagName2.equals("/" + tagName)) { // </params>
	    keyOrder.clear();
	    xmlReader.skipTagEnd();
	    return false;
	} else {
	    Logger.getInstance().logErrorDetailed("There is no such tag in MirrorPrmMap.mirrorFromXML(): " + tagName2);
	    return false;
	}
	return true;
    }

    public final void parseParams(app.device.xml.XmlParser xmlReader) {
	for (String name = xmlReader.readTagName(); name.equals("param"); name = xmlReader.readTagName()) {

	    // The name attribute is found by searching the raw XML text from the reader's position,
	    // and the name is the text up to the next quote, trimmed.
	    int pos1 = xmlReader.getXml().indexOf("name=\"", xmlReader.getPosition()) + "name=\"".length();
	    xmlReader.setPosition(pos1);

	    int pos2 = xmlReader.getXml().indexOf("\"", pos1);
	    name = xmlReader.readText(pos2);
	    name = name.trim();

	    xmlReader.setPosition(pos2);

	    TValue pv = newValue();

	    ParseResult parseResult = pv.resolve(name, xmlReader);

	    // FAILED results store nothing.
	    switch (parseResult) {
	    case OK:
		entries.put(name, pv);
		break;
	    case TOUPPER:
		entries.put(name.toUpperCase(), pv);
		break;
	    case DELETE:
		entries.remove(name);
		break;
	    default:
		// nothing to do for now
		break;
	    }
	    xmlReader.skipTagEnd();
	}
    }
}
