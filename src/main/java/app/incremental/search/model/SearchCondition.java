/*
 * Holds one search condition for an index segment, with its position, data type, reversed flag and
 * two Boundary objects, and turns either boundary into a KeyRange. buildRangeSpec reads the lower
 * bound and buildLocateSpec reads the upper bound. Each resolves its boundary first and then
 * builds the two ends of the spec through buildRangeFilter, rangeKind and buildValueHolder. The
 * DATE and TIME accessors expose the data value so that ConditionList can pair matching
 * conditions.
 */
package app.incremental.search.model;

import app.common.FieldType;
import app.common.TextWidth;
import app.db.cursor.model.BoundaryValue;
import app.db.cursor.model.FieldValue;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.RangeType;
import app.db.schema.DbField;
import app.links.Boundary;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;

public class SearchCondition
{

	public final void setIndex(int index)
	{
		this.index = index;
	}

	public final void setLowerBound(Boundary lowerBound)
	{
		this.lowerBound = lowerBound;
	}

	public final DbField getDataValue()
	{
		return this.dataValue;
	}

	public final int getIndex()
	{
		return this.index;
	}

	public final boolean isReversed()
	{
		return this.reversed;
	}

	public final long getDateTicks()
	{
		// Zero stands for no date: it is returned for any non-DATE type or when no data value is
		// set, and ConditionList skips zero.
		long ticks = 0L;
		if (this.getDataType() == FieldType.DATE && this.getDataValue() != null)
		{
			ticks = this.getDataValue().getOffset();
		}
		return ticks;
	}

	public final Boundary getUpperBound()
	{
		return this.upperBound;
	}

	public final Boundary getLowerBound()
	{
		return this.lowerBound;
	}

	public final FieldType getDataType()
	{
		return this.dataType;
	}

	public final int getTimeMinutes()
	{
		int minutes = 0;
		DbField data = this.getDataValue();
		if (this.getDataType() == FieldType.TIME && data != null)
		{
			minutes = data.getNumber();
		}

		return minutes;
	}

	public final void setUpperBound(Boundary upperBound)
	{
		this.upperBound = upperBound;
	}

	//create range query from condition settings
	public final KeyRange buildRangeSpec()
	{
		// Requires a lower bound, because it is dereferenced below; ConditionList calls this only
		// when one is set.
		KeyRange spec = new KeyRange();
		spec.setIndex(this.getIndex());
		// A range spec always resolves with false, while buildLocateSpec passes the inverse of the
		// reversed flag.
		this.getLowerBound().resolve(false);

		//padding character for the upper end of the range
		int marker = TextWidth.isJapanese() ? '\uFFEE' : '\u7FFF';

		spec.setLower(this.buildRangeFilter(this.getLowerBound().hasLower(), this.getLowerBound().isAdjustable(),
											this.getLowerBound().getLowerValue(), (char) 0, this.getLowerBound().isLowerOpen()));
		spec.setUpper(this.buildRangeFilter(this.getLowerBound().hasUpper(), this.getLowerBound().isAdjustable(),
											this.getLowerBound().getUpperValue(), (char) marker, this.getLowerBound().isUpperOpen()));
		return spec;
	}

	public final void setReversed(boolean reversed)
	{
		this.reversed = reversed;
	}

	public final void setDataType(FieldType dataType)
	{
		this.dataType = dataType;
	}

	public final void setDataValue(DbField dataValue)
	{
		this.dataValue = dataValue;
	}

	//create locate query from condition settings
	public final KeyRange buildLocateSpec()
	{
		KeyRange spec = new KeyRange();
		spec.setIndex(this.getIndex());
		// A reversed condition resolves with false, as a range spec does; otherwise it resolves
		// with true.
		this.getUpperBound().resolve(!this.isReversed());

		//padding character for the upper end of the range
		int marker = TextWidth.isJapanese() ? '\uFFEE' : '\u7FFF';

		spec.setLower(this.buildRangeFilter(this.getUpperBound().hasLower(), this.getUpperBound().isAdjustable(),
											this.getUpperBound().getLowerValue(), (char) 0, this.getUpperBound().isLowerOpen()));
		spec.setUpper(this.buildRangeFilter(this.getUpperBound().hasUpper(), this.getUpperBound().isAdjustable(),
											this.getUpperBound().getUpperValue(), (char) marker, this.getUpperBound().isUpperOpen()));
		return spec;
	}

	//determine index range query type
	private RangeType rangeKind(boolean hasLower, boolean adjustable)
	{
		// An end without a value gives RANGE_NO_VAL; a value on an adjustable boundary gives
		// RANGE_MIN_MAX; any other value gives RANGE_PARAM.
		RangeType kind = RangeType.RANGE_NO_VAL;

		if (hasLower)
		{
			kind = adjustable ? RangeType.RANGE_MIN_MAX : RangeType.RANGE_PARAM;
		}
		return kind;
	}


	private BoundaryValue buildRangeFilter(boolean hasLower, boolean adjustable, ExpressionValue value, char pad, boolean open)
	{
		BoundaryValue boundary = new BoundaryValue();
		boundary.setType(rangeKind(hasLower, adjustable));

		// An end without a value carries only its type and no FieldValue.
		if (hasLower)
		{
			boundary.setValue(buildValueHolder(value, pad));
			if (open)
			{
				boundary.setInclusive(true);
			}
		}
		return boundary;
	}

	private FieldValue buildValueHolder(ExpressionValue value, char pad)
	{
		FieldValue holder = new FieldValue();
		holder.setNullFlag(value.getNullFlag());
		// A null value keeps only the null flag. BOOLEAN true becomes 1 and false becomes 0, and
		// types not listed leave the holder without a value.
		if (!value.getNullFlag())
		{
			switch (value.getType())
			{
				case ALPHA:
				case UNICODE:
					holder.setValue(value.getText());
					break;
				case NUMERIC:
				case DATE:
				case TIME:
					holder.setValue(value.getNumericValue());
					break;
				case BOOLEAN:
					holder.setValue(value.getBoolValue() ? 1 : 0);
					break;
			}
		}
		return holder;
	}

	private int index;
	private Boundary lowerBound;
	private boolean reversed;
	private FieldType dataType;
	private DbField dataValue;
	private Boundary upperBound;
}
