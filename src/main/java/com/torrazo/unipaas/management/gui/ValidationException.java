/*
 * Checked exception whose details text, defaulting to the catalog's range text, is read through
 * getDetails.
 */
package com.torrazo.unipaas.management.gui;

import app.common.MessageCatalog;

public class ValidationException extends Exception
{
	private String details;
	
	public ValidationException()
	{
		details = MessageCatalog.strRngTxt;
	}

	public ValidationException(String details)
	{
		super();
		// Kept apart from the Throwable message, which stays null here.
		this.details = details;
	}

	public String getDetails()
	{
		return details;
	}
}
