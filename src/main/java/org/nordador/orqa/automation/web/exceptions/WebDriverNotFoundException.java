/*
 * No WebDriver executable could be found (or fetched) for the browser.
 */
package org.nordador.orqa.automation.web.exceptions;

import org.nordador.orqa.automation.web.enums.BrowserChoice;

public class WebDriverNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WebDriverNotFoundException(BrowserChoice browser)
	{
		this(browser, null);
	}

	public WebDriverNotFoundException(BrowserChoice browser, Throwable cause)
	{
		super(String.format("No WebDriver was found for %s", browser.getDisplayName()), cause);
	}
}
