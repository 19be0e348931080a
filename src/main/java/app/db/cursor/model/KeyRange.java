/*
 * Pairs a lower and an upper BoundaryValue with an integer index and a limit to describe one key
 * range. The copy constructor duplicates both boundaries through BoundaryValue's copy constructor,
 * and equality and hashing cover all four fields.
 */
package app.db.cursor.model;

import app.common.HashBuilder;

public class KeyRange {
    private BoundaryValue lower;
    private BoundaryValue upper;
    private int index;
    private int limit;


    public KeyRange() {
        lower = new BoundaryValue();
        upper = new BoundaryValue();
    }

    public void setUpper(BoundaryValue upper) {
        this.upper = upper;
    }

    /**
     * Boundaries are rebuilt rather than shared, so changing one range's bounds leaves the other
     * alone; their empty and ignored flags come back false.
     */
    public KeyRange(KeyRange other) {
        this.index = other.index;
        this.lower = new BoundaryValue(other.lower);
        this.upper = new BoundaryValue(other.upper);
        this.limit = other.limit;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setLower(BoundaryValue lower) {
        this.lower = lower;
    }

    public BoundaryValue getUpper() {
        return upper;
    }

    public BoundaryValue getLower() {
        return lower;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof KeyRange)) return false;
        KeyRange other = (KeyRange)o;
        return this.getLimit() == other.getLimit() && this.getIndex() == other.getIndex() &&
                this.getUpper().equals(other.getUpper()) && this.getLower().equals(other.getLower());
    }

    @Override
    public int hashCode() {
        HashBuilder builder = new HashBuilder();
        builder.combine((Integer) this.getLimit()).combine((Integer)this.getIndex())
                .combine(this.getUpper()).combine(this.getLower());
        return builder.getHash();
    }

    @Override
    public String toString() {
        // A null bound prints as an empty part; with index 2 and both bounds set, the text starts
        // with {{Range on #{2} {from and then the lower bound.
        return String.format("{{Range on #{%d} {%s}{%s}}}",
                this.getIndex(),
                this.getLower() == null ? "" : "from " + this.getLower(),
                this.getUpper() == null ? "" : " to " + this.getUpper()
        );
    }
}
