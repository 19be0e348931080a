/*
 * Carries an exception message and a numeric code, where 101 means network unavailable.
 */
package app.http;

public class OkHttpNetworkException extends Exception 
{
	int errorCode;
	public OkHttpNetworkException(String string, int error) 
	{
		super(string);
		errorCode = error;
	}

	public Boolean isNetworkUnavailable()
	{
		return errorCode == 101;			
	}		
}
