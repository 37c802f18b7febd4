/*
 * IWebElement over a Selenium WebElement (elements returned by scripts or found by the driver).
 */
package org.nordador.orqa.automation.web.driver.impl;

import org.nordador.orqa.automation.web.driver.IWebElement;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsElement;

public class DefaultWebElement implements IWebElement, WrapsElement
{
	private final WebElement element;

	public DefaultWebElement(WebElement element)
	{
		this.element = element;
	}

	@Override
	public WebElement getWrappedElement()
	{
		return element;
	}

	@Override
	public String getText()
	{
		try
		{
			return element.getText();
		}
		catch (WebDriverException e)
		{
			throw DefaultWebDriver.translate(e);
		}
	}
}
