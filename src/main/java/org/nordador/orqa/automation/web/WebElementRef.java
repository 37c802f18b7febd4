/*
 * SKELETON (to be written): one element of a session's page.
 */
package org.nordador.orqa.automation.web;

import java.util.List;
import java.util.Map;

import org.nordador.orqa.automation.web.driver.IWebElement;

public class WebElementRef
{
	public WebElementRef(WebElementRef parent, String elementId, WebSession session,
		List<IWebElement> framePath, String tagName, IWebElement element)
	{
	}

	public static WebElementRef getRootElement(WebSession session)
	{
		throw new UnsupportedOperationException();
	}

	public List<WebElementRef> getTargets(String xpath, int timeoutMs)
	{
		throw new UnsupportedOperationException();
	}

	public String getXPath()
	{
		throw new UnsupportedOperationException();
	}

	public boolean isVisible()
	{
		throw new UnsupportedOperationException();
	}

	public Map<String, String> getAttributes()
	{
		throw new UnsupportedOperationException();
	}

	public String getTagName()
	{
		throw new UnsupportedOperationException();
	}

	public IWebElement getWebElement()
	{
		throw new UnsupportedOperationException();
	}

	public void switchDriverToParentFrame()
	{
		throw new UnsupportedOperationException();
	}
}
