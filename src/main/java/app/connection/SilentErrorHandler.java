package app.connection;

import app.http.RequestCallback;

/**
 * An error handler that suppresses any errors.
 */
public class SilentErrorHandler implements RequestCallback {
  /**
   * Called when an error is detected during the request.
   */
  @Override
  public void onError(String uri, Exception ex) {
  }

  /**
   * Determines if an error is to be handled.
   *
   * @return True when an error should be handled.
   */
  @Override
  public boolean isEnabled() {
    // Errors are never handled, so no retry follows.
    return false;
  }

  @Override
  public boolean isConnected() {
    // Always reports disconnected, unlike RetryErrorHandler.
    return false;
  }
}
