/*
 * Clicks an element through its session's driver. AUTOMATIC uses the driver's own click (with the
 * modifier keys held, when any) and falls back to a click from the page itself (Click.js) where
 * the driver cannot click the element, e.g. because another element covers it.
 */
package org.nordador.orqa.automation.web.executors;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.web.ScriptManager;
import org.nordador.orqa.automation.web.WebElementRef;
import org.nordador.orqa.automation.web.WebSession;
import org.nordador.orqa.automation.web.driver.impl.DefaultWebDriver;
import org.nordador.orqa.automation.web.enums.ClickMethod;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

public class ClickExecutor
{
	/** Clicks with the button given (AutomatableClick has the left one only) and the modifiers held. */
	public static void click(WebElementRef element, AutomatableClick click, boolean shift,
		boolean control, boolean alt, ClickMethod method) throws Exception
	{
		WebSession session = element.getSession();
		element.switchDriverToParentFrame();
		WebElement target = (WebElement)session.getDriver().adaptScriptInputElement(element.getWebElement());
		try
		{
			if (!shift && !control && !alt)
			{
				target.click();
				return;
			}
			DefaultWebDriver.withModifiers(new Actions(session.getDriver().getWebDriver()), shift, control, alt,
				actions -> actions.click(target)).perform();
		}
		catch (ElementNotInteractableException e)
		{
			ScriptManager.executeScriptFile(session, ScriptManager.CLICK, element.getWebElement(), shift, control, alt);
		}
		catch (WebDriverException e)
		{
			throw DefaultWebDriver.translate(e);
		}
	}
}
