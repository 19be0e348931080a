/*
 * Immutable pair of int keys that SelectionCache hashes on; the one-argument constructor sets the
 * second key to -1, and equality and hash code both use the two values.
 */
package app.form.edit;

public class CacheKey {
	public CacheKey(int start) {
		this(start,-1);
	}
	public CacheKey(int start, int fieldId) {
        keyA = start;
        keyB = fieldId;
	}
	private int keyA;
	private int keyB;
	
	public final int getKeyA() {
		return keyA;
	}
	
	public final int getKeyB() {
		return keyB;
	}
	/**
	 * Equality compares both key values.
	 */
	@Override
    public boolean equals(Object o) {
		return o != null && o instanceof CacheKey 
				  && this.keyA == ((CacheKey)o).keyA
				  && this.keyB == ((CacheKey)o).keyB;
	}
	@Override
	public int hashCode() {
		// Integer.hashCode is the int itself, so keys (1, 2) give 851 + 1 = 852, then 37 * 852 + 2
		// = 31526.
		final int prime1 = 37;
	
	    int result = 851;
	   
	    result = result + Integer.valueOf(getKeyA()).hashCode();
	    result = prime1 * result + Integer.valueOf(getKeyB()).hashCode();
	   
	    return result;
	}
}
