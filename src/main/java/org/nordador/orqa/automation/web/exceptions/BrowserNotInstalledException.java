/*
 * The browser's executable could not be found.
 */
package org.nordador.orqa.automation.web.exceptions;

import org.nordador.orqa.automation.web.enums.BrowserChoice;

public class BrowserNotInstalledException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Builds the message from the browser's display name, so a browser displayed as "Firefox"
	 * gives "Firefox is not installed".
	 */
	public BrowserNotInstalledException(BrowserChoice browser)
	{
		this(String.format("%s is not installed", browser.getDisplayName()));
	}

	/**
	 * Takes the message as it stands.
	 */
	public BrowserNotInstalledException(String message)
	{
		super(message);
	}
}
