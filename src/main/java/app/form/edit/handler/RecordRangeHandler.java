/*
 * Checks one search field during a chain run. process refreshes or disables the field, then runs
 * locateCheck when the field is marked found or the host has sorted view rows for it. It runs
 * rangeCheck when that passed, a search is requested and the field's upper flag is set. The checks
 * compare the field text with LocateRange entries whose one-based field number matches the field's
 * zero-based index, and with the field's bound objects.
 */
package app.form.edit.handler;

import app.data.view.DataView2;
import app.data.view.DecimalNumber;
import app.gui.subform.Task.LocateRange;
import app.incremental.search.field.SearchField;
import app.links.Boundary;

import java.util.List;

public class RecordRangeHandler extends Handler2 {
	private boolean found;
	private SearchField field;
	private boolean descending;

	public void setField(SearchField value) {
		field = value;
	}

	public void setDescending(boolean value) {
		descending = value;
	}

	/**
	 * Numeric, date and time text is converted to an int, so fractions are dropped; other types
	 * compare trimmed text lexically. Null or skipped sides are ignored, and max is checked only
	 * if min passed. Example: "15" with min "10" and max "12" passes min and fails max.
	 */
	private HandlerResult checkRange(SearchField field, LocateRange sourceRange) {
		HandlerResult result = new HandlerResult();
		String filter = field.getText().trim();
		switch (field.getDataType()) {
		case NUMERIC:
		case DATE:
		case TIME:
			int number = new DecimalNumber(filter).intValue();
			if (!sourceRange.isNullMin() && !sourceRange.isSkipMin()
					&& number < new DecimalNumber(sourceRange.getMinValue()).intValue()) {
				result.setErrorCode(ErrorCode.RANGE_FAILED);
			}
			if (result.isDefault() && !sourceRange.isNullMax() && !sourceRange.isSkipMax()
					&& number > new DecimalNumber(sourceRange.getMaxValue()).intValue()) {
				result.setErrorCode(ErrorCode.RANGE_FAILED);
			}
			break;
		default:
			if (!sourceRange.isNullMin() && !sourceRange.isSkipMin() && filter.compareTo(sourceRange.getMinValue()) < 0) {
				result.setErrorCode(ErrorCode.RANGE_FAILED);
			}
			if (result.isDefault() && !sourceRange.isNullMax() && !sourceRange.isSkipMax()
					&& filter.compareTo(sourceRange.getMaxValue()) > 0) {
				result.setErrorCode(ErrorCode.RANGE_FAILED);
			}
			break;
		}
		return result;
	}

	/**
	 * The lower bound is resolved and matched first, and range entries are consulted only when it
	 * passes. If several entries match the index, each overwrites the result, so the last one
	 * decides.
	 */
	public final HandlerResult rangeCheck() {
		HandlerResult result = new HandlerResult();
		Boundary lowerBound = getField().getLowerBound();
		if (lowerBound != null) {
			lowerBound.resolve(false);
			if (!lowerBound.matches(getField().getText(), getField().isVisible()))
				result.setErrorCode(ErrorCode.RANGE_FAILED);
		}
		if (result.isDefault() && (field.isSearchable() || field.isModified())) {
			List<LocateRange> ranges = getSession().getHost().getRowViews();
			if (ranges != null)
				for (LocateRange source : ranges) {
					if (source.getFieldNumber() - 1L == field.getIndex())
						result = checkRange(field, source);
				}
		}
		return result;
	}

	public boolean isFound() {
		return found;
	}

	public SearchField getField() {
		return field;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setFound(boolean value) {
		found = value;
	}

	public HandlerResult locateCheck() {
		HandlerResult result = new HandlerResult();
		Boundary lowerBound = getField().getValue();
		// With a sorted scanner, the host's view rows are checked and any range failure becomes
		// LOCATE_FAILED. Otherwise the field's value bound is resolved and matched directly.
		if (getSession().getHost().getScanner().isSorted()) {
			if (result.isDefault() && (getField().isSearchable() || getField().isModified())) {
				java.util.List<LocateRange> ranges = getSession().getHost().getViewRows();
				if (ranges != null)
					for (LocateRange source : ranges) {
						if (source.getFieldNumber() - 1L == getField().getIndex()) {
							result = checkRange(getField(), source);
							if (!result.isDefault())
								result.setErrorCode(ErrorCode.LOCATE_FAILED);
						}
					}
			}
		} else if (lowerBound != null) {
			lowerBound.resolve(!getField().isModified());
			if (!getField().getValue().matches(getField().getText(), getField().isVisible()))
				result.setErrorCode(ErrorCode.LOCATE_FAILED);
		}
		return result;
	}

	@Override
	public final HandlerResult process(DataView2 searchView, boolean doSearch, boolean doLocate, boolean doUpdate) {
		HandlerResult result = new HandlerResult();
		// A field is refreshed only when no update is requested and it is not descending;
		// otherwise it is disabled.
		if (!doUpdate && !isDescending()) {
			getField().refresh();
		} else {
			getField().setEnabled(false);
		}
		if (isFound() || ((getField().isSearchable() || getField().isModified()) && (getSession().getHost().getViewRows().size() > 0 && getSession().getHost().getScanner().isSorted()))) {
			result = locateCheck();
		}
		return result.isDefault() && doSearch && getField().isUpperSet() ? rangeCheck() : result;
	}
}
