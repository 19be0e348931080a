/*
 * Contract for anything that hands out a SyncSession.
 */
package app.engine.provider;

import app.client.SyncSession;

public interface EngineSource {
    SyncSession getEngine();
}
