/*
 * Fetches the cached values for a data source, range provider and variable set from the session,
 * creating and registering them if absent. It then applies them to the search view. The returned
 * result is always default.
 */
package app.form.edit.handler;

import app.data.view.DataView2;
import app.data.view.DcValues;
import app.data.view.ValueParser;
import app.dataview.ViewKey;
import app.db.schema.DataSourceId;
import app.incremental.search.result.RangeProvider;

public class CursorCacheHandler extends Handler2 {
	private ValueParser buffer;
	private int index;
	private RangeProvider store;
	private DataSourceId context;

	public CursorCacheHandler(int variableSet, ValueParser buffer, RangeProvider sourceTables, DataSourceId databaseAlias) {
		this.buffer = buffer;
		this.index = variableSet;
		store = sourceTables;
		context = databaseAlias;
	}

	@Override
	public HandlerResult process(DataView2 searchView, boolean doSearch, boolean doLocate, boolean doUpdate) {
		ViewKey context = new ViewKey(this.context, store, index);
		DcValues values = getSession().findDcValue(context);
		// On the first call for a key, the parser supplies fresh values, which are stored so later
		// calls reuse the same object.
		if (values == null) {
			values = buffer.newDcValues();
			getSession().addDcValue(values, context);
		}
		getSession().applyRecord(values, searchView, index);
		return new HandlerResult();
	}
}
