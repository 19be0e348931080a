/*
 * Checks the device first and the app's assets second.
 */
package app.bridge;

import app.command3.FileUtil;

import java.io.File;

/**
 * Files the client has without asking the server: a file on the device or an asset of the app.
 * The session fetches only other names through its context cache.
 */
public class LocalResources {
  /**
   * The || short-circuits, so the asset lookup runs only when no regular file exists at that path.
   */
  public static boolean isKnownName(String name) {
    // FileUtil.assetExists is true when the asset can NOT be opened
    return new File(name).isFile() || !FileUtil.assetExists(name);
  }
}
