/*
 * Compares the stored filter with the row filter cached by the session host under a key built from
 * the view's row count. An equal filter yields LOCATE_FAILED, which stops the chain; anything else
 * yields NO_ERROR.
 */
package app.form.edit.handler;

import app.data.view.DataView2;
import app.db.cursor.model.BinaryValue;
import app.form.edit.CacheKey;
import com.prirara.java.elemnts.Holder;

public class FilterHandler extends Handler2 {
	private BinaryValue filter;

	public FilterHandler(BinaryValue value) {
		setFilter(value);
	}

	public void setFilter(BinaryValue value) {
		filter = value;
	}

	public BinaryValue getFilter() {
		return filter;
	}

	@Override
	public HandlerResult process(DataView2 searchView, boolean doSearch, boolean doLocate, boolean doUpdate) {
		Holder<BinaryValue> value = new Holder<BinaryValue>(null);
		HandlerResult result = new HandlerResult();
		CacheKey key = new CacheKey(searchView.getRowCount());
		// If no entry is found, the holder keeps its initial null and that null is what gets
		// compared.
		getSession().getHost().getRowFilter().tryGet(key, value);
		BinaryValue existing = (BinaryValue) value.value;
		if (getFilter().equals(existing)) {
			result.setErrorCode(ErrorCode.LOCATE_FAILED);
		} else {
			result.setErrorCode(ErrorCode.NO_ERROR);
		}
		return result;
	}
}
