package app.connection;

import app.ui.base.ToggleWidget;

/**
 * Knows which {@link ConnectionMode} to build when called construction.
 */
public class ConnectionFactory {
  /**
   * Creates a new {@link ConnectionMode}.
   *
   * @return A new {@link ConnectionMode}.
   */
  public static ConnectionMode create() {
    // Each call replaces the shared static toggles, so earlier handlers and the fields no longer
    // refer to the same widgets.
    localState = new ToggleWidget(true);
    remoteState = new ToggleWidget(true);
    return new ConnectionModeHandler(ConnectionStatus.Unknown, localState, remoteState);
  }

  /**
   * Lists the different modes of the connectivity.
   */
  public enum ConnectionStatus {
    /**
     * The connectivity is not yet known.
     */
    Unknown,

    /**
     * Connectivity is available.
     */
    Connected,

    /**
     * Connectivity is not available.
     */
    Disconnected
  }

  static ToggleWidget localState;

  static ToggleWidget remoteState;
}
