/*
 * For each key in the public keys list, sends the string stored under that key in the server
 * session's context cache as an async request. A failure on one key is logged, and the loop goes
 * on to the next. The enabled flag is only stored and read here.
 */
package app.server.session;

import app.common.CommonUtils;
import app.common.Logger;

import java.util.ArrayList;

public class PendingKeyCleaner
{
    private boolean active;
    
    public void setEnabled(boolean active)
    {
    	this.active = active;
    }
    
    public boolean isEnabled()
    {
    	return active;
    }
    
    public ArrayList<String> keys = new ArrayList<String>();

    public void removeStoredKeys()
    {                
        ServerSession session = ServerSession.getInstance();

        for (String k : keys)
        {
            try
            {
            	CommonUtils.assertTrue(session.getContextCache().containsKey(k));
            	session.sendAsyncRequest((String) session.getContextCache().get(k));
            }
            catch (Exception e)
            {
            	Logger.getInstance().logException(e);
            }            
        }
    }
}
