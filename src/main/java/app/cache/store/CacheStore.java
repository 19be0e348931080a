/*
 * Byte storage for cached files addressed by source path; verify and readVerified compare a given
 * modification date with the stored one.
 */
package app.cache.store;

public interface CacheStore {
	boolean exists(String m_cachedPath);

	void write(String m_cachedPath, byte[] fileData, String modifiedDate);
	
	byte[] read(String m_cachedPath);

	boolean verify(String m_cachedPath, String modifiedDate);

	byte[] readVerified(String m_cachedPath, String modifiedDate);
}
