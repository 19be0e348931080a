/*
 * Holds an alias, a caption, a comment text and a count as plain mutable properties. Cloning
 * copies every field shallowly, so the copy shares the same string references.
 */
package app.db.schema;

public class Annotation implements Cloneable {
    private String alias;
    private String caption;
    /**
     * Starts non-null, so getComment returns a string even before setComment is called; alias and
     * caption start null.
     */
    private String comment = "";
    private int count;

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies every field and cannot raise CloneNotSupportedException here
            // because the class implements Cloneable; sneakyThrow passes on any throwable
            // unchecked.
            return super.clone();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public String getComment() {
        return comment;
    }

    public int getCount() {
        return count;
    }

    public String getAlias() {
        return alias;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCount(int count) {
        this.count = count;
    }

    // rethrows the original throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
