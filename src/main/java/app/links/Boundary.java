/*
 * Describes a range filter over values of one field type and length, with lower and upper bounds
 * given by expression ids. resolve must run before matches or the value getters. It evaluates both
 * expressions, trims the lower text, and for text types completes the bounds with fill characters
 * and converts wildcards. matches then tests a value against the resolved bounds by expression
 * comparison, with separate rules for nulls.
 */
package app.links;

import app.common.TextUtils;
import app.common.FieldType;
import app.expression.Expression;
import app.expression.ExpressionEvaluator;
import app.gui.subform.Task;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.ValueFormatter;

public class Boundary {

	private int index;
	private int field; // length used to evaluate the boundary values
	private ExpressionValue lowerValue;
	private ExpressionValue upperValue;
	private Expression lowerRef;
	private Expression upperRef;
	private boolean lowerOpen;
	private boolean upperOpen;
	private boolean adjustable;
	private FieldType type;

	public Boundary(Task table, int lowerRef, int upperRef, FieldType type, int length) {
		// The index defaults to -1.
		this(table, lowerRef, upperRef, type, length, -1);
	}

	// tells if the lower value ends with a wildcard character
	private boolean hasWildcard() {
		String[] wc = { "*", "?" };
		boolean hasWildcard = false;
		// Reads lowerValue, so it is valid only after resolve has set it; a null lower value never
		// counts as having a wildcard.
		if (!lowerValue.getNullFlag()) { // no check for wildcards if value is NULL
			String value = lowerValue.getText();
			for (int i = 0; i < wc.length; i++)
				if (value.endsWith(wc[i]) || value.endsWith(wc[i])) {
					hasWildcard = true;
					break;
				}
		}
		return hasWildcard;
	}

	protected int getIndex() {
		return this.index;
	}

	public boolean isUpperOpen() {
		return upperOpen;
	}

	public boolean isLowerOpen() {
		return lowerOpen;
	}

	protected FieldType getType() {
		return this.type;
	}

	/**
	 * Will return true for 1 valued boundaries whose value can be expanded (string).
	 * 
	 * @return
	 */
	public boolean isAdjustable() {
		return adjustable;
	}

	public ExpressionValue getUpperValue() {
		return upperValue;
	}

	public ExpressionValue getLowerValue() {
		return lowerValue;
	}

	public boolean hasUpper() {
		return upperRef != null;
	}

	public boolean hasLower() {
		return lowerRef != null;
	}

	/**
	 * Returns true if the boundary contains only one value
	 * 
	 * @return whether the boundary is made of only one value
	 * 
	 */
	public boolean isSingleValued() {
		// Single-valued means both bounds use the same expression id. For alpha and unicode types,
		// a trailing * or ? on the lower value makes it a range instead.
		boolean result;

		result = (hasUpper() && hasLower());
		result = result && (lowerRef.getId() == upperRef.getId());
		if (result && ((type == FieldType.ALPHA) || (type == FieldType.UNICODE))) {
			result = !hasWildcard();
		}
		return result;
	}

	@Override
	public String toString() {
		return String.format("{{Boundary: {%s}-{%s}, {%s}, {%d}}}", lowerRef, upperRef, type, field);
	}

	public Boundary(Task table, int lowerRef, int upperRef, FieldType type, int length, int index) {
		super();
		this.type = type;
		this.field = length;
		this.index = index;
		// An expression id of -1 leaves that bound absent, so hasLower or hasUpper returns false.
		if (lowerRef != -1)
			this.lowerRef = table.getExpression(lowerRef);
		if (upperRef != -1)
			this.upperRef = table.getExpression(upperRef);
	}

	/**
	 * Evaluates the lower and upper values from their expressions
	 * 
	 * @param requiresPrefix
	 *            - tells if the text values should be completed by ValueFormatter.createValue
	 */
	public void resolve(boolean requiresPrefix) {
		boolean isNull;

		try {
			String str;
			if (hasLower()) {
				str = lowerRef.getValue(getType(), field);

				if (str != null)
					str = com.prirara.java.elemnts.TextUtils.trim(str, new Character[0]);

				isNull = str == null;
				lowerValue = new ExpressionValue(getType(), isNull, str);
				adjustable = isSingleValued();
				if (!lowerValue.getNullFlag() && ((lowerValue.getType() == FieldType.ALPHA) || (lowerValue.getType() == FieldType.UNICODE))) {
					if (requiresPrefix) {
						lowerValue.setText(ValueFormatter.createValue(lowerValue.getText(), lowerValue.getType(), '\0', field).toString());
						adjustable = false;
					}
					lowerValue.setText(TextUtils.convertWildcards(lowerValue.getText(), field, '\0'));
				}
				lowerOpen = lowerRef.isOpen();
			}
			if (hasUpper()) {
				str = upperRef.getValue(getType(), field);
				isNull = str == null;
				upperValue = new ExpressionValue(getType(), isNull, str);
				if (!upperValue.getNullFlag() && ((upperValue.getType() == FieldType.ALPHA) || (upperValue.getType() == FieldType.UNICODE))) {
					if (requiresPrefix) {
						upperValue.setText(ValueFormatter.createValue(upperValue.getText(), upperValue.getType(), '\uffff', field).toString());
					}
					upperValue.setText(TextUtils.convertWildcards(upperValue.getText(), field, '\uffff'));
				}
				upperOpen = upperRef.isOpen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null value matches when either resolved bound is null. Otherwise a non-null value must be
	 * at or above the lower bound and at or below the upper bound, and a bound fails whenever only
	 * one side is null. E.g. with bounds "B" and "D", "C" matches and "E" fails the upper check.
	 * Comparison errors count as no match.
	 */
	public boolean matches(String value, boolean isNull) {
		boolean result = false;

		ExpressionValue ov = new ExpressionValue(getType(), isNull, value);
		if (ov.getNullFlag() && ((hasLower() && lowerValue.getNullFlag()) || (hasUpper() && upperValue.getNullFlag()))) {
			result = true;
		} else {

			result = !hasLower();
			if (!result)
				if ((!lowerValue.getNullFlag()) && (!ov.getNullFlag()))
					try {
						result = ExpressionEvaluator.compareValues(null, ov, lowerValue, true) >= 0;
					} catch (Exception e) {
						result = false;
					}
				else
					result = ov.getNullFlag() == lowerValue.getNullFlag();

			if (hasUpper() && result)
				if ((!upperValue.getNullFlag()) && (!ov.getNullFlag()))
					try {
						result = ExpressionEvaluator.compareValues(null, ov, upperValue, true) <= 0;
					} catch (Exception e) {
						result = false;
					}
				else
					result = ov.getNullFlag() == upperValue.getNullFlag();
		}
		return result;
	}
}
