/*
 * Encrypts and decrypts cached file bytes, and reports the key and whether encryption is turned
 * off.
 */
package app.cache.store;

public interface CacheCipher {
    byte[] encrypt(byte[] fileData);

    boolean isNoEncryption();

    byte[] decrypt(byte[] fileData, String cacheId);

    boolean needsKeyUpdate();

    byte[] getKey();
}
