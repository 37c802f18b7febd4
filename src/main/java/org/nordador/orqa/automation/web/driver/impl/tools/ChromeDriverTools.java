/*
 * Chrome and Chromium: where their executables are installed by default, and the chromedriver in
 * the local driver cache that matches a browser's major version. Direct mode provisions nothing,
 * so a driver is only ever taken from the cache.
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.io.File;

import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.core.OSUtils;
import org.nordador.orqa.core.VersionUtils;

public class ChromeDriverTools extends ChromiumBasedBrowserDriverTools
{
	private static final String[] WINDOWS_CHROME_DIRS = { "Google\\Chrome\\Application" };
	private static final String[] LINUX_CHROME_DIRS = { "/opt/google/chrome" };
	private static final String[] LINUX_CHROME_BINARIES = { "google-chrome", "google-chrome-stable", "chrome" };

	private static final String[] WINDOWS_CHROMIUM_DIRS = { "Chromium\\Application" };
	private static final String[] LINUX_CHROMIUM_BINARIES = { "chromium", "chromium-browser" };

	private static final String[] WINDOWS_BINARIES = { "chrome.exe" };

	public static File getDefaultChromeBinary()
	{
		return OSUtils.isWindows() ? findBrowserBinary(WINDOWS_CHROME_DIRS, WINDOWS_BINARIES, false)
			: findBrowserBinary(LINUX_CHROME_DIRS, LINUX_CHROME_BINARIES, false);
	}

	public static File getDefaultChromiumBinary()
	{
		return OSUtils.isWindows() ? findBrowserBinary(WINDOWS_CHROMIUM_DIRS, WINDOWS_BINARIES, false)
			: findBrowserBinary(new String[0], LINUX_CHROMIUM_BINARIES, false);
	}

	/** The newest cached chromedriver of the browser's major version, or null. */
	public static File getChromeDriver(File driverRoot, String chromeVersion, boolean downloadMissingDrivers)
	{
		return getDriverMatchingVersionRange(VersionUtils.matchesMajorVersionExpression(chromeVersion),
			driverRoot, StandardBrowser.CHROME.getDriverFilePrefix());
	}
}
