package app.incremental.search.result;

import app.common.CommonUtils;
import app.common.FieldType;
import app.common.TextUtils;
import app.data.view.DecimalNumber;
import app.db.cursor.model.FieldValue;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.RangeType;
import app.form.edit.IndexSetup;
import app.incremental.search.field.SearchField;
import app.incremental.search.model.ConditionList;
import app.incremental.search.model.SearchMode;

import com.torrazo.unipaas.management.gui.Picture;

import java.util.ArrayList;
import java.util.EnumSet;

public class LocateResults implements RangeProvider
{
	private ConditionList conditionList;

	private String searchText;
	private SearchField field;

	public LocateResults(ConditionList conditionList, String text, SearchField field)
	{
		this.conditionList = conditionList;
		this.searchText = text;
		this.field = field;
	}

	@Override
	public final ArrayList<KeyRange> collectRanges(EnumSet<SearchMode> set)
	{
		ArrayList<KeyRange> ranges = this.conditionList.buildRangeList(EnumSet.of(SearchMode.RANGE));
		ranges.add(this.buildTextRange(this.searchText));
		return ranges;
	}

	private KeyRange buildTextRange(String text)
	{
		IndexSetup context = (IndexSetup)this.conditionList.getContext();
		int indexPosition = context.getPositionOf(this.field.getIndex());
		KeyRange range = new KeyRange();
		range.setIndex(indexPosition);

		Object searchValue = this.convertSearchValue(this.field.getDataType(), text, this.field.getSize(), this.field.getName());
		Object lowerValue;
		if (this.field.getDataType() == FieldType.ALPHA || this.field.getDataType() == FieldType.UNICODE)
		{
			lowerValue = TextUtils.convertWildcards((String)searchValue, this.field.getSize(), '\u0000');
		}
		else
		{
			lowerValue = searchValue;
		}

		FieldValue lower = new FieldValue();
		lower.setValue(lowerValue);
		lower.setNullFlag(false);
		range.getLower().setValue(lower);
		range.getLower().setType(RangeType.RANGE_PARAM);

		Object upperValue;
		if (this.field.getDataType() != FieldType.ALPHA && this.field.getDataType() != FieldType.UNICODE)
		{
			upperValue = searchValue;
		}
		else
		{
			upperValue = TextUtils.convertWildcards(((String)searchValue).replace('\u0000', '\uffff'), this.field.getSize(), '\uffff');
		}

		FieldValue upper = new FieldValue();
		upper.setValue(upperValue);
		upper.setNullFlag(false);
		range.getUpper().setValue(upper);
		range.getUpper().setType(RangeType.RANGE_PARAM);

		return range;
	}

	private Object convertSearchValue(FieldType type, String text, int size, String picture)
	{
		Object searchValue;
		switch (type)
		{
			case ALPHA:
			case UNICODE:
				searchValue = com.prirara.java.elemnts.TextUtils.padRight(text, size, '\u0000');
				break;
			case NUMERIC:
				searchValue = new DecimalNumber(text, new Picture(picture, FieldType.NUMERIC, 0), 0);
				break;
			default:
				CommonUtils.assertWithMessage("Unhandled case in incremental locate", false);
				searchValue = text;
				break;
		}
		return searchValue;
	}
}
