/*
 * Checked exception that keeps the name of the table whose conversion failed, alongside the detail
 * message.
 */
package repository.convert;

public class ConversionException extends Exception
{
	private String tableName = null;
	
	public ConversionException(String tn, String msg)
	{
		super(msg);
		tableName = tn;
	}
	
	public String buildMessage()
	{
		// Built only from the table name; the constructor's message stays in getMessage().
		return String.format("Failed to convert data source : %s", tableName);
	}

	public String getTableName()
	{
		return tableName;
	}
}
