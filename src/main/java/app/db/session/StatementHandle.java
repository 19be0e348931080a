/*
 * Reference-counts uses of one Table's statement within a SessionCache. The first acquire
 * registers the handle in the cache, and the release that drops the count from one removes it.
 * setCache must be called before either. For example, two acquires leave one entry and a count of
 * 2; two releases then remove the entry.
 */
package app.db.session;

import app.db.schema.Table;

public class StatementHandle
{
    private SessionCache cache;
    private int          refCount;
    private Table        key;

    public StatementHandle(Table statement)
    {
        this.key = statement;
    }

    private int getRefCount()
    {
        return this.refCount;
    }

    public final void setCache(SessionCache value)
    {
        this.cache = value;
    }

    public final SessionCache getCache()
    {
        return this.cache;
    }

    public final boolean isLastReference()
    {
        return this.getRefCount() == 1;
    }

    public final boolean isReferenced()
    {
        return this.getRefCount() > 0;
    }

    public final void acquire()
    {
        if (!isReferenced())
            this.getCache().addStatement(key, this);

        this.setRefCount(this.getRefCount() + 1);
    }

    private void setRefCount(int value)
    {
        this.refCount = value;
    }

    public final void release()
    {
        if (this.isLastReference())
            this.getCache().removeStatement(key);

        this.setRefCount(this.getRefCount() - 1);
    }
}
