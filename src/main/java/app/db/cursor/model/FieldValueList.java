/*
 * Keeps an ordered list of FieldValue items addressed by position, with accessors that read or
 * change one item's value or null flag in place.
 */
package app.db.cursor.model;

import java.util.ArrayList;
import java.util.List;

public class FieldValueList  {

    ArrayList<FieldValue> items;

    public FieldValueList() {
        this.items = new ArrayList<>();
    }

    public FieldValue getItem(int i) {
        return items.get(i);
    }

    public List<FieldValue> getItems() {
        return items;
    }

    public boolean isNullAt(int i) {
        return items.get(i).isNullFlag();
    }

    /**
     * Returns the new item's index, so the first add gives 0 and the third gives 2.
     */
    public int addItem(FieldValue value) {
        items.add(value);
        return items.size() - 1;
    }

    public Object getValueAt(int i) {
        return items.get(i).getValue();
    }

    public void setValueAt(int i, Object o) {
        items.get(i).setValue(o);
    }

    public void setNullAt(int n, boolean z) {
        items.get(n).setNullFlag(z);
    }

    public int getSize() {
        return items.size();
    }
}
