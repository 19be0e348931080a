/*
 * Chooses one SyncSession at construction, SyncManager's instance when create is true and
 * ServerSession's otherwise, and returns that same object from every getEngine call.
 */
package app.engine.provider;

import app.client.SyncSession;
import app.server.session.ServerSession;
import app.session.SyncManager;

public class EngineProvider implements EngineSource {
    SyncSession engine;

    public EngineProvider(boolean create) {
        if (create)
            engine = SyncManager.getInstance();
        else
            engine = ServerSession.getInstance();
    }

    @Override
    public SyncSession getEngine() {
        return engine;
    }
}
