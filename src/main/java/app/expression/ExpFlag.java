package app.expression;

import com.torrazo.unipaas.management.gui.ValueFormatter;
import app.common.FieldType;
import app.device.xml.XmlParser;
import app.gui.subform.Task;

/**
 *
 * This class extends boolean flag of a control object. It also allows defining dynamic expression 
 * according a flag type of the created object. 
 */
public class ExpFlag {

	private Expression expression;
	private boolean flag;

	/**
	 * Sets the flag to the given initial value and the expression to null
	 */
	public ExpFlag(boolean initialFlag) {
		flag = initialFlag;
		expression = null;
	}

	/**
	 * Updates an expression associated with the object. It accepts a tag value as a string. 
	 * @param tagValue - optionally a tag value or 'Y'/'N'
	 */
	public final void setFromTag(Task row, String tagValue) {
		// 'Y' and 'N' set the flag directly; any other value is parsed as an expression id, and
		// the expression is looked up only when a row is given.
		if (tagValue.charAt(0) == 'Y')
			flag = true;
		else if (tagValue.charAt(0) == 'N')
			flag = false;
		else {
			int expId = XmlParser.parseIntTrimmed(tagValue);
			if (row != null)
				expression = row.getExpression(expId);
		}
	}
	
	/**
	 * @return true for a static expression case only
	 */
	public final boolean isExpressionStatic() {
		return expression != null && expression.isStatic();
	}
	
	/**
	 * Gets a flag. If an expression is defined, computes a value of expression to the target flag type. Returns the flag or the computed result.
	 */
	public final boolean getFlag() {
		// An attached expression takes precedence over the stored flag.
		if (expression != null)
			return ValueFormatter.isTrueFlag(expression.getValue(FieldType.BOOLEAN, 0));
		return flag;
	}
}
