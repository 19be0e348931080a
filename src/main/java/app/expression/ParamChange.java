/*
 * An expression value that is read from and written as a parameter tag. resolve parses the tag at
 * the reader position into a type, null flag and value, or signals deletion. getName writes the
 * attr, len and value text in the same layout.
 */
package app.expression;

import app.client.ClientManager;
import app.command3.ParseResult;
import app.command3.Resolver;
import app.common.FieldType;
import app.device.xml.XmlParser;
import app.field.Record;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;
import com.prirara.java.elemnts.TextUtils;

public class ParamChange extends ExpressionValue implements Resolver {

	public ParamChange() {
		super();
	}

	public ParamChange(ExpressionValue expressionResult) {
		copyFrom(expressionResult);
	}

	@Override
	public final ParseResult resolve(String tagName, XmlParser reader) {
		// Attributes are searched only up to the next "/>", so an attr or removed in a later tag
		// is ignored.
		int closeBraceIdx = reader.getXml().indexOf("/>", reader.getPosition());
		int tagLen = closeBraceIdx - reader.getPosition();
		int attrIdx = TextUtils.indexOfInRange(reader.getXml(), "attr", reader.getPosition(), tagLen); //searching only inside this tag
		String value;
		FieldType type = FieldType.NONE;
		boolean nullFlag = false;

		if (-1 == attrIdx) {
			//if there is no attribute, then the param value is null.
			int removedIdx = TextUtils.indexOfInRange(reader.getXml(), "removed", reader.getPosition(), tagLen);
			// Parsing the value written by the server for removed params
			if (-1 != removedIdx) {
				return ParseResult.DELETE;
			}

			// Without attr or removed, the parameter is null-valued and the reader position does
			// not move.
			nullFlag = true;
			value = null;
		} else {
			attrIdx += "attr=\""/*Skipping prefix*/.length();
			// The type is the single character right after attr=".
			String typeStr = reader.getXml().substring(attrIdx, attrIdx + 1);
			int lenStartIdx = reader.getXml().indexOf("len", attrIdx) + "len=".length();
			// The length runs from after "len=" to the next space: attr="A" len=5 value="hello"
			// gives type code 'A', length 5 and raw value hello.
			int lenEndIdx = reader.getXml().indexOf(" ", lenStartIdx);
			String lenStr = reader.getXml().substring(lenStartIdx,lenEndIdx);
			int len = XmlParser.parseIntTrimmed(lenStr);
			int valueStartIdx = reader.getXml().indexOf("value", lenStartIdx) + "value=\"".length();
			// Exactly len characters are taken, so the value may contain quotes or spaces; the
			// reader stops right after them.
			String rawValue = reader.getXml().substring(valueStartIdx, valueStartIdx + len);
			type = FieldType.fromCode(typeStr.charAt(0));
			value = Record.formatForType(rawValue,type);
			reader.setPosition(valueStartIdx + len);
		}

		super.initialize(type, nullFlag, value);
		return ParseResult.TOUPPER;
	}

	@Override
	public final String getName() {
		String expResult = "attr=\"" + getType() + "\" ";
		// isSingle is true at debug level 1 or lower.
		final boolean isSingle = (ClientManager.getInstance().getEnvironment().getDebugLevel() <= 1);
		// Only blob vectors pass their cells type; other types pass SKIP.
		FieldType elementType = (getType() == FieldType.BLOB_VECTOR ? getInfo().getCellsType() : FieldType.SKIP);
		String resultStr = Record.encodeFieldValue(asString(), getType(), elementType, isSingle);
		// len counts the encoded text, which resolve uses to cut the value back out.
		expResult += "len=" + resultStr.length() + " ";
		expResult += "value=\"" + resultStr + "\"";
		return expResult;
	}
}
