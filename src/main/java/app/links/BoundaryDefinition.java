/*
 * Holds a boundary's 1-based field position and its min and max expression ids, and turns them
 * into a Boundary whose type and length come from that field of the table's data source.
 */
package app.links;

import app.common.FieldType;
import app.dataview.TableConfig;
import app.db.schema.DbField;
import app.gui.subform.Task;

public class BoundaryDefinition {
	private int field;
	private int min;
	private int max;
	
	public int getField() {
		return field;
	}
	public int getMax() {
		return max;
	}
	public int getMin() {
		return min;
	}
	public void setField(int field) {
		this.field = field;
	}
	public void setMax(int max) {
		this.max = max;
	}
	public void setMin(int min) {
		this.min = min;
	}
	public Boundary toBoundary(Task table, TableConfig tableConfig) {
		// The position is 1-based, e.g. 1 reads the first data source field. min and max are
		// passed as expression ids, where -1 means no bound.
		DbField key = tableConfig.getDataSource().fields.get(this.getField() - 1);
		return new Boundary(table, this.getMin(), this.getMax(), FieldType.fromCode(key.getKind()), key.getLength());
	}
}
