/*
 * VerifyCache command that sends a map of cache entries. It hands the map, the caller's fields
 * holder and the forced flag to appendCacheFiles, which builds all of its attributes.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;
import java.util.Map;

public class VerifyCacheCommand extends XmlCommand {

  private Map<String, String> cache;

  private boolean forced;

  /**
   * The constructor is package-private, so instances come only from this package.
   */
  VerifyCacheCommand() {
  }
  
  /**
   * This accessor is private, so code outside the class can set the forced flag but cannot read it
   * back.
   */
  private boolean isForced() {
    return forced;
  }

  public void setCache(Map<String, String> newCache) {
    this.cache = newCache;
  }
  
  public Map<String, String> getCache() {
    return this.cache;
  }

  public void setForced(boolean forced) {
    this.forced = forced;    
  }
  
  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendCacheFiles(getCache(), fields, isForced());
    return args.build();
  }

  @Override
  protected String getType() {
    return "verifyCache";
  }
}
