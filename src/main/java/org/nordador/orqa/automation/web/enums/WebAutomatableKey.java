/*
 * Keys the plug-in can send to an element.
 */
package org.nordador.orqa.automation.web.enums;

import org.openqa.selenium.Keys;

public enum WebAutomatableKey
{
	ENTER(Keys.ENTER);

	private final Keys seleniumKey;

	WebAutomatableKey(Keys seleniumKey)
	{
		this.seleniumKey = seleniumKey;
	}

	public Keys getSeleniumKey()
	{
		return seleniumKey;
	}
}
