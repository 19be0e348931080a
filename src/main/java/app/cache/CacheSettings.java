/*
 * Resolves four string values from the client manager into private fields when loadConfig is
 * called.
 */
package app.cache;

import app.client.ClientManager;
import app.common.MessageCatalog;

import org.apache.http.HttpException;

public class CacheSettings {
  private String path;
  private String host;
  private String port;
  private String protocol;

  /**
  * Loads the settings from the client manager
  */
  public final void loadConfig() {
    try {
      host = ClientManager.getInstance().resolveValue(MessageCatalog.strRcRecentActivityTooltipHdr);
      port = ClientManager.getInstance().resolveValue(MessageCatalog.strRcRecentActivityTimeLbl);
      path = ClientManager.getInstance().resolveValue(MessageCatalog.strRcRecentActivityDataUnit);
      protocol =  ClientManager.getInstance().resolveValue(MessageCatalog.strRcRecentActivityTimeUnit);
    } catch (Exception e) {
      // Other failures are swallowed, leaving fields assigned before the failure updated and later
      // ones unchanged; an HttpException is rethrown unchecked.
      if (e instanceof HttpException)
        throw sneakyThrow(e);
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
