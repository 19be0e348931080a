/*
 * Implements MenuListener with no behavior; the constructor ignores the form it receives.
 */
package com.torrazo.unipaas.management.gui;

public class EmptyHandler implements MenuListener
{
	public EmptyHandler(Form form)
	{
	}
}
