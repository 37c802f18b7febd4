/*
 * SKELETON (to be written): IWebDriver over a Selenium WebDriver.
 */
package org.nordador.orqa.automation.web.driver.impl;

import java.io.File;

import org.nordador.orqa.automation.web.driver.IWebDriver;
import org.nordador.orqa.automation.web.driver.IWebElement;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.enums.WebAutomatableKey;
import org.openqa.selenium.WebDriver;

public class DefaultWebDriver implements IWebDriver
{
	public DefaultWebDriver(WebDriver driver, BrowserChoice driverType, File browserBinary)
	{
	}

	@Override
	public Object executeScript(String script, Object... arguments)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public BrowserChoice getDriverType()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public WebDriver getWebDriver()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object adaptScriptInputElement(IWebElement element)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IWebElement adaptScriptResultElement(Object result)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendKey(IWebElement element, WebAutomatableKey key, boolean shift, boolean control,
		boolean alt, boolean toElement)
	{
		throw new UnsupportedOperationException();
	}
}
