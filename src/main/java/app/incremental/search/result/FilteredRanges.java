/*
 * Combines the ConditionList's specs with externally set lists of range and locate specs,
 * appending them in that order when the requested modes include them.
 */
package app.incremental.search.result;

import app.dataview.RowController;
import app.db.cursor.model.KeyRange;
import app.incremental.search.model.ConditionList;
import app.incremental.search.model.SearchMode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FilteredRanges implements RangeProvider
{

	public FilteredRanges(ConditionList conditionSource, RowController rowController)
	{
		this.conditionSource = conditionSource;
	}

	@Override
	public final ArrayList<KeyRange> collectRanges(EnumSet<SearchMode> set)
	{
		ArrayList<KeyRange> ranges = new ArrayList<>();
		ArrayList<KeyRange> allRanges;
		// When locate items are present, the list's own locate specs are left out and its RANGE
		// specs are built even if RANGE was not requested. If LOCATE is also missing from the
		// modes, no locate spec is returned at all.
		if (locateItems != null && locateItems.size() != 0)
		{
			allRanges = this.conditionSource.buildRangeList(EnumSet.of(SearchMode.RANGE));
		}
		else
		{
			allRanges = this.conditionSource.buildRangeList(set);
		}

		if (set.contains(SearchMode.RANGE) && this.rangeItems != null)
		{
			allRanges.addAll(this.rangeItems);
		}

		if (set.contains(SearchMode.LOCATE) && this.locateItems != null)
		{
			allRanges.addAll(this.locateItems);
		}
		return allRanges;
	}

	private ConditionList conditionSource;
	public List<KeyRange> locateItems;
	public List<KeyRange> rangeItems;
}
