/*
 * Keeps one process-wide instance that maps source paths to files in the cache directory and
 * encrypts or decrypts bytes with AES in CFB8 mode. create() must run before getInstance(), which
 * asserts that an instance exists, and configure() must run before encrypt or decrypt unless
 * encryption is turned off. The file methods share the instance monitor and store and return bytes
 * unchanged; encryption happens only through encrypt and decrypt. A default key can later be
 * replaced once by a different key, after which the key is fixed.
 */
package app.cache.store;

import android.util.Xml;

import app.command3.FileUtil;
import app.common.CommonUtils;
import app.http.UrlCodec;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedCache implements CacheStore, CacheCipher {
	/**
	 * Set by create() and cleared by release(); each create() call discards the previous instance
	 * and its key state.
	 */
	private static EncryptedCache instance = null;

	public static EncryptedCache getInstance() {
		// Asserts that create() has run and that release() has not cleared the instance since.
		CommonUtils.assertTrue(instance != null);

		return instance;
	}

	public static EncryptedCache create() {
		synchronized(EncryptedCache.class) {
			instance = new EncryptedCache();
			return instance;
		}
	}

	public static void release() {

	    if(instance != null) {
            instance = null;
        }
    }

	/**
	 * Created and initialized in setKey; they stay null while noEncryption is set, and encrypt and
	 * decrypt do not use them in that mode.
	 */
	private Cipher decryptor, encryptor;
	/**
	 * Null until configure provides a key; once a non-default key is stored, setKey rejects any
	 * different key.
	 */
	private byte[] key;
	/** Placeholder: supply the real 16-byte initialization vector. */
	private static final byte[] iv = new byte[16];

	/** Default static encryption key, used if no key provided in call to configure(). Placeholder: supply the real 16-byte key. */
	private static final byte[] defaultKey = new byte[16];

	/**
	 * When true, encrypt and decrypt return the input array itself.
	 */
	private boolean noEncryption = false;

	private EncryptedCache() { }

	/** Sets the encryption mode and key; the default key is used when no key is given */
	public void configure(boolean noEncryption, byte[] key) throws InvalidKeyException {
		this.noEncryption = noEncryption;
		// Turning encryption off requires that no key is passed, and any key already set is kept.
		if (noEncryption) {
			CommonUtils.assertTrue(key == null);
		} else {
			if (key == null) {
				applyDefaultKey();
			} else {
				setKey(key);
			}
		}
	}

	private void applyDefaultKey() {
		try {
			// Passes a copy so that this.key is never the static array itself; failures are
			// printed and swallowed, leaving the previous key in place.
			setKey(defaultKey.clone());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void write(String path, byte[] fileData, String modifiedDate) {
		synchronized(this) {
			try {
				final String m_cachedPath = toCachePath(path);
				final File entry = FileUtil.ensureFile(m_cachedPath);

				// The check matches the marker bytes, not an empty array; a null array throws
				// inside it, the exception is caught below, and the date is then not applied.
				if (!isFileSizeZero(fileData)) {
					// will avoid writing when the server gives us zero-length data
					FileUtil.writeFile(entry, fileData, false, true);
				}
				// A null date leaves the file's timestamp as it was after writing.
				if (modifiedDate != null) {
					FileUtil.setLastModified2(m_cachedPath, modifiedDate);
				}
			} catch (RuntimeException exception) {
				// Errors are printed, not thrown, so a caller cannot tell a failed write from a
				// successful one.
				CommonUtils.printException(exception, System.err);
			} catch (Exception e) {
				CommonUtils.printException(e, System.err);
			}
		}
	}

	private boolean isFileSizeZero(byte[] fileData) throws UnsupportedEncodingException {
		int i = 0;
		// The 14 bytes of "FILE_SIZE_ZERO".
		byte[] magicContentZeroMarker = "FILE_SIZE_ZERO".getBytes(Xml.Encoding.UTF_8.toString());
		boolean areEqual = false; // decide if file length is zero according to its content 
		if (fileData.length == magicContentZeroMarker.length) { // if file length is not identical to length of magic marker then fileData is not zero-length file 
			while (i < magicContentZeroMarker.length) {
				if (fileData[i] ==	magicContentZeroMarker[i]) {
					++i;
				} else {
					break;
				}
			}
		}

		// i reaches 14 only when the lengths match and every byte matched; a length mismatch
		// leaves i at 0.
		if (i == magicContentZeroMarker.length) {
			areEqual = true;
		}
		
		return areEqual;
	}

	public boolean existsForKey(String path) {
		final Holder<String> fileName = new Holder<>(null);
		final Holder<String> cacheId = new Holder<>(null);

		// Only the part before '|' shapes the file name, and the cacheId output is discarded.
		parseKeys(path, cacheId, fileName);
		return FileUtil.exists(fileName.value);
	}

	private byte[] deriveKey(String cacheId) {
		// A null or empty id falls back to the configured key array itself, not a copy.
		byte[] derivedKey = key; 
		if (TextUtils.isNullOrEmpty(cacheId)) {
			return derivedKey;
		}
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5"); // Retrieve an implementation
			md.update(cacheId.getBytes(StandardCharsets.US_ASCII)); // Compute the digest
			// A non-empty id yields the 16-byte MD5 digest of its ASCII bytes, which gives each id
			// its own AES-128 key independent of the configured key.
			derivedKey = md.digest();
		} catch (Exception e) {
			derivedKey = null;
			e.printStackTrace();
		}
		
		return derivedKey;
	}
	
	@Override
	public byte[] getKey() {
		return key;
	}

	public String toCachePath(String path) {
		// Keeps only the text after the last slash; posEnd always equals path.length().
		final int pos = path.lastIndexOf("/");
		final int posEnd = pos + 1 + path.length() - (pos + 1);
		final String fileName = UrlCodec.decodeSpaces(path.substring(pos + 1, posEnd));
	    final String m_cachedPath = CacheManager.getCacheDir() + "/" + fileName;
		// A full path of 260 or more characters is replaced by the cache dir plus the decimal
		// String.hashCode of the file name; either result is lowercased with the default locale.
		return (m_cachedPath.length() < 260 ? m_cachedPath : CacheManager.getCacheDir() + "/" + Integer.toString(fileName.hashCode())).toLowerCase();
	}

	private void setKey(byte[] key) throws InvalidKeyException {
		// A key is accepted when none is set or the current one equals the default, so the default
		// can be upgraded exactly once; passing the stored key again does nothing.
		if ((this.key == null) || (arraysEqual (this.key, defaultKey))) {
			this.key = key;
			IvParameterSpec ivParamSpecs = new IvParameterSpec(iv);
			try {
				// Both ciphers share the key and the fixed IV; encrypt and decrypt reinitialize
				// them on every call anyway.
				this.decryptor = Cipher.getInstance("AES/CFB8/ZeroBytePadding");
				this.encryptor = Cipher.getInstance("AES/CFB8/ZeroBytePadding");
				SecretKeySpec keySpecs = new SecretKeySpec(key, "AES");
				this.decryptor.init(Cipher.DECRYPT_MODE, keySpecs, ivParamSpecs);
				this.encryptor.init(Cipher.ENCRYPT_MODE, keySpecs, ivParamSpecs);
			} catch (NoSuchAlgorithmException noalgoex) {
				noalgoex.printStackTrace();
			} catch (NoSuchPaddingException nopadex) {
				nopadex.printStackTrace();
			} catch (InvalidKeyException ikex) {
				// A key AES rejects, for example one of the wrong length, is cleared before the
				// exception is rethrown, so a later setKey can try again.
				this.key = null;
				throw ikex;
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			}
		} else if (!arraysEqual(key, this.key)) {
			throw new CacheException("Encryption key cannot be set more than once");
		}
	}

	@Override
	public final byte[] readVerified(String path, String modifiedDate) {
		synchronized(this) {
			final String m_cachedPath = toCachePath(path);
			byte[] fileData = null;
			String cachedDate = FileUtil.getLastModifiedString(m_cachedPath);
			boolean shouldReadFile = FileUtil.hasSameModifiedDate(cachedDate, modifiedDate); // compare the given date with the cached file's date

			// On a date mismatch null is returned and the file is not read.
			if (shouldReadFile) {
				fileData = FileUtil.readFileBytes(m_cachedPath, "");
			}
			return fileData;
		}
	}

	@Override
	public byte[] read(String path) {
		synchronized (this) {
			final String m_cachedPath = toCachePath(path);
			final boolean exists = FileUtil.exists(m_cachedPath);
			// Returns null for a missing file; the bytes come back exactly as stored, without
			// decryption.
			final byte[] data = exists ? FileUtil.readFileBytes(m_cachedPath, "") : null;
			return data;
		}
	}

	@Override
	public boolean verify(String path, String modifiedDate) {
		synchronized(this) {
			final String m_cachedPath = toCachePath(path);
			final String cachedDate = FileUtil.getLastModifiedString(m_cachedPath);
			final boolean shouldReadFile = FileUtil.hasSameModifiedDate(cachedDate, modifiedDate); // compare the given date with the cached file's date
			return shouldReadFile;
		}
	}

	@Override
	public boolean needsKeyUpdate() {
		// False only when the current key equals the default; having no key, or any other key,
		// gives true.
		boolean result = ((key == null) || !arraysEqual(key, defaultKey));

		return result;
	}

	@Override
	public boolean exists(String path) {
		synchronized(this) {
			final String m_cachedPath = toCachePath(path);
			return FileUtil.exists(m_cachedPath);
		}
	}

	public void parseKeys(String path, Holder<String> cacheId, Holder<String> fileName) {
		final String decodedPath = UrlCodec.decodeUrl(path, Xml.Encoding.UTF_8);
		final String[] parts = decodedPath.split("\\|");
		final String cacheParamToken = "&CACHE=";
		// Takes everything after "&CACHE=" in the part before '|'; for example, decoded
		// "p?x&CACHE=abc|f.js" gives the id "abc".
		cacheId.value = parts[0].substring(parts[0].indexOf(cacheParamToken) + cacheParamToken .length());
		CommonUtils.assertTrue(cacheId.value != null);
		final String cachePath = CacheManager.normalizeCacheName(parts[0]);
		final String safeCachePath = EncryptedCache.getInstance().toCachePath(cachePath);
		// normalizeCacheName turns the same part into "/abc", so fileName receives the cache dir
		// plus "/abc".
		fileName.value = safeCachePath;
	}

	@Override
	public boolean isNoEncryption() {
		return noEncryption;
	}
	
	@Override
	public final byte[] encrypt(byte[] fileData) {
		if (fileData == null) {
			// Null input is an error in both modes; an empty array is accepted.
			throw new CacheException("Null content");
		}
		
		byte[] encData = fileData;
		if (!noEncryption) {
			if (this.key == null) {
				throw new CacheException("Encryption key must be set");
			}
			
			try {
				final IvParameterSpec ivParamSpecs = new IvParameterSpec(iv);
				final SecretKeySpec keySpecs = new SecretKeySpec(key, "AES");
				// The configured key is always used here, never a per-id derived key, so this
				// output decrypts correctly only when decrypt gets a null or empty cacheId.
				encryptor.init(Cipher.ENCRYPT_MODE, keySpecs, ivParamSpecs);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Append a block of zeros when the length is a multiple of the block size.
			if (fileData.length % encryptor.getBlockSize() ==0) {
				// Example with a 16-byte block: 32 input bytes become 48 with 16 zero bytes
				// appended, an empty array becomes 16 zeros, and 20 bytes are left unchanged.
				final int length = fileData.length + encryptor.getBlockSize();
				final byte[] paddedData = new byte[length];
				for (int i=0; i<fileData.length; i++)
					paddedData[i] = fileData[i];
				for (int i=fileData.length; i<paddedData.length; i++)
					paddedData[i] = 0;
				
				fileData = paddedData;
			}
			
			try {
				// Cipher failures return null instead of throwing.
				encData = encryptor.doFinal(fileData);
			} catch (IllegalBlockSizeException e) {
				encData = null;
				e.printStackTrace();
			} catch (BadPaddingException e) {
				encData = null;
				e.printStackTrace();
			}
		}

		return encData;
	}
	
	@Override
	public byte[] decrypt(byte[] fileData, String cacheId) {
		// If there is no encrypted data, throw an exception.
		if (fileData == null) {
			throw new CacheException("Null content");
		}

		byte[] decryptedData = null;
		if (!noEncryption) {

			if (this.key == null) {
				throw new CacheException("Encryption key must be set");
			}
			
			try {
				final IvParameterSpec ivParamSpecs = new IvParameterSpec(iv);

				// The key is taken from cacheId: a null or empty id uses the configured key, and
				// any other id uses the MD5 digest of that id.
				final SecretKeySpec keySpecs = new SecretKeySpec((deriveKey(cacheId)), "AES");
				decryptor.init(Cipher.DECRYPT_MODE, keySpecs, ivParamSpecs);
				decryptedData = decryptor.doFinal(fileData);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Strip the trailing zero padding.
			int nLength = decryptedData.length - 1;
			// Example: decrypted bytes 41 42 00 00 stop at index 1 and two bytes are copied; any
			// zero bytes that ended the original data are removed too, and all-zero output becomes
			// an empty array.
			while (nLength >= 0 && decryptedData[nLength] == 0)
				nLength--;
			// Data (that may contain trailing \0) need to be substringed.
			byte[] dataNoPadding = new byte[nLength + 1];
			System.arraycopy(decryptedData, 0, dataNoPadding, 0, nLength + 1);
			decryptedData = dataNoPadding;
		} else {
			// With encryption off, the same array is returned, not a copy.
			decryptedData = fileData;
		}

		return decryptedData;
	}

	public static boolean arraysEqual(byte[] key1, byte[] key2) {
		// Lengths are compared first, so arrays of different sizes are unequal without a byte
		// scan; a null argument throws NullPointerException.
		boolean equal = (key1.length == key2.length);
		if (equal) {
			int len = key1.length;
			for (int i = 0; i < len; ++i) {
				if (key1[i] != key2[i]) {
					equal = false;
					break;
				}
			}
		}
		return equal;
	}
}
