/*
 * Folds object hash codes into one value: each combine sets hash to hash * multiplier plus the
 * object's hashCode, with null counting as zero; defaults start at 17 with multiplier 37.
 */
package app.common;

public class HashBuilder {
    int hash;
    int multiplier;
    
	public HashBuilder() {
		this(17, 37);
	}
	public int getHash() {
		return hash;
	}
	@Override
	public int hashCode() {
		throw new IllegalAccessError();
	}
    public HashBuilder(int initialHashCode, int multiplierNonZeroOddNumber) {
        hash = initialHashCode;
        multiplier = multiplierNonZeroOddNumber;
    }
    public HashBuilder combine(Object object) {
        int hashcode = (object != null ?object.hashCode() : 0);
        hash = hash * multiplier + hashcode;
        return this;
    }
}
