/*
 * A running browser session as the plug-in drives it: scripts, keys and the element forms that
 * pass between the plug-in and the page.
 */
package org.nordador.orqa.automation.web.driver;

import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.enums.WebAutomatableKey;
import org.openqa.selenium.WebDriver;

public interface IWebDriver
{
	/** Runs the script in the current page; Selenium's errors come as SeleniumException ones. */
	Object executeScript(String script, Object... arguments);

	BrowserChoice getDriverType();

	/** The Selenium driver behind this one. */
	WebDriver getWebDriver();

	/** The driver's form of an element passed into a script. */
	Object adaptScriptInputElement(IWebElement element);

	/** An element returned by a script as an IWebElement; null for anything else. */
	IWebElement adaptScriptResultElement(Object result);

	/**
	 * Presses the key with the modifiers held (shift, control, alt), on the element itself when
	 * toElement is set, else on whatever has the focus.
	 */
	void sendKey(IWebElement element, WebAutomatableKey key, boolean shift, boolean control,
		boolean alt, boolean toElement);
}
