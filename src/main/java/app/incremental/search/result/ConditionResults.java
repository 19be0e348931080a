/*
 * Builds one range spec per supplied condition, in iteration order, from each condition's lower
 * bound. The mode set passed in does not filter anything.
 */
package app.incremental.search.result;

import app.db.cursor.model.KeyRange;
import app.incremental.search.model.SearchCondition;
import app.incremental.search.model.SearchMode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

public class ConditionResults implements RangeProvider
{
	private Iterable<SearchCondition> conditions;

	public ConditionResults(Iterable<SearchCondition> searchConditions)
	{
		this.conditions = searchConditions;
	}

	@Override
	public final ArrayList<KeyRange> collectRanges(EnumSet<SearchMode> set)
	{
		ArrayList<KeyRange> ranges = new ArrayList();
		Iterator iterator = this.conditions.iterator();

		while (iterator.hasNext())
		{
			SearchCondition condition = (SearchCondition) iterator.next();
			// Every condition must have a lower bound, since buildRangeSpec dereferences it.
			ranges.add(condition.buildRangeSpec());
		}

		return ranges;
	}
}
