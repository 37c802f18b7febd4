/*
 * Finds (and may download) the WebDriver executable for a browser. Managers are registered
 * through META-INF/services; the user nominates one by id (WebAutomationPreferences).
 */
package org.nordador.orqa.automation.web.driver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.nordador.orqa.automation.web.WebAutomationPreferences;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.WebDriverNotFoundException;

public interface IWebDriverManager
{
	String getId();

	String getLabel();

	boolean available();

	/** Every driver file this manager knows of. */
	List<File> getAllDriverFiles();

	boolean supportsBrowser(BrowserChoice browser);

	File getDriverBinary(BrowserChoice browser, String browserVersion, String architecture,
		boolean downloadMissingDrivers, boolean allowNearestVersionFallback)
		throws WebDriverNotFoundException, Exception;

	/** The registered managers, in registration order. */
	static List<IWebDriverManager> getAllDriverManagers()
	{
		List<IWebDriverManager> result = new ArrayList<>();
		ServiceLoader.load(IWebDriverManager.class, IWebDriverManager.class.getClassLoader())
			.forEach(result::add);
		return result;
	}

	/** The nominated manager when it supports the browser, else the first that does. */
	static IWebDriverManager get(BrowserChoice browser)
	{
		String nominated = WebAutomationPreferences.getWebDriverManager();
		IWebDriverManager firstSupporting = null;
		for (IWebDriverManager manager : getAllDriverManagers())
		{
			if (!manager.supportsBrowser(browser))
			{
				continue;
			}
			if (manager.getId().equals(nominated))
			{
				return manager;
			}
			if (firstSupporting == null)
			{
				firstSupporting = manager;
			}
		}
		return firstSupporting;
	}
}
