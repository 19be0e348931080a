/*
 * Serves as a hash key for cached values. It combines a data source, the RANGE ranges collected
 * from a range provider when the key is built, and a row offset.
 */
package app.dataview;

import app.incremental.search.result.RangeProvider;
import app.incremental.search.model.SearchMode;
import app.db.cursor.model.KeyRange;
import app.db.schema.DataSourceId;
import app.common.HashBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * Key to be used in a hashtable
 */
public class ViewKey {

    /**
     * Equality takes the data source by reference, the row offset, and the range lists compared
     * element by element.
     */
    DataSourceId dataSource;
    List<KeyRange> ranges;
    int rowOffset;

    public ViewKey(DataSourceId dataSource, RangeProvider provider, int allStart) {
        this.dataSource = dataSource;
        ranges = provider.collectRanges(EnumSet.of(SearchMode.RANGE));
        this.rowOffset = allStart;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof ViewKey) {
            ViewKey key = (ViewKey)obj;
            // The data source compares by reference, so two separate DataSourceId objects with the
            // same content give unequal keys.
            if (dataSource == key.dataSource && rowOffset == key.rowOffset) {
                // Objects.equals treats two null range lists as equal and compares non-null lists
                // element by element.
                if (Objects.equals(ranges, key.ranges)) {
                    return true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        HashBuilder hash = new HashBuilder();
        hash.combine(dataSource)
            .combine(rowOffset)
            .combine(Objects.hashCode(ranges));

        return hash.getHash();
    }
}
