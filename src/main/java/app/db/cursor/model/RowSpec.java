/*
 * Groups a name, a list of DbField bounds and a FieldValueList in public fields.
 */
package app.db.cursor.model;

import app.db.schema.DbField;

import java.util.ArrayList;

public class RowSpec {
    public String name;
    public ArrayList<DbField> bounds;
    public FieldValueList values;
}
