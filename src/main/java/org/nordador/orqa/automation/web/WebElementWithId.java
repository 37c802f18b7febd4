/*
 * SKELETON (to be written): the element a page script registered under an id.
 */
package org.nordador.orqa.automation.web;

import org.nordador.orqa.automation.web.driver.IWebElement;

public class WebElementWithId implements IWebElement
{
	public WebElementWithId(WebSession session, String id)
	{
	}

	@Override
	public String getText()
	{
		throw new UnsupportedOperationException();
	}
}
