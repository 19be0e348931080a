/*
 * Carries an HttpException message and a numeric code; code 101 marks the network as unavailable.
 */
package app.http;

import org.apache.http.HttpException;

public class ApacheNetworkException extends HttpException 
{

	public ApacheNetworkException(String message, int error) 
	{
		super(message);
		errorCode = error;
	}
	
	public Boolean isNetworkUnavailable()
	{
		return errorCode == 101;			
	}

	int errorCode;
}
