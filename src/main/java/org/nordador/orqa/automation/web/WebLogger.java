/*
 * Gives the web plug-in's classes their loggers.
 */
package org.nordador.orqa.automation.web;

import org.nordador.orqa.core.Logger;

public class WebLogger
{
	public static Logger getLogger(Class<?> type)
	{
		return Logger.getLogger(type);
	}
}
