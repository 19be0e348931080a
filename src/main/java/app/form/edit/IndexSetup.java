/*
 * Drives an index cursor for a link. setProvider binds the link info and owner and builds the
 * range binding; setCurrent and createQuery build the active query result; initialize prepares its
 * statement, with sort fields parsed from the owner's transaction when it has text. seek,
 * openQuery and fetchRecords then position, open and read through ViewBinder operations on the
 * owner's source data. Rows that are read are filled with fillRecord and logged through the base
 * class.
 */
package app.form.edit;

import app.common.FieldType2;
import app.data.view.DataView2;
import app.data.view.DecimalNumber;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.FieldValueList;
import app.db.cursor.model.RowSpec;
import app.db.cursor.model.FieldValue;
import app.db.schema.DbField;
import app.db.session.DatabaseError;
import b.a.e.s.i.l.factory.ViewBinder;
import app.dataview.RowController;
import app.dataview.TableConfig;
import app.field.FieldDefinition;
import app.incremental.search.field.SearchField;
import app.incremental.search.model.SearchMode;
import app.incremental.search.result.FilteredRanges;
import app.incremental.search.result.RangeProvider;
import app.links.Boundary;
import app.links.EntryInfo;
import app.query.build.QueryBuilder;
import app.query.build.QueryResult;

import java.util.ArrayList;
import java.util.EnumSet;

public class IndexSetup extends IndexMapping {

	private EntryInfo provider;
	private QueryBuilder settings;
	/**
	 * createQuery sets this and active to the same result, while setActive replaces only active.
	 */
	public QueryResult current;
	private QueryResult active;
	private RangeProvider binding;

	/**
	 * Matches on field number rather than object identity and returns the position in the
	 * provider's entries, or -1.
	 */
	private int indexOfField(DbField e) {
		int result = 0;
		for (DbField field : getProvider().getEntries()) {
			if (field.getNumber() == e.getNumber())
				return result;
			result++;
		}

		return -1;
	}

	private void loadSortFields() {
		// Each field takes four comma-separated values in the order first id, second id, storage
		// code and flag; "5,2,9,1" yields one field marked auto-increment.
		String hc = getOwner().getTransaction().getVarIdentifiers();
		String[] values = null;

		getActive().getPlan().ordering = new RowSpec();
		getActive().getPlan().ordering.name = getOwner().getTransaction().getTextValue();
		if (hc != null && !hc.isEmpty()) {
			values = hc.split(",");

			getActive().getPlan().ordering.bounds = new ArrayList<>();
			getActive().getPlan().ordering.values = new FieldValueList();

			boolean putOnNewToolbar = false;
			int count = 0;
			try {
				// four values per field
				while (count < values.length) {
					int firstId = Integer.parseInt(values[count++]);
					int secondId = Integer.parseInt(values[count++]);
					int storageCode = Integer.parseInt(values[count++]);
					if (Integer.parseInt(values[count++]) == 1)
						putOnNewToolbar = true;
					int fieldIndex = getOwner().getTransaction().getRecordNumber(firstId, secondId);
					// getRecordNumber returns a 1-based position, while getFieldAt expects a 0-based
					// one.
					FieldDefinition definition = getOwner().getTransaction()
							.getFieldAt(fieldIndex - 1);

					DbField fa = new DbField();
					fa.setAlias(definition.getName());
					fa.setType(FieldType2.fromCode(storageCode));
					// The definition's size is stored first because storageSize reads it back,
					// then the second setOrder replaces it with a fixed size for the listed
					// storage types.
					fa.setOrder(definition.getSize());
					fa.setOrder(storageSize(fa));
					fa.setAutoIncrement(putOnNewToolbar);
					getActive().getPlan().ordering.bounds.add(fa);

					FieldValue range = new FieldValue();
					range.setNullFlag(definition.isNullAllowed());

					// This text stays the value only for types the switch below does not handle.
					range.setValue(definition.getValueText(false));
					getActive().getPlan().ordering.values.getItems().add(range);

					if (definition.isNullAllowed()) {
						range.setNullFlag(true);
					}

					String aval = definition.getValueText(true);

					switch (definition.getType()) {
					case ALPHA:
					case UNICODE:
					case BOOLEAN:
						range.setValue(aval);
						break;

					case NUMERIC:
					case DATE:
					case TIME:
						if (aval != null)
							range.setValue(new DecimalNumber(aval));
						else
							range.setValue((DecimalNumber) null);
						break;

					default:
						break;
					}
				}
			} catch (Exception e) {
				// A failed parse, or a count that is not a multiple of four, ends the loop; the
				// bounds and values added before it remain in the ordering.
				e.printStackTrace();
			}
		}
	}

	public final void setCurrent(QueryBuilder ca) {
		settings = ca;
	}

	/**
	 * Seeks, opens and fetches in that order, then returns the statement's position object itself,
	 * not the copy that getCurrentValue makes.
	 */
	public final BinaryValue findRecord(boolean reversed, BinaryValue value, EnumSet<SearchMode> options) {
		seek(reversed, value, options);
		openQuery();
		fetchRecords();
		return getActive().getStatement().getDbPos();
	}

	public final void createQuery() {
		// Needs setCurrent first, because the builder is read from settings.
		setActive(current = getSettings().build(this));
	}

	public final DatabaseError fetchRecords() {
		return ViewBinder.createLinkedBinding(getActive(), getOwner().getSourceData()).execute();
	}

