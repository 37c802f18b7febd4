/*
 * IWebDriver over a Selenium WebDriver: runs scripts with Selenium's errors turned into the
 * plug-in's SeleniumException ones, passes elements between the plug-in and the page, and sends
 * keys.
 */
package org.nordador.orqa.automation.web.driver.impl;

import java.io.File;
import java.util.function.UnaryOperator;

import org.nordador.orqa.automation.web.driver.IWebDriver;
import org.nordador.orqa.automation.web.driver.IWebElement;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.enums.WebAutomatableKey;
import org.nordador.orqa.automation.web.exceptions.SeleniumException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsElement;
import org.openqa.selenium.interactions.Actions;

public class DefaultWebDriver implements IWebDriver
{
	private final WebDriver driver;
	private final BrowserChoice driverType;

	/** The browser binary is not kept: nothing reads it. */
	public DefaultWebDriver(WebDriver driver, BrowserChoice driverType, File browserBinary)
	{
		this.driver = driver;
		this.driverType = driverType;
	}

	@Override
	public Object executeScript(String script, Object... arguments)
	{
		try
		{
			return ((JavascriptExecutor)driver).executeScript(script, arguments);
		}
		catch (WebDriverException e)
		{
			throw translate(e);
		}
	}

	/** Selenium's script, stale-element and no-such-element errors as the plug-in's own. */
	public static RuntimeException translate(WebDriverException e)
	{
		if (e instanceof org.openqa.selenium.JavascriptException)
		{
			return new SeleniumException.JavascriptException(e.getMessage(), e);
		}
		if (e instanceof org.openqa.selenium.StaleElementReferenceException)
		{
			return new SeleniumException.StaleElementReferenceException(e.getMessage(), e);
		}
		if (e instanceof org.openqa.selenium.NoSuchElementException)
		{
			return new SeleniumException.NoSuchElementException(e.getMessage(), e);
		}
		return e;
	}

	@Override
	public BrowserChoice getDriverType()
	{
		return driverType;
	}

	@Override
	public WebDriver getWebDriver()
	{
		return driver;
	}

	/** The Selenium element of an IWebElement that wraps one; null for any other. */
	@Override
	public Object adaptScriptInputElement(IWebElement element)
	{
		return (element instanceof WrapsElement) ? ((WrapsElement)element).getWrappedElement() : null;
	}

	@Override
	public IWebElement adaptScriptResultElement(Object result)
	{
		return (result instanceof WebElement) ? new DefaultWebElement((WebElement)result) : null;
	}

	@Override
	public void sendKey(IWebElement element, WebAutomatableKey key, boolean shift, boolean control,
		boolean alt, boolean toElement)
	{
		try
		{
			Actions actions = new Actions(driver);
			if (toElement)
			{
				actions.click((WebElement)adaptScriptInputElement(element));
			}
			withModifiers(actions, shift, control, alt, a -> a.sendKeys(key.getSeleniumKey())).perform();
		}
		catch (WebDriverException e)
		{
			throw translate(e);
		}
	}

	/** Adds the action to actions with the modifiers given (shift, control, alt) held down around it. */
	public static Actions withModifiers(Actions actions, boolean shift, boolean control, boolean alt,
		UnaryOperator<Actions> action)
	{
		Keys[] modifiers = { shift ? Keys.SHIFT : null, control ? Keys.CONTROL : null, alt ? Keys.ALT : null };
		for (Keys modifier : modifiers)
		{
			actions = (modifier != null) ? actions.keyDown(modifier) : actions;
		}
		actions = action.apply(actions);
		for (Keys modifier : modifiers)
		{
			actions = (modifier != null) ? actions.keyUp(modifier) : actions;
		}
		return actions;
	}
}
