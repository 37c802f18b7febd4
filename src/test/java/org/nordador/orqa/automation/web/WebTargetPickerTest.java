/*
 * The target picker in a visible Chromium session: a real click on a link puts its XPath into the
 * editor, the page staying put.
 */
package org.nordador.orqa.automation.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.core.ui.editors.PropertyEditor;
import org.nordador.orqa.host.OrqaHost;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

import com.sun.net.httpserver.HttpServer;

class WebTargetPickerTest
{
	@Test
	void pickPutsTheClickedLinksXPathIntoTheEditor() throws Exception
	{
		OrqaHost.start();
		HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pages.createContext("/", exchange ->
		{
			// The page has two links, and only the second has an id. The XPath checked at the end
			// must therefore select B and not A. The h1 gives the mouse a place to move from
			// before it moves onto the link.
			byte[] page = "<h1>Links</h1><p><a href='/a'>A</a> <a id=b href='/b'>B</a></p>".getBytes();
			// The length sent in the headers is the exact byte count, so the body goes out with a
			// fixed length. Closing the exchange ends that response.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		pages.start();
		// At the end this URL must still equal the driver's current URL. A click that followed
		// href='/b' would fail that check.
		String url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
		WebSession session = WebSessionManager.startSession(null, StandardBrowser.CHROMIUM, null, new File("/usr/bin/chromedriver"),
			null, "", null, url, 60000, null, null);
		Display display = new Display();
		try
		{
			WebSessionManager.INSTANCE.setLastSession(session);
			Shell shell = new Shell(display);
			PropertyEditor<String> editor = new PropertyEditor<String>(shell);
			new WebTargetPicker().open(shell, editor, Map.of("target", editor));

			WebDriver driver = session.getDriver().getWebDriver();
			JavascriptExecutor js = (JavascriptExecutor)driver;
			WebElement link = driver.findElement(By.id("b"));
			// The flag limits the test to a single click. The loop keeps polling until the editor
			// has a value or 20 seconds have passed.
			boolean clicked = false;
			long end = System.currentTimeMillis() + 20000;
			while (editor.getValue().isEmpty() && System.currentTimeMillis() < end)
			{
				if (!clicked)
				{
					// Hover until the installed picker outlines the link, then click it as a user would.
					new Actions(driver).moveToElement(driver.findElement(By.tagName("h1"))).moveToElement(link).perform();
					if ((Boolean)js.executeScript("var h = document.querySelector('[id^=orqa-target-highlight]');"
						+ "return !!h && h.style.display == 'block'"
						// CSS keeps three decimals of the top ("118.438px" for 118.4375): compared as numbers, within a pixel.
						+ " && Math.abs(parseFloat(h.style.top) - arguments[0].getBoundingClientRect().top) < 1;", link))
					{
						new Actions(driver).click(link).perform();
						clicked = true;
					}
				}
				// This pumps pending SWT events on this thread on every pass. The editor's value
				// is read on this same thread.
				display.readAndDispatch();
				Thread.sleep(20);
			}
			String xpath = editor.getValue();
			assertEquals(url, driver.getCurrentUrl());
			// The XPath must match exactly one node, and that node must be the link element
			// itself. The XPath is passed as the failure message.
			assertEquals(Boolean.TRUE, js.executeScript("var r = document.evaluate(arguments[0], document, null,"
				+ " XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null); return r.snapshotLength == 1 && r.snapshotItem(0) === arguments[1];", xpath, link), xpath);
			shell.dispose();
		}
		finally
		{
			// The display is disposed first, then the browser session is closed, then the page
			// server stops. These steps run even when an assertion fails.
			display.dispose();
			WebSessionManager.INSTANCE.closeSession(session, false);
			pages.stop(0);
		}
	}
}
