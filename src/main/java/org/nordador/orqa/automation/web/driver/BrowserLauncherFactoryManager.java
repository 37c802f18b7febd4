/*
 * The registry of launcher factories (META-INF/services), and the lookup of the one that
 * launches a browser.
 */
package org.nordador.orqa.automation.web.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.BrowserNotSupportedException;

public class BrowserLauncherFactoryManager
{
	public static List<IBrowserLauncherFactory> getFactories()
	{
		List<IBrowserLauncherFactory> result = new ArrayList<>();
		ServiceLoader.load(IBrowserLauncherFactory.class, IBrowserLauncherFactory.class.getClassLoader())
			.forEach(result::add);
		return result;
	}

	/** The first registered factory that supports the browser. */
	public static IBrowserLauncherFactory getFactory(BrowserChoice browser)
		throws BrowserNotSupportedException
	{
		for (IBrowserLauncherFactory factory : getFactories())
		{
			if (factory.getSupportedBrowsers().contains(browser))
			{
				return factory;
			}
		}
		throw new BrowserNotSupportedException(browser);
	}
}
