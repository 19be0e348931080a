/*
 * Common contract for the builders that return the KeyRange specs for a set of search modes.
 */
package app.incremental.search.result;

import app.db.cursor.model.KeyRange;
import app.incremental.search.model.SearchMode;

import java.util.ArrayList;
import java.util.EnumSet;

public interface RangeProvider
{
	ArrayList<KeyRange> collectRanges(EnumSet<SearchMode> type);
}
