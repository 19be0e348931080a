/*
 * Read view of a link entry: its database fields, sort order, write mode, selected record and
 * table configuration.
 */
package app.links;

import app.common.SortOrder;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.dataview.TableConfig;

import java.util.List;

public interface EntryInfo 
{
	List<DbField> getEntries();

	SortOrder getBehavior();

	boolean isWriting();

	Index getRecord();

	TableConfig getSource();
}
