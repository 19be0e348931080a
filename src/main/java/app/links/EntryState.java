/*
 * Extends EntryInfo with the entry's id, link mode, evaluation condition, start field and two
 * flags.
 */
package app.links;

import app.common.OperationType;
import app.common.TargetType;

public interface EntryState extends EntryInfo 
{
	int getId();

	OperationType getLinkMode();

	TargetType getEvalCondition();

	int getLinkBeginAfterField();
	
	boolean hasNoId();
	
	boolean hasExpression();
}
