package app.link;

import app.command3.XmlParser;

import com.prirara.java.elemnts.NamedValuesList;

// builds an ObjectRef from the "ctl_idx" and "isn" attributes of a parsed element
public class ObjectRefParser extends XmlParser {
	
	private ObjectRef ref;
	
	public ObjectRef getRef() {
		return ref;
	}
	
	private void setRef(ObjectRef value) {
		ref = value;
	}
	
	/**
	 * Every pushed element replaces the ref, so the last element parsed wins.
	 */
	public void pushElement(String elementName, NamedValuesList attributes) {
		super.pushElement(elementName, attributes);
		// A missing or non-numeric attribute makes parseInt throw NumberFormatException.
		int ctlIndex = Integer.parseInt(attributes.getJoinedValues("ctl_idx"));
		int isn = Integer.parseInt(attributes.getJoinedValues("isn"));
		this.setRef(new ObjectRef(ctlIndex, isn));
	}
}
