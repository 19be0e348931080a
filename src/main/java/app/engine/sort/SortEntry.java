/*
 * Holder for one sort key: an integer id and an ascending flag, which default to 0 and false.
 */
package app.engine.sort;

public class SortEntry {
    private int id;
    private boolean ascending;

    public int getId() {
        return id;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
