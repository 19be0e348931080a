/*
 * Three-part string key whose text form joins the parts with underscores.
 */
package app.link;

public class CompositeKey {
	public String first;
	public String second;
	public String third;

	public CompositeKey() {
		first = new String();
		second = new String();
		third = new String();
	}
	
	public String toString() {
		String result = new String();
		// For example, parts a, b, c give "a_b_c"; a null part prints as "null".
		result += first + "_";
		result += second + "_";
		result += third;
		return result;
	}
}
