/*
 * Read contract the incremental search uses to query a column: type, size, text, the boundaries
 * for locate and range conditions, index position, plus refresh and enable.
 */
package app.incremental.search.field;

import app.common.FieldType;
import app.links.Boundary;

public interface SearchField
{

	boolean isRequired();

	boolean isModified();

	int getPosition();

	String getName();

	int getSize();

	String getText();

	Boundary getValue();

	boolean isVisible();

	boolean isSearchable();

	FieldType getDataType();

	boolean isComplete();

	Boundary getLowerBound();

	boolean isUpperSet();

	void refresh();

	int getIndex();

	void setEnabled(boolean enable);
}
