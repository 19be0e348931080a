package app.schema.load.state;

import app.db.schema.Annotation;

import java.util.Hashtable;

/**
 * The database definitions of the session, keyed by database name: each one's location (alias),
 * logical name (caption) and the cursor id its tables run under (count).
 */
public class SchemaFlagState
{
	private final Hashtable<String, Annotation> definitions = new Hashtable<String, Annotation>();

	/**
	 * Returns null for a database that has no definition.
	 */
	public Annotation getAnnotation(String name)
	{
		return definitions.get(name);
	}

	/**
	 * Adds or replaces the definition of a database.
	 */
	public void put(String name, Annotation definition)
	{
		definitions.put(name, definition);
	}
}
