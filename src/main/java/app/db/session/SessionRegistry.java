/*
 * Keeps one SessionCache per integer key. It creates the cache on first request with a new
 * SqliteGateway and records the key as the cache's cursor id; later requests for the same key
 * return that same cache.
 */
package app.db.session;

import app.sqlite.SqliteGateway;

import java.util.Hashtable;

public class SessionRegistry
{
    private Hashtable<Integer, SessionCache> sessions;

    public SessionRegistry()
    {
        this.setSessions(new Hashtable<Integer, SessionCache>());
    }

    private Hashtable<Integer, SessionCache> getSessions()
    {
        return this.sessions;
    }

    private void setSessions(Hashtable<Integer, SessionCache> value)
    {
        this.sessions = value;
    }

    public final SessionCache getSession(int type)
    {
        if (!getSessions().containsKey(type))
        {
            SqliteGateway database;

            try
            {
                database = new SqliteGateway();
            }
            catch (RuntimeException error)
            {
                // A RuntimeException from the gateway's constructor is rethrown wrapped, with the
                // original as its cause, and nothing is stored for the key.
                throw new RuntimeException(String.format("The SQLite gateway couldn't be loaded: \"%1$s\"", new Object[] { null }), error);
            }

            SessionCache cache = new SessionCache(database);
            cache.setCursorId(type);

            this.getSessions().put(type, cache);
        }

        return getSessions().get(type);
    }
}
