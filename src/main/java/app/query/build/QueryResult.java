/*
 * Pairs built cursor options with their plan under a counter value from QueryBuilder. Equality
 * rests on that count alone: equals compares hash codes and hashCode returns the count. So two
 * results numbered 7 are equal and share one SessionCache cursor entry.
 */
package app.query.build;

import app.db.cursor.model.CursorOptions;

public class QueryResult
{
    private CursorOptions statement;
    private QueryPlan     plan;
    private int           count;

    public final CursorOptions getStatement()
    {
        return this.statement;
    }

    public final int getCount()
    {
        return this.count;
    }

    public final QueryPlan getPlan()
    {
        return this.plan;
    }

    @Override
    public boolean equals(Object another)
    {
        return (another != null && another.hashCode() == this.hashCode());
    }

    @Override
    public int hashCode()
    {
        return this.getCount();
    }

    public final void setStatement(CursorOptions value)
    {
        this.statement = value;
    }

    public final void setPlan(QueryPlan value)
    {
        this.plan = value;
    }

    public final void setCount(int value)
    {
        this.count = value;
    }
}
