/*
 * One element of a session's page, known by the id a page script registered it under
 * (window.ORQA.elements[id]) or by a driver element, together with the path of frame elements that
 * leads to its document. The root reference (no id, no element) stands for the top frame's
 * document. Every method that reaches the page first switches the driver to the element's frame.
 */
package org.nordador.orqa.automation.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.nordador.orqa.automation.web.driver.IWebDriver;
import org.nordador.orqa.automation.web.driver.IWebElement;
import org.nordador.orqa.automation.web.driver.impl.DefaultWebDriver;
import org.nordador.orqa.automation.web.exceptions.ExceptionUtils;
import org.nordador.orqa.automation.web.exceptions.SeleniumException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

public class WebElementRef
{
	/** Element nodes that the XPath selects under arguments[0] (the document when null), with tag names. */
	private static final String FIND_SCRIPT = "var context = arguments[0] || document;\n"
		+ "var found = document.evaluate(arguments[1], context, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null);\n"
		+ "var result = [];\n"
		+ "for (var i = 0; i < found.snapshotLength; i++) {\n"
		+ "var node = found.snapshotItem(i);\n"
		+ "if (node.nodeType === 1) result.push([node, node.localName]);\n"
		+ "}\n"
		+ "return result;";
	private static final long POLL_DELAY = 100;

	private final WebSession session;
	private final List<IWebElement> framePath;
	private final String tagName;
	private final IWebElement element;

	/** The parent reference is not kept: nothing reads it. */
	public WebElementRef(WebElementRef parent, String elementId, WebSession session,
		List<IWebElement> framePath, String tagName, IWebElement element)
	{
		this.session = session;
		this.framePath = (framePath != null) ? framePath : List.of();
		this.tagName = tagName;
		this.element = (element == null && elementId != null) ? new WebElementWithId(session, elementId) : element;
	}

	/** The document of the session's top frame. */
	public static WebElementRef getRootElement(WebSession session)
	{
		return new WebElementRef(null, null, session, List.of(), null, null);
	}

	/**
	 * The elements that the browser's XPath evaluation selects with this element as the context
	 * node, in document order; polls until timeoutMs has passed while nothing matches.
	 *
	 * @throws SeleniumException.NoSuchElementException when nothing matched in that time
	 */
	public List<WebElementRef> getTargets(String xpath, int timeoutMs)
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			switchDriverToParentFrame();
			List<?> found = (List<?>)ScriptManager.executeScript(session, FIND_SCRIPT, element, xpath);
			if (!found.isEmpty())
			{
				List<WebElementRef> result = new ArrayList<>();
				for (Object entry : found)
				{
					List<?> pair = (List<?>)entry;
					result.add(new WebElementRef(this, null, session, framePath, (String)pair.get(1), (IWebElement)pair.get(0)));
				}
				return result;
			}
			if (System.currentTimeMillis() >= deadline)
			{
				throw new SeleniumException.NoSuchElementException("No element matches the XPath " + xpath, null);
			}
			try
			{
				Thread.sleep(POLL_DELAY);
			}
			catch (InterruptedException e)
			{
				ExceptionUtils.resetInterruptedFlagIfInterrupt(e);
				throw new RuntimeException(e);
			}
		}
	}

	/** An XPath that selects this element in its own document (GetNodePath.js). */
	public String getXPath()
	{
		switchDriverToParentFrame();
		return (String)ScriptManager.executeScriptFile(session, ScriptManager.GET_NODE_PATH_SCRIPT, element);
	}

	/** Whether the element is shown, as the driver judges it. */
	public boolean isVisible()
	{
		switchDriverToParentFrame();
		try
		{
			return getSeleniumElement().isDisplayed();
		}
		catch (WebDriverException e)
		{
			throw DefaultWebDriver.translate(e);
		}
	}

	/** Every attribute of the element, name to value (GetElementAttributes.js). */
	@SuppressWarnings("unchecked")
	public Map<String, String> getAttributes()
	{
		switchDriverToParentFrame();
		return (Map<String, String>)ScriptManager.executeScriptFile(session, ScriptManager.GET_ELEMENT_ATTRIBUTES, element);
	}

	public WebSession getSession()
	{
		return session;
	}

	public String getTagName()
	{
		return tagName;
	}

	/** The driver element, or a WebElementWithId for an element known by its page-side id; null for the root. */
	public IWebElement getWebElement()
	{
		return element;
	}

	/** Switches the driver to the top frame, then down the frame path to the frame holding this element. */
	public void switchDriverToParentFrame()
	{
		IWebDriver driver = session.getDriver();
		WebDriver webDriver = driver.getWebDriver();
		try
		{
			webDriver.switchTo().defaultContent();
			for (IWebElement frame : framePath)
			{
				webDriver.switchTo().frame((WebElement)driver.adaptScriptInputElement(frame));
			}
		}
		catch (WebDriverException e)
		{
			throw DefaultWebDriver.translate(e);
		}
	}

	private WebElement getSeleniumElement()
	{
		return (WebElement)session.getDriver().adaptScriptInputElement(element);
	}
}
