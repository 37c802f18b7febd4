/*
 * What a launch produced: the driver, the browser's version, what the session supports, the temp
 * files to delete when it closes and the tags that mark its processes' command lines.
 */
package org.nordador.orqa.automation.web.driver;

import java.io.File;
import java.util.List;

public class BrowserLaunchResult
{
	private final IWebDriver driver;
	private final String browserVersion;
	private final boolean callbackExtensionInstalled;
	private final boolean headless;
	private final boolean supportsAlerts;
	private final List<File> tempFiles;
	private final List<String> commandLineTags;

	public BrowserLaunchResult(IWebDriver driver, String browserVersion,
		boolean callbackExtensionInstalled, boolean headless, boolean supportsAlerts,
		List<File> tempFiles, List<String> commandLineTags)
	{
		this.driver = driver;
		this.browserVersion = browserVersion;
		this.callbackExtensionInstalled = callbackExtensionInstalled;
		this.headless = headless;
		this.supportsAlerts = supportsAlerts;
		this.tempFiles = tempFiles;
		this.commandLineTags = commandLineTags;
	}

	public IWebDriver getDriver()
	{
		return driver;
	}

	public String getBrowserVersion()
	{
		return browserVersion;
	}

	public boolean isCallbackExtensionInstalled()
	{
		return callbackExtensionInstalled;
	}

	public boolean isHeadless()
	{
		return headless;
	}

	public boolean supportsAlerts()
	{
		return supportsAlerts;
	}

	public List<File> getTempFiles()
	{
		return tempFiles;
	}

	public List<String> getCommandLineTags()
	{
		return commandLineTags;
	}
}
