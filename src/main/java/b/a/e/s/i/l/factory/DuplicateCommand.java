/*
 * Issues a duplicate request on the registered cursor after rebuilding the cursor's key ranges and
 * row ordering from the context's plan. Each plan step is copied into a new KeyRange, its
 * exclusive bounds get values converted for the range's column, and the range is added to the
 * cleared range list. If the plan has an ordering, its name, copied bound fields and converted
 * values become a new RowSpec on the cursor. The error from the database call is then passed
 * through reportError.
 */
package b.a.e.s.i.l.factory;

import app.common.CommonUtils;
import app.db.session.DatabaseError;
import app.db.cursor.model.BoundaryValue;
import app.db.cursor.model.FieldValue;
import app.db.cursor.model.FieldValueList;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.QueryContext;
import app.db.cursor.model.RangeType;
import app.db.cursor.model.RowSpec;
import app.db.schema.DbField;

import java.util.ArrayList;
import java.util.List;

public class DuplicateCommand extends AbstractDbCommand {
    /**
     * Executes database request.
     * @return error description after request execution.
     */
    public DatabaseError execute() {
        beforeExecute();
        final DatabaseError err = new DatabaseError();
        final QueryContext queryContext = getTable().getCursor(getContext());
        CommonUtils.assertTrue(queryContext != null);

        // Ranges left from an earlier request on this cursor are dropped, so only the current
        // plan's steps remain.
        queryContext.getRanges().clear();
        if (getContext().getPlan().getSteps() != null) {
            final List<KeyRange> conds = getContext().getPlan().getSteps();
            for (final KeyRange cond : conds) {
                KeyRange range1 = new KeyRange(cond);
                applyRangeSpec(range1, cond, queryContext);
                queryContext.getRanges().add(range1);
            }
        }
        if (getContext().getPlan().ordering != null) {
            final RowSpec spec = getContext().getPlan().ordering;
            // A new RowSpec is built, so the plan's own ordering is left unchanged while its
            // values are converted.
            queryContext.rowSpec = new RowSpec();
            queryContext.rowSpec.name = spec.name;
            if (spec.bounds != null && spec.bounds.size() > 0) {
                queryContext.rowSpec.bounds = new ArrayList<DbField>(spec.bounds.size());
                try {
                    for (int t = 0; t < spec.bounds.size(); t++) {
                        queryContext.rowSpec.bounds.add((DbField)spec.bounds.get(t).copy());
                    }
                    if (spec.values != null && spec.values.getSize() > 0) {
                        queryContext.rowSpec.values = new FieldValueList();
                        for (int t = 0; t < spec.values.getSize(); t++) {
                            // Values are paired with bound fields by position: value t is
                            // converted using spec.bounds field t. The values list must therefore
                            // be no longer than the bounds list.
                            final DbField column = spec.bounds.get(t);
                            final FieldValue value = new FieldValue();
                            value.setValue(getTable().getErrorCodes().convertKeyValue(column, spec.values.getItem(t).getValue()));
                            queryContext.rowSpec.values.addItem(value);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        err.setCode(getTable().getDatabase().duplicate(queryContext));
        reportError(err);
        return err;
    }

    private void applyRangeSpec(final KeyRange range1, final KeyRange cond, final QueryContext queryContext) {
        // The range's index selects the column from the cursor options, so both bounds are
        // converted for the same column.
        final DbField column = queryContext.getOptions().getColumns().get(range1.getIndex());
        applyRangeBound(range1.getLower(), cond.getLower(), column);
        applyRangeBound(range1.getUpper(), cond.getUpper(), column);
    }

    private void applyRangeBound(final BoundaryValue bound, final BoundaryValue cond, final DbField column) {
        // Only bounds that carry a value (type other than RANGE_NO_VAL) and are exclusive are
        // rewritten. Inclusive bounds keep whatever new KeyRange(cond) gave them.
        if (bound.getType() != RangeType.RANGE_NO_VAL && !bound.isInclusive())
            if (rawValues) {
                bound.getValue().setValue(cond.getValue().getValue());
            } else {
                bound.getValue().setValue(getTable().getErrorCodes().convertKeyValue(column, cond.getValue().getValue()));
            }
    }
}
