/*
 * The web plug-in's settings, read from Java system properties:
 * orqa.web.downloadMissingDrivers (default false), orqa.web.useEventsExtension (default true) and
 * orqa.web.webDriverManager (the nominated driver manager's id, default "selenium").
 */
package org.nordador.orqa.automation.web;

public class WebAutomationPreferences
{
	public static final String DOWNLOAD_MISSING_DRIVERS = "orqa.web.downloadMissingDrivers";
	public static final String USE_EVENTS_EXTENSION = "orqa.web.useEventsExtension";
	public static final String WEB_DRIVER_MANAGER = "orqa.web.webDriverManager";

	public static boolean getDownloadMissingDrivers()
	{
		return Boolean.parseBoolean(System.getProperty(DOWNLOAD_MISSING_DRIVERS, "false"));
	}

	public static boolean getUseEventsExtension()
	{
		return Boolean.parseBoolean(System.getProperty(USE_EVENTS_EXTENSION, "true"));
	}

	public static String getWebDriverManager()
	{
		return System.getProperty(WEB_DRIVER_MANAGER, "selenium");
	}
}
