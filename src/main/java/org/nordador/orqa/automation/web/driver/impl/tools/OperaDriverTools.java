/*
 * Opera: where it is installed by default, and the operadriver in the local driver cache that
 * matches its major version. Direct mode provisions nothing, so a driver is only ever taken from
 * the cache.
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.io.File;

import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.core.OSUtils;
import org.nordador.orqa.core.VersionUtils;

public class OperaDriverTools extends ChromiumBasedBrowserDriverTools
{
	private static final String[] WINDOWS_OPERA_DIRS = { "Programs\\Opera", "Opera" };
	private static final String[] WINDOWS_OPERA_BINARIES = { "opera.exe", "launcher.exe" };
	private static final String[] LINUX_OPERA_DIRS = { "/usr/lib/x86_64-linux-gnu/opera", "/usr/lib/opera" };
	private static final String[] LINUX_OPERA_BINARIES = { "opera" };

	public static File getDefaultOperaBinary()
	{
		return OSUtils.isWindows() ? findBrowserBinary(WINDOWS_OPERA_DIRS, WINDOWS_OPERA_BINARIES, false)
			: findBrowserBinary(LINUX_OPERA_DIRS, LINUX_OPERA_BINARIES, false);
	}

	/** The newest cached operadriver of the browser's major version, or null. */
	public static File getOperaDriver(File driverRoot, String operaVersion, boolean downloadMissingDrivers)
	{
		return getDriverMatchingVersionRange(VersionUtils.matchesMajorVersionExpression(operaVersion),
			driverRoot, StandardBrowser.OPERA.getDriverFilePrefix());
	}
}
