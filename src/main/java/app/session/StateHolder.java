/*
 * Groups the per-client session holder, a session registry and the last error converter; the first
 * two are created with the object and never replaced, while the last error stays null until
 * setLastError.
 */
package app.session;

import app.db.session.SessionRegistry;
import repository.convert.RepositoryConverter;

public class StateHolder {
    private SessionHolder session = new SessionHolder();
    private RepositoryConverter lastError;
    private SessionRegistry logger = new SessionRegistry();

    public SessionHolder getSession() {
        return session;
    }

    public RepositoryConverter getLastError() {
        return lastError;
    }

    public SessionRegistry getLogger() {
        return logger;
    }

    public void setLastError(RepositoryConverter lastError) {
        this.lastError = lastError;
    }

}
