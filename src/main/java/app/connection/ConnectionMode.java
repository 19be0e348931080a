package app.connection;

/**
 * Switches the client between local and remote mode.
 */
public interface ConnectionMode {
  /**
   * switching to local (off line) mode.
   */
  void setLocal();

  /**
   * switching to remote (on line) mode.
   */
  void setRemote();
}
