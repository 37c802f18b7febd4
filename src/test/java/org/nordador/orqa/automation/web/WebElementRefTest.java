/*
 * WebElementRef and the click and set-value executors in a headless Chromium session on a local
 * form page.
 */
package org.nordador.orqa.automation.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.SetTextMethod;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.automation.web.enums.ClickMethod;
import org.nordador.orqa.automation.web.exceptions.SeleniumException;
import org.nordador.orqa.automation.web.executors.ClickExecutor;
import org.nordador.orqa.automation.web.executors.SetValueExecutor;
import org.nordador.orqa.host.OrqaHost;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Every test runs against one Chromium session and one page, both started once. Tests that click
 * or submit overwrite the out paragraph's text, so each assertion reads it right after its own
 * action.
 */
class WebElementRefTest
{
	static WebSession session;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		OrqaHost.start();
		// The page holds a visible input q with value "old", a hidden input, a button that writes
		// "clicked", a second button under an absolutely placed overlay, the out paragraph, and a
		// frame. The frame registers its second b element as ORQA.elements.k, and the top page
		// registers the frame as ORQA.elements.f. The form's onsubmit returns false, so submitting
		// never leaves the page.
		Path page = Files.writeString(dir.resolve("form.html"), "<form onsubmit=\"out.textContent='sent '+q.value;return false\">"
			+ "<input id=q name=q value=old><input type=hidden name=h><button id=b type=button onclick=\"out.textContent='clicked'\">B</button>"
			+ "<div style='position:relative'><button type=button onclick=\"out.textContent='covered'\">C</button><div style='position:absolute;inset:0;background:red'></div></div></form>"
			+ "<p id=out></p><iframe id=f srcdoc=\"<b>1</b><b>2</b><script>window.ORQA={elements:{k:document.querySelectorAll('b')[1]}}</script>\"></iframe>"
			+ "<script>window.ORQA={elements:{f:document.getElementById('f')}}</script>");
		// The chromedriver is expected at /usr/bin/chromedriver.
		session = WebSessionManager.startSession(null, StandardBrowser.CHROMIUM, null, new File("/usr/bin/chromedriver"), null,
			"--headless=new", null, page.toUri().toString(), 60000, null, null);
		// The page-load strategy is NONE: the page and its frame are there once the document is complete.
		new WebDriverWait(session.getDriver().getWebDriver(), Duration.ofSeconds(30))
			.until(driver -> "complete".equals(ScriptManager.executeScript(session, "return document.readyState;")));
	}

	@AfterAll
	static void close()
	{
		WebSessionManager.INSTANCE.closeSession(session, false);
	}

	private static List<WebElementRef> find(String xpath)
	{
		// Searches from the top document's root; when nothing matches it throws
		// NoSuchElementException, as the //select lookup shows.
		return WebElementRef.getRootElement(session).getTargets(xpath, 0);
	}

	private static String out()
	{
		return find("//p").get(0).getWebElement().getText();
	}

	@Test
	void findsInputsWithAttributesAndVisibility()
	{
		List<WebElementRef> inputs = find("//input");
		assertEquals(2, inputs.size());
		// Only the attributes written in the markup are expected, so the first input has no type
		// entry.
		assertEquals(Map.of("id", "q", "name", "q", "value", "old"), inputs.get(0).getAttributes());
		assertTrue(inputs.get(0).isVisible());
		assertFalse(inputs.get(1).isVisible());
		assertThrows(SeleniumException.NoSuchElementException.class, () -> find("//select"));
	}

	@Test
	void typesAndSubmits() throws Exception
	{
		// "sent new" shows both that the value replaced "old" and that pressing Enter submitted
		// the form.
		SetValueExecutor.setValue(find("//input").get(0), "new", SetTextMethod.DIRECT, 0, true, SetTextPostAction.PRESS_ENTER, session);
		assertEquals("sent new", out());
	}

	@Test
	void clicksButtonsEvenWhenCovered() throws Exception
	{
		List<WebElementRef> buttons = find("//button");
		ClickExecutor.click(buttons.get(0), AutomatableClick.LEFT, false, false, false, ClickMethod.AUTOMATIC);
		assertEquals("clicked", out());
		// The overlay covers the second button, so a click at its centre would land on the
		// overlay; "covered" shows the automatic method still reached the button.
		ClickExecutor.click(buttons.get(1), AutomatableClick.LEFT, false, false, false, ClickMethod.AUTOMATIC);
		assertEquals("covered", out());
	}

	@Test
	void xpathOfRegisteredElementInFrameSelectsIt()
	{
		WebElementRef ref = new WebElementRef(null, "k", session, List.of(new WebElementWithId(session, "f")), "b", null);
		String xpath = ref.getXPath();
		// The script below then sees ORQA.elements.k, which only the frame's document defines, so
		// the XPath is checked inside the frame.
		ref.switchDriverToParentFrame();
		// Result type 7 is an ordered snapshot; the check needs exactly one match and needs it to
		// be the second b, not the first. The XPath serves as the failure message.
		assertEquals(true, ScriptManager.executeScript(session, "var r = document.evaluate(arguments[0], document, null, 7, null);"
			+ "return r.snapshotLength === 1 && r.snapshotItem(0) === window.ORQA.elements.k;", xpath), xpath);
	}
}
