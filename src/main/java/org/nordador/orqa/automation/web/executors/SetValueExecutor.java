/*
 * Types a value into an element through its session's driver. DIRECT clears the field (when asked
 * to) and types the text, key by key with a pause between keys when a delay is given;
 * PRESS_ENTER then presses Enter on the element.
 */
package org.nordador.orqa.automation.web.executors;

import org.nordador.orqa.automation.events.enums.SetTextMethod;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.automation.web.WebElementRef;
import org.nordador.orqa.automation.web.WebSession;
import org.nordador.orqa.automation.web.driver.impl.DefaultWebDriver;
import org.nordador.orqa.automation.web.enums.WebAutomatableKey;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

public class SetValueExecutor
{
	/**
	 * @param delay milliseconds between keys; 0 types the whole text at once
	 * @param clear whether the field's text is cleared before typing
	 */
	public static void setValue(WebElementRef element, String value, SetTextMethod method,
		int delay, boolean clear, SetTextPostAction postAction, WebSession session) throws Exception
	{
		element.switchDriverToParentFrame();
		WebElement target = (WebElement)session.getDriver().adaptScriptInputElement(element.getWebElement());
		try
		{
			if (clear)
			{
				target.clear();
			}
			if (delay <= 0)
			{
				target.sendKeys(value);
			}
			else
			{
				for (int i = 0; i < value.length(); i = value.offsetByCodePoints(i, 1))
				{
					target.sendKeys(new String(Character.toChars(value.codePointAt(i))));
					Thread.sleep(delay);
				}
			}
		}
		catch (WebDriverException e)
		{
			throw DefaultWebDriver.translate(e);
		}
		if (postAction == SetTextPostAction.PRESS_ENTER)
		{
			session.getDriver().sendKey(element.getWebElement(), WebAutomatableKey.ENTER, false, false, false, true);
		}
	}
}
