/*
 * Holds the key bounds and steps for one query. QueryBuilder.createPlan sets start and end keys
 * with one empty FieldValue per column. It does not set steps or ordering, which stay null until
 * setSteps is called or the public ordering field is assigned.
 */
package app.query.build;

import app.db.cursor.model.FieldValueList;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.RowSpec;

import java.util.ArrayList;

public class QueryPlan
{
    private ArrayList<KeyRange> steps;
    private FieldValueList      startKey;
    private FieldValueList      endKey;
    public RowSpec             ordering;


    public final void setSteps(ArrayList<KeyRange> value)
    {
        this.steps = value;
    }

    public final FieldValueList getEndKey()
    {
        return this.endKey;
    }


    public final ArrayList<KeyRange> getSteps()
    {
        return this.steps;
    }

    public final FieldValueList getStartKey()
    {
        return this.startKey;
    }


    public final void setEndKey(FieldValueList value)
    {
        this.endKey = value;
    }


    public final void setStartKey(FieldValueList value)
    {
        this.startKey = value;
    }
}
