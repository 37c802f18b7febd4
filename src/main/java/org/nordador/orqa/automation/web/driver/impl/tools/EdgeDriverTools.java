/*
 * Edge: where it is installed by default, its version, whether that is a legacy (pre-Chromium)
 * version, and the msedgedriver in the local driver cache that matches its major version. Direct
 * mode provisions nothing, so a driver is only ever taken from the cache.
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.io.File;

import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.core.OSUtils;
import org.nordador.orqa.core.VersionUtils;

public class EdgeDriverTools extends ChromiumBasedBrowserDriverTools
{
	/** Edge 79 was the first built on Chromium. */
	private static final String FIRST_CHROMIUM_EDGE_VERSION = "79";

	private static final String[] WINDOWS_EDGE_DIRS = { "Microsoft\\Edge\\Application" };
	private static final String[] WINDOWS_EDGE_BINARIES = { "msedge.exe" };
	private static final String[] LINUX_EDGE_DIRS = { "/opt/microsoft/msedge" };
	private static final String[] LINUX_EDGE_BINARIES = { "microsoft-edge", "microsoft-edge-stable", "msedge" };

	public static boolean isLegacyVersion(String edgeVersion)
	{
		return edgeVersion != null && !edgeVersion.isBlank()
			&& VersionUtils.compareVersions(edgeVersion, FIRST_CHROMIUM_EDGE_VERSION) < 0;
	}

	public static File getDefaultEdgeBinary()
	{
		return OSUtils.isWindows() ? findBrowserBinary(WINDOWS_EDGE_DIRS, WINDOWS_EDGE_BINARIES, false)
			: findBrowserBinary(LINUX_EDGE_DIRS, LINUX_EDGE_BINARIES, false);
	}

	public static String getEdgeVersion(File edgeBinary) throws Exception
	{
		return ChromeVersionTools.getChromeVersion(edgeBinary);
	}

	/** The newest cached msedgedriver of the browser's major version, or null. */
	public static File getEdgeDriver(File driverRoot, String edgeVersion, String architecture,
		boolean downloadMissingDrivers)
	{
		return getDriverMatchingVersionRange(VersionUtils.matchesMajorVersionExpression(edgeVersion),
			driverRoot, StandardBrowser.EDGE.getDriverFilePrefix());
	}
}
