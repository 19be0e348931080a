/*
 * Collects a field type, a value and a null flag from named attributes, then passes them to the
 * given AttributeSetter in setArgs.
 */
package app.command2;

import app.links.AttributeSetter;
import app.common.FieldType;
import app.device.xml.XmlParser;

public class AttributeValueAction extends BaseTaskAction {

	public AttributeValueAction() {
		super();
	}

	boolean nullFlag;
	String value;
	FieldType attribute = FieldType.NONE;

	@Override
	public void setArgs(AttributeSetter currentTask) {
		// A set null flag wins over any value or attribute: the setter gets null with
		// FieldType.NONE.
		if (nullFlag){
			currentTask.setAttribute(null, FieldType.NONE);
		} else {
			// A value that was never supplied is sent as an empty string.
			if (value == null)
				value = "";
			currentTask.setAttribute(value, attribute);
		}
	}


	@Override
	public void setAttribute(String attr, String value) {
		if (attr.equals ("null")){
			// Only the number 1 sets the flag; any other number clears it.
			this.nullFlag = XmlParser.parseIntTrimmed(value)==1;
		}
		else if (attr.equals("attr")) {
			// Only the first character selects the field type, so the value must not be empty.
			attribute = FieldType.fromCode(value.charAt(0));
		}
		else if (attr.equals("val")) {
			this.value =  XmlParser.unescape(value);
		}
		else
			super.setAttribute(attr, value);	}

}
