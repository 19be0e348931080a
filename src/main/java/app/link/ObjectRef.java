/*
 * Pairs a control index with an instance number, built directly or parsed from an XML string.
 * parse passes the string to an XmlLoader that drives an ObjectRefParser. Each element the parser
 * receives replaces its stored ref, and the ref is read back afterwards.
 */
package app.link;

import app.common.XmlLoader;

public class ObjectRef {
	public int ctlIndex;     // parsed from the "ctl_idx" attribute
	public int instanceNumber;  // parsed from the "isn" attribute
	
	public ObjectRef(int newCtlIndex, int newInstanceNumber) {
		setCtlIndex(newCtlIndex);
		setInstanceNumber(newInstanceNumber);
	}
	
	public int getCtlIndex() {
		return this.ctlIndex;
	}

	public int getInstanceNumber() {
		return this.instanceNumber;
	}
	
	public String toString() {
		return "{Object Ref: " + this.getCtlIndex() + "," + this.getInstanceNumber() + "}";
	}
	
	/**
	 * private setter for ctlIndex
	 */
	private void setCtlIndex(int value) {
		this.ctlIndex = value;
	}

	/**
	 * private setter for instanceNumber
	 */
	private void setInstanceNumber(int value) {
		this.instanceNumber = value;
	}
	
	public static ObjectRef parse(String urlParam) {
		ObjectRefParser parser = new ObjectRefParser();
		XmlLoader xmlLoader = new XmlLoader(parser);
		xmlLoader.parseString(urlParam);
		// Null if no element reached the parser, because its ref field starts unset.
		return parser.getRef();
	}

}
