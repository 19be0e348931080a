/*
 * Base for handlers that must be marked started once, on the GUI thread, before posting work to
 * the current activity's UI thread. runOnUiThread posts and returns at once, while runSync posts
 * and then blocks on MainLoopHandler.lock.
 */
package com.torrazo.unipaas.gui.low;

import app.common.CommonUtils;
import com.torrazo.core.CoreApplication;

public abstract  class StartableHandler {
	
  private boolean	m_initialized=false;

  public boolean isStarted() {
    return m_initialized;
  }

  public void markStarted() {
    // Perform this initialization only once
    CommonUtils.assertTrue((!m_initialized) && CommonUtils.isGuiThread());
    m_initialized = true;
  }
  
  public void runOnUiThread(Runnable runnable) {
    // Once MainLoopHandler.reset has set terminated, a handler that was never started may still
    // post.
    if (!MainLoopHandler.terminated)
      CommonUtils.assertTrue(m_initialized);
    CoreApplication.getInstance().currentActivity.runOnUiThread(runnable);
  }
  public void runSync(Runnable runnable) {
    
    CommonUtils.assertTrue(m_initialized);
    synchronized (MainLoopHandler.lock) {
      MainLoopHandler.responded = false;
      CoreApplication.getInstance().currentActivity.runOnUiThread(runnable);
      // The wait is skipped if responded is already true; an interrupt is only printed, and
      // runSync then returns.
      if (MainLoopHandler.responded == false) {
        try {
          MainLoopHandler.lock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
