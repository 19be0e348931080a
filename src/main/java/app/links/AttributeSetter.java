/*
 * Contract for assigning a typed value to an attribute by name.
 */
package app.links;

import app.common.FieldType;

public interface AttributeSetter 
{

	void setAttribute(String name, FieldType value);

}