	public final DatabaseError fetchTable() {
		return ViewBinder.createValueNode(getProvider().getSource().getDataSource(), getOwner().getSourceData()).execute();
	}

	public final DatabaseError openQuery() {
		return ViewBinder.createBinding(getActive(), getOwner().getSourceData()).execute();
	}

	public final BinaryValue getCurrentValue() {
		// A copy, because the cursor rewrites its position in place on the next fetch.
		return getActive().getStatement().getDbPos().copy();
	}

	/**
	 * @return the provider
	 */
	public final EntryInfo getProvider() {
		return provider;
	}

	/**
	 * @return the settings
	 */
	public final QueryBuilder getSettings() {
		return settings;
	}

	/**
	 * @return the active result
	 */
	public final QueryResult getActive() {
		return active;
	}

	/**
	 * @return the binding
	 */
	public final RangeProvider getBinding() {
		return binding;
	}

	public final DatabaseError fetchSource() {
		TableConfig source = getProvider().getSource();
		return ViewBinder.createOperation(source.getDataSource().getName(), source.getDataSource(), source.getAccessMode(),
				getOwner().getSourceData()).execute();
	}

	public DatabaseError initialize() {
		// Needs an active result from createQuery or setActive. The statement reads the provider's
		// index, and both the position and the start value are reset to new BinaryValue(true)
		// before the record accessor runs.
		getActive().getStatement().query = getProvider().getRecord();
		if (getOwner().getTransaction().getTextValue() != null
				&& !getOwner().getTransaction().getTextValue().isEmpty()) {
			loadSortFields();
		}
		getActive().getStatement().setDbPos(new BinaryValue(true));
		getActive().getStatement().setStartValue(new BinaryValue(true));
		return ViewBinder.createRecordAccessor(getActive(), getOwner().getSourceData()).execute();
	}

	/** Closes the cursor after a read pass; it stays registered for the next one (ReadCommand: CrsrClose). */
	public DatabaseError closeQuery() {
		return ViewBinder.createBinding(getActive(), getOwner().getSourceData()).execute();
	}

	/**
	 * @param current
	 *            the current to set
	 */
	public final void setActive(QueryResult current) {
		active = current;
	}

	/**
	 * @param binding
	 *            the binding to set
	 */
	public final void setBinding(RangeProvider binding) {
		this.binding = binding;
	}

	@Override
	public FieldValueList getIdGenerator() {
		return getActive().getPlan().getStartKey();
	}

	@Override
	public DatabaseError skip(DataView2 record) {
		return super.logRecord(record);
	}

	/**
	 * The binding comes from setProvider, which must run first; the range steps are collected for
	 * the given search options.
	 */
	public final DatabaseError seek(boolean reversed, BinaryValue value, EnumSet<SearchMode> options) {
		getActive().getStatement().setFlag(CursorFlag.DIR_REVERSED, reversed);
		getActive().getStatement().setDbPos(value);
		getActive().getPlan().setSteps(getBinding().collectRanges(options));
		return ViewBinder.createGroupAccessor(getActive(), getOwner().getSourceData()).execute();
	}

	/**
	 * Fetches the next record of the query and copies its values into the row.
	 */
	public final DatabaseError nextRecord(DataView2 record) {
		DatabaseError result = fetchRecords();
		if (result.isDefault())
			fillRecord(record);
		return result;
	}

	/**
	 * The locate boundary of the column registered at the given value slot.
	 */
	public final Boundary getBoundary(int slot) {
		return getOwner().getScanner().getColumns().get(keyToPosition.get(slot)).getValue();
	}

	public final DbField getField(int index) {
		return getProvider().getEntries().get(index);
	}

	@Override
	public DatabaseError logRecord(DataView2 record) {
		new DatabaseError();
		DatabaseError result = openQuery();
		if (result.isDefault()) {
			fillRecord(record);
			super.logRecord(record);
		}
		return result;
	}

	// fixed sizes for some storage kinds, else the field's own
	private int storageSize(DbField field) {
		int size = field.getOrder();
		switch (field.getType()) {
		case NUMERIC_SIGNED:
		case NUMERIC_UNSIGNED:
		case NUMERIC_FLOAT:
		case DATE_INTEGER:
		case TIME_INTEGER:
			size = 4;
			break;
		case BOOLEAN_INTEGER:
			size = 1;
			break;
		case DATE_STRING:
		case TIME_STRING:
			size = 8;
			break;
		default:
			break;
		}
		return size;
	}

	public final FieldValue findRange(DbField field) {
		// The position in the provider's entries is used directly as an index into the start-key
		// items, so the two lists are read position for position.
		int index = indexOfField(field);
		if (index >= 0) {
			return getIdGenerator().getItems().get(index);
		}
		return null;
	}

	@Override
	public void registerSort(SearchField column, int index) {
		super.registerSort(column, index);
		// After the base registration, the column is added to the sort tracker under the key
		// mapped from its position.
		getSortTracker().addCondition(column, positionToKey.get(index));
	}

	/**
	 * @param current
	 *            the provider to set
	 * @param counterPart
	 *            the controller to set
	 */
	public void setProvider(EntryInfo current, RowController counterPart) {
		provider = current;
		// The owner is set before the binding is built, since FilteredRanges receives it; each
		// call replaces the binding.
		setOwner(counterPart);
		binding = new FilteredRanges(getSortTracker(), getOwner());
	}

}
