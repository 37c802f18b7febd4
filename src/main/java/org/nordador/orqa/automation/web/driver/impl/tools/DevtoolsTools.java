/*
 * Chooses the DevTools protocol (CDP) support that Selenium ships for a Chromium-based browser's
 * version: the CdpInfo implementations registered with java.util.ServiceLoader.
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.util.Comparator;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.devtools.CdpInfo;

public class DevtoolsTools
{
	/** The major version, at the start of the version text, after an optional slash ("/120.0"). */
	private static final Pattern MAJOR_VERSION = Pattern.compile("^/?(\\d{1,9})(\\.|$)");

	/**
	 * The CdpInfo whose major version equals the browser's, else the closest one within the fudge
	 * factor (null: no limit), else null; null too when the version is null or cannot be read.
	 */
	public static CdpInfo getDevToolsForChrome(String version, Integer fudgeFactor)
	{
		Matcher matcher = MAJOR_VERSION.matcher(version != null ? version : "");
		if (!matcher.find())
		{
			return null;
		}
		int major = Integer.parseInt(matcher.group(1));
		// The closest major first; of two equally close, the lower one.
		return ServiceLoader.load(CdpInfo.class, CdpInfo.class.getClassLoader()).stream()
			.map(ServiceLoader.Provider::get)
			.filter(info -> fudgeFactor == null || Math.abs(info.getMajorVersion() - major) <= fudgeFactor)
			.min(Comparator.comparingInt((CdpInfo info) -> Math.abs(info.getMajorVersion() - major))
				.thenComparingInt(CdpInfo::getMajorVersion))
			.orElse(null);
	}
}
