/*
 * Pairs a Class with an int code as a map key, equal only when both the same Class object and the
 * same code match.
 */
package app.command3;

public class ClassKey {

    private Class type;
    private int code;

    public ClassKey(Class type, int code) {
	this.type = type;
	this.code = code;
    }

    @Override
    public boolean equals(Object obj) {
	ClassKey other = obj instanceof ClassKey ? (ClassKey) obj : null;
	if (other == null)
	    return false;

	return (other.type == type && other.code == code);
    }

    @Override
    public int hashCode() {
	int hash = 23;
	// For code 5 this gives (23*37+5)*37 = 31672 before the type's hash is added.
	hash = hash * 37 + Integer.valueOf(code).hashCode();
	hash = hash * 37 + type.hashCode();
	return hash;
    }

    @Override
    public String toString() {
	return "{" + type + "," + code + "}";
    }
}
