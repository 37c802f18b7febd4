/*
 * No registered launcher factory supports the browser.
 */
package org.nordador.orqa.automation.web.exceptions;

import org.nordador.orqa.automation.web.enums.BrowserChoice;

/**
 * Checked exception, so every caller that may get it must catch or declare it.
 */
public class BrowserNotSupportedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BrowserNotSupportedException(BrowserChoice browser)
	{
		// The message uses the browser's display name, so a null browser throws
		// NullPointerException here.
		super(String.format("%s is not supported", browser.getDisplayName()));
	}
}
