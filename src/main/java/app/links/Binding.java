/*
 * Stores the name and FieldType passed to setAttribute as value and data, and only value can be
 * read back through a getter.
 */
package app.links;

import app.common.FieldType;

public class Binding implements AttributeSetter {
    private String value;
    private FieldType data;

    public void setValue(String value) { this.value = value; }

    public void setData(FieldType data) { this.data = data; }

    @Override
    public void setAttribute(String name, FieldType data) {
        setValue(name);
        setData(data);
    }
    public String getValue() { return this.value; }
}
