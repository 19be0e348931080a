/*
 * Supplies a named resource's bytes; SchemaParser fetches dbhDataURL definitions through it.
 */
package app.schema.load.xml;

public interface DataFetcher
{
	public byte[] fetch(String name);
}
