/*
 * SKELETON (to be written): types a value into an element.
 */
package org.nordador.orqa.automation.web.executors;

import org.nordador.orqa.automation.events.enums.SetTextMethod;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.automation.web.WebElementRef;
import org.nordador.orqa.automation.web.WebSession;

public class SetValueExecutor
{
	public static void setValue(WebElementRef element, String value, SetTextMethod method,
		int delay, boolean clear, SetTextPostAction postAction, WebSession session) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
