package app.engine.provider;

import app.client.ClientStarter;
import app.client.SyncSession;

/**
 * Supplies the engine that is currently active in ClientStarter.
 */
public class DefaultEngineSource implements EngineSource {
    public DefaultEngineSource() {
    }
    
    @Override
    public SyncSession getEngine() {
        // Asked on every call, so a change of active engine in ClientStarter shows up at once.
        return ClientStarter.getActive();
    }
}
