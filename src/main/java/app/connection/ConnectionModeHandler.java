package app.connection;

import app.client.ClientStarter;
import app.ui.base.ToggleWidget;

/**
 * Keeps no state; each call only sets the global ClientStarter mode.
 */
class ConnectionModeHandler implements ConnectionMode {
  /**
   * Constructs a new instance. The arguments are not used.
   *
   * @param status        The starting state.
   * @param localToggle   The local mode toggle.
   * @param remoteToggle  The remote mode toggle.
   */
  public ConnectionModeHandler(Object status, ToggleWidget localToggle, ToggleWidget remoteToggle) {
  }

  /**
   * switching to local (off line) mode.
   */
  @Override
  public void setLocal() {
    ClientStarter.setMode(ClientStarter.ClientMode.LOCAL);
  }

  /**
   * switching to remote (on line) mode.
   */
  @Override
  public void setRemote() {
    ClientStarter.setMode(ClientStarter.ClientMode.REMOTE);
  }

}
