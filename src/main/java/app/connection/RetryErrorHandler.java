package app.connection;

import app.http.RequestCallback;
import app.bridge.RuntimeFacade;
import app.common.DeviceInfo;

/**
 * Asks the user whether to retry after a communication error.
 */
public class RetryErrorHandler implements RequestCallback {
  /**
   * True when retry is desired.
   */
  private boolean retry;

  /**
   * Constructs a new instance to prompt the user for retry.
   */
  public RetryErrorHandler() {
  }

  /**
   * Called when an error is detected during the request.
   */
  @Override
  public void onError(String uri, Exception ex) {
    String message = "";

    // Only the part of the uri before the query string is shown to the user.
    message += uri.split("\\?")[0];
    message += DeviceInfo.lineSeparator;
    message += DeviceInfo.lineSeparator;
    if (ex.getMessage() != null) {
      message += ex.getMessage();
    }
    message += DeviceInfo.lineSeparator;
    message += DeviceInfo.lineSeparator;
    message += "Do you wish to retry connecting?";
    // Whether to retry depends only on the latest prompt. The values 260 and 6 are passed to and
    // compared with the platform message box unchanged.
    retry = RuntimeFacade.messageBox(null, "Communication Error", message, 260) == 6;
  }

  /**
   * Determines if an error is to be handled.
   *
   * @return True when an error should be handled.
   */
  @Override
  public boolean isEnabled() {
    return retry;
  }

  @Override
  public boolean isConnected() {
    // Always reports connected, so only the user's answer decides whether to retry.
    return true;
  }
}
