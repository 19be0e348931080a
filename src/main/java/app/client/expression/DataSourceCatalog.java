/*
 * Parses the definition text into a map keyed by control index and type, then answers lookups from
 * it. load adds to the entries already held and never clears them.
 */
package app.client.expression;

import app.db.schema.DataSourceId;

import java.util.HashMap;

/**
 * The data sources of the controls, as the server defines them: each entry of the definition
 * value is "control index,control type,major,minor", entries separated by ';'.
 */
public class DataSourceCatalog {
    private final HashMap<Long, DataSourceId> dataSources = new HashMap<Long, DataSourceId>();

    public void load(String value) {
        for (String entry : value.split(";")) {
            String[] parts = entry.trim().split(",");
            // An entry without exactly four fields is skipped, and a non-numeric field throws
            // NumberFormatException. When a key repeats, the later entry wins.
            if (parts.length == 4) {
                dataSources.put(key(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())),
                        new DataSourceId(Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim())));
            }
        }
    }

    /**
     * Null for a control with no data source.
     */
    public DataSourceId getDataSourceId(int controlIdx, int controlType) {
        return dataSources.get(key(controlIdx, controlType));
    }

    private static long key(int controlIdx, int controlType) {
        // The index fills the high 32 bits and the type the low 32. The mask keeps a negative type
        // from sign-extending over the index bits. Index 3 with type 5 gives 3 × 2^32 + 5.
        return ((long) controlIdx << 32) | (controlType & 0xffffffffL);
    }
}
