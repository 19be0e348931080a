/*
 * A name and value pair; both fields are final, set once by the constructor, and never checked.
 */
package app.http;

/**
 * A name and value sent in the Cookie header of every request.
 */
public class Cookie 
{
	private final String name;
	private final String value;

	public Cookie(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
