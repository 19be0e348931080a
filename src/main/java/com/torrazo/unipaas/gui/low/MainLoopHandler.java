/*
 * Singleton that starts the GUI event loop on the GUI thread and shares a cross-thread handshake
 * with StartableHandler. markStarted installs a new Filter on CoreApplication the first time it
 * runs, then clears terminated. reset drops the singleton and sets terminated, which lets
 * runOnUiThread skip its started assertion. The static lock and responded fields are the monitor
 * and flag that runSync waits on.
 */
package com.torrazo.unipaas.gui.low;

import app.bridge.ClientManager;
import app.common.CommonUtils;
import com.torrazo.core.CoreApplication;

/** Event dispatch loop and main loop synchronization */
public class MainLoopHandler extends StartableHandler {

  private static MainLoopHandler instance;
  /**
   * Monitor shared with StartableHandler.runSync. The posted runnable is expected to
   * set responded and notify on this object.
   */
  public static Object lock = new Object();
  public static boolean responded;
  static boolean terminated;

  public static MainLoopHandler getInstance() {
    if (instance == null) {
      // Double-checked locking
      synchronized (MainLoopHandler.class) {
        if (instance == null)
          instance = new MainLoopHandler();
      }
    }
    return instance;
  }

  private MainLoopHandler() {
  }

  /**
   * After reset, getInstance builds a fresh instance that is not yet started.
   */
  public static void reset() {
    if (instance != null)
      instance = null;
    terminated = true;
  }

  public void startWithFilter(boolean inhibit) {
    // Set event filter
    Filter f = new Filter();
    CoreApplication.getInstance().setFilter(f);
    super.markStarted();
  }

  @Override
  public void markStarted() {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    if (!isStarted()) {
      startWithFilter(ClientManager.isSuppressEvents());
    }
    terminated = false;
  }

  public void exitProgram() {
    CoreApplication.getInstance().ExitProgram();
  }

  public void finishAllWindows() {
    if ((CoreApplication.getInstance() != null) && (CoreApplication.getInstance().g_Windows != null)) {
      // Runs from the last index down to zero, so indices still to visit stay valid if finish
      // removes an entry from g_Windows.
      for (int i = CoreApplication.getInstance().g_Windows.size() - 1; i >= 0; i--) {
        CoreApplication.getInstance().g_Windows.get(i).finish();
      }
    }
  }

}
