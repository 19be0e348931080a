/*
 * A map of parameter changes written under the tag name globalParamChanges, keyed by names that
 * are trimmed and upper-cased.
 */
package app.expression;

import app.command3.ParamMap;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;

public class ParamChanges extends ParamMap<ParamChange>{

	public ParamChanges() {
		tagName = "globalParamChanges";
	}

	public final void addChange(String name, ExpressionValue expressionResult) {
		// A null result removes the key instead of storing it; for example, addChange(" price ",
		// v) stores or removes PRICE.
		if (expressionResult.getNullFlag()) {
			super.remove(name.trim().toUpperCase());
		}
		else {
			super.put(name.trim().toUpperCase(), new ParamChange(expressionResult));
		}
	}

	public ParamChange find(String name){
		try{
			return super.get(name.trim().toUpperCase());
		}
		catch(Exception e){
			return null;
		}
	}
	
	@Override
	protected ParamChange newValue() {
		return new ParamChange();
	}
}
