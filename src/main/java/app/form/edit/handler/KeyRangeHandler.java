/*
 * Checks a field's current text against a start bound held as a string. Text fields must lie
 * between the bound padded low and padded high. Numeric fields must not fall below it. A failing
 * check yields LOCATE_FAILED.
 */
package app.form.edit.handler;

import app.common.CommonUtils;
import app.common.FieldType;
import app.data.view.DataView2;
import app.data.view.DecimalNumber;
import app.incremental.search.field.SearchField;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

public class KeyRangeHandler extends Handler2 {
	private SearchField descriptor;
	private Object value;

	public KeyRangeHandler(SearchField key, String startBound) {
		CommonUtils.assertTrue(key.isSearchable() || key.isModified());
		descriptor = key;
		// The bound is kept only for text and numeric types; for any other type value stays null
		// and process passes without checking.
		switch (key.getDataType()) {
		case ALPHA:
		case UNICODE:
		case NUMERIC:
			value = startBound;
			break;
		}
	}

	@Override
	public HandlerResult process(DataView2 searchView, boolean doSearch, boolean doLocate, boolean doUpdate) {
		HandlerResult result = new HandlerResult();
		String filter = descriptor.getText();
		switch (descriptor.getDataType()) {
		case ALPHA:
		case UNICODE:
			// Pad with the lowest and highest characters to get the bounds of the key prefix
			String from = TextUtils.padRight(value.toString(), descriptor.getSize(), (char) 0);
			String to = TextUtils.padRight(value.toString(), descriptor.getSize(), (char) 0xffff);
			// Example with size 4 and bound "ab": text "abz" sorts between "ab" plus two zero
			// chars and "ab" plus two 0xffff chars, so it passes, while "aa" sorts below the lower
			// bound and fails.
			if (filter.compareTo(from) < 0) {
				result.setErrorCode(ErrorCode.LOCATE_FAILED);
				break;
			}
			if (filter.compareTo(to) > 0) {
				result.setErrorCode(ErrorCode.LOCATE_FAILED);
				break;
			}
			break;
		case NUMERIC:
			FieldType type = FieldType.NUMERIC;
			Picture picture = new Picture(descriptor.getName(), type, 0);
			// The bound is formatted with zero decimals through a numeric picture before
			// comparing, and only the lower side is enforced, so larger values pass.
			String format = ValueFormatter.getInstance().formatWithDecimals((String) value, picture, 0);
			int cmp = DecimalNumber.compare(new DecimalNumber(filter), new DecimalNumber(format));
			if (cmp < 0) {
				result.setErrorCode(ErrorCode.LOCATE_FAILED);
				break;
			}
			break;
		default:
			break;
		}
		return result;

	}
}
