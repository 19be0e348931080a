/*
 * Unchecked exception raised when the cache is misused, such as a missing key or null content.
 */
package app.cache.store;

public class CacheException extends RuntimeException {

    public CacheException(String message) {
        super(message);
    }
    
}
