/*
 * The element that a page script registered under an id (window.ORQA.elements[id], as
 * TargetPicker.js does). The driver element is looked up afresh, in the driver's current frame,
 * each time it is needed.
 */
package org.nordador.orqa.automation.web;

import org.nordador.orqa.automation.web.driver.IWebElement;
import org.nordador.orqa.automation.web.driver.impl.DefaultWebDriver;
import org.nordador.orqa.automation.web.exceptions.SeleniumException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsElement;

public class WebElementWithId implements IWebElement, WrapsElement
{
	private static final String RESOLVE_SCRIPT =
		"return (window.ORQA && window.ORQA.elements && window.ORQA.elements[arguments[0]]) || null;";

	private final WebSession session;
	private final String id;

	public WebElementWithId(WebSession session, String id)
	{
		this.session = session;
		this.id = id;
	}

	/**
	 * @throws SeleniumException.NoSuchElementException when the current frame has no element
	 * registered under the id
	 */
	@Override
	public WebElement getWrappedElement()
	{
		// Through the driver itself, so that the script timeout a caller has set stands.
		Object result = session.getDriver().executeScript(RESOLVE_SCRIPT, id);
		if (!(result instanceof WebElement))
		{
			throw new SeleniumException.NoSuchElementException("No element is registered under the id " + id, null);
		}
		return (WebElement)result;
	}

	@Override
	public String getText()
	{
		try
		{
			return getWrappedElement().getText();
		}
		catch (WebDriverException e)
		{
			throw DefaultWebDriver.translate(e);
		}
	}
}
