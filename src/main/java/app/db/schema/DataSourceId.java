/*
 * Identifies a data source by a major and a minor number, compared by value. The no-argument
 * constructor leaves both at zero, and the setters keep them mutable, so an instance used as a
 * hash key must not be changed while it is stored.
 */
package app.db.schema;

import app.common.HashBuilder;

public class DataSourceId {
    private int major;
    private int minor;

    public DataSourceId() {
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof DataSourceId)) {
            return false;
        }

        // Equal only when both major and minor match; an instance of a subclass with the same
        // numbers also counts as equal.
        return getMajor() == ((DataSourceId) other).getMajor()
                && getMinor() == ((DataSourceId) other).getMinor();
    }

    @Override
    public int hashCode() {
        HashBuilder b = new HashBuilder(23, 37);
        // Feeds the same two values that equals compares, so equal ids give equal hashes.
        b.combine(getMajor()).combine(getMinor());
        return b.getHash();
    }

    @Override
    public String toString() {
        return "{DataSourceId: " + major + "," + minor + "}";
    }

    public DataSourceId(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

}
