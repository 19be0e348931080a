/*
 * Builds a ConditionCheck for the task given at construction from each parsed element's "ditidx"
 * attribute.
 */
package app.links;

import app.command3.XmlParser;
import app.gui.subform.Task;
import com.prirara.java.elemnts.NamedValuesList;

public class DitHandler extends XmlParser 
{
	
	private ConditionCheck condition;
	private Task context;
	
	public DitHandler(Task task) {
		this.context = task;
	}

	public final ConditionCheck getCondition()
	{
		return condition;
	}
	
	private void setCondition(ConditionCheck value)
	{
		condition = value;
	}
	
	@Override
	public void pushElement(String key, NamedValuesList list) 
	{
		// Each element replaces the previous condition, so only the last one is kept. A
		// non-numeric value makes parseInt throw NumberFormatException.
		String valIdxStr = list.getJoinedValues("ditidx");
		int idx = Integer.parseInt(valIdxStr);
		setCondition(new ConditionCheck(context, idx));
	}
}
