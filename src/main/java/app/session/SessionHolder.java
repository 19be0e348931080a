/*
 * Bundles a source cache, a loader and a flag-state object, all built by the constructor through
 * createStores.
 */
package app.session;

import app.schema.load.SourceCache;
import app.schema.load.state.SchemaFlagState;
import app.schema.load.xml.DbhLoader;

public class SessionHolder {
    private SourceCache store;
    private DbhLoader schemaLoader;
    private SchemaFlagState flagState;

    public SessionHolder() {
        createStores();
    }

    public DbhLoader getDbhLoader() {
        return schemaLoader;
    }

    public SchemaFlagState getMarker() {
        return flagState;
    }

    public SourceCache getSourceCache() {
        return store;
    }

    /**
     * Calling this again swaps in fresh instances, while objects already handed out by the getters
     * stay the old ones.
     */
    public void createStores() {
        store = new SourceCache();
        schemaLoader = new DbhLoader();
        flagState = new SchemaFlagState();
    }
}
