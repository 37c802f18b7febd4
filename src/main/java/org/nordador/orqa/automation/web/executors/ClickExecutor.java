/*
 * SKELETON (to be written): clicks an element.
 */
package org.nordador.orqa.automation.web.executors;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.web.WebElementRef;
import org.nordador.orqa.automation.web.enums.ClickMethod;

public class ClickExecutor
{
	public static void click(WebElementRef element, AutomatableClick click, boolean shift,
		boolean control, boolean alt, ClickMethod method) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
