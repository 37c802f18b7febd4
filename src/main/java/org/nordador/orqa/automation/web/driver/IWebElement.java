/*
 * An element of a page in a browser session.
 */
package org.nordador.orqa.automation.web.driver;

public interface IWebElement
{
	String getText();
}
