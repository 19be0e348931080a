/*
 * Turns search fields into SearchConditions and then into KeyRange specs for the cursor.
 * addCondition may add up to two conditions per field: a locate one from the field's lower bound
 * and a range one from its value. Both take their index from the given position and, when the
 * context is an IndexSetup, a default upper bound from it. buildRangeList then picks specs by mode
 * and links one DATE/TIME pair through their limits.
 */
package app.incremental.search.model;

import app.db.cursor.model.KeyRange;
import app.form.edit.IndexMapping;
import app.form.edit.IndexSetup;
import app.incremental.search.field.SearchField;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

public class ConditionList
{
	public ConditionList()
	{
		this.conditions = new ArrayList();
	}

	private SearchCondition createCondition(SearchField field, int position)
	{
		SearchCondition condition = new SearchCondition();
		condition.setReversed(field.isModified());

		IndexMapping mapping = this.getContext();
		// Any other IndexMapping, or a null context, leaves the upper bound unset here.
		IndexSetup context = mapping instanceof IndexSetup ? (IndexSetup) mapping : null;

		condition.setIndex(position);
		condition.setDataType(field.getDataType());
		if (context != null)
		{
			condition.setUpperBound(context.getBoundary(condition.getIndex()));
		}

		return condition;
	}


	public final void setContext(IndexMapping context)
	{
		this.context = context;
	}


	public final IndexMapping getContext()
	{
		return this.context;
	}


	public final SearchCondition createLocateCondition(SearchField field, int position)
	{
		SearchCondition condition = null;
		if (field.getLowerBound() != null)
		{
			condition = this.createCondition(field, position);
			condition.setLowerBound(field.getLowerBound());
		}
		return condition;
	}

	public final boolean isRangeEnabled()
	{
		return this.rangeEnabled;
	}

	public final SearchCondition createRangeCondition(SearchField field, int position)
	{
		SearchCondition condition = null;
		if (field.getValue() != null)
		{
			condition = this.createCondition(field, position);
			// Replaces the upper bound that createCondition may have taken from the context.
			condition.setUpperBound(field.getValue());

		}
		return condition;
	}

	public final void addCondition(SearchField field, int position)
	{
		SearchCondition locateCondition = this.createLocateCondition(field, position);
		if (locateCondition != null)
		{
			this.conditions.add(locateCondition);
		}

		SearchCondition rangeCondition = this.createRangeCondition(field, position);
		if (rangeCondition != null)
		{
			this.conditions.add(rangeCondition);
			// Stays true once any field has given a range condition; nothing here resets it.
			this.rangeEnabled = true;
		}

	}

	public final ArrayList<KeyRange> buildRangeList(EnumSet<SearchMode> set)
	{
		ArrayList<KeyRange> ranges = new ArrayList<>();

		//build range query
		Iterator iterator = this.conditions.iterator();
		while (iterator.hasNext())
		{
			SearchCondition condition = (SearchCondition)iterator.next();
			// One condition can yield two specs, the range spec from its lower bound and then the
			// locate spec from its upper bound.
			if (set.contains(SearchMode.RANGE) && condition.getLowerBound() != null)
			{
				ranges.add(condition.buildRangeSpec());
			}

			if (set.contains(SearchMode.LOCATE) && condition.getUpperBound() != null)
			{
				ranges.add(condition.buildLocateSpec());
			}
		}
		this.linkDuplicates(ranges);
		return ranges;
	}


	/**
	 * Finds the first DATE condition whose non-zero offset equals the minutes of some TIME
	 * condition. For example, a date at index 0 with offset 480 and a time at index 2 with 480
	 * minutes give ranges[0] a limit of 3 and ranges[2] a limit of -1. Only that first pair is
	 * linked, and a date offset of zero never links.
	 */
	private void linkDuplicates(ArrayList<KeyRange> ranges)
	{
		for (int i = 0; i < conditions.size(); i++)
		{
			long dateValue = this.conditions.get(i).getDateTicks();
			if (dateValue != 0L)
			{
				Integer duplicate = this.findIndexByValue(dateValue);
				if (duplicate != null)
				{
					ranges.get(i).setLimit(duplicate + 1);
					ranges.get(duplicate).setLimit(-1);
					return;
				}
			}
		}
	}

	private Integer findIndexByValue(long value)
	{
		for (int i = 0; i < this.conditions.size(); i++)
		{
			if (this.conditions.get(i).getTimeMinutes() == value)
			{
				return i;
			}
		}
		return null;
	}

	private ArrayList<SearchCondition> conditions;

	private IndexMapping context;

	private boolean rangeEnabled;
}
