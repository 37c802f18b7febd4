/*
 * Which operating system this runs on, from the os.name system property.
 */
package org.nordador.orqa.core;

import java.util.Locale;

public class OSUtils
{
	private static String osName()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}

	public static boolean isWindows()
	{
		return osName().startsWith("windows");
	}

	public static boolean isLinux()
	{
		return osName().startsWith("linux");
	}

	public static boolean isMacOs()
	{
		return osName().startsWith("mac");
	}
}
