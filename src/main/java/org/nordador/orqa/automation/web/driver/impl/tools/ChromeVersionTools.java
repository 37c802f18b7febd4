/*
 * Versions of Chromium-based browsers and of chromedriver, read from their --version output, and
 * whether a browser executable is really an Electron or CEF application (told by the files beside
 * it).
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nordador.orqa.core.ProcessUtils;

public class ChromeVersionTools
{
	private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)+");

	/** "Chromium 156.0.8078.73 built on Debian" gives "156.0.8078.73"; null when none is printed. */
	public static String getChromeVersion(File browserBinary) throws Exception
	{
		return getVersion("fetch browser version", browserBinary);
	}

	/** "ChromeDriver 156.0.8078.73 (...)" gives "156.0.8078.73". */
	public static String getChromeDriverFileVersion(File driverBinary) throws Exception
	{
		return getVersion("fetch driver version", driverBinary);
	}

	public static boolean isElectronApp(File browserBinary) throws Exception
	{
		File resources = new File(browserBinary.getParentFile(), "resources");
		return new File(resources, "app.asar").exists() || new File(resources, "electron.asar").exists()
			|| new File(resources, "default_app.asar").exists();
	}

	public static boolean isCefApp(File browserBinary) throws Exception
	{
		File dir = browserBinary.getParentFile();
		return new File(dir, "libcef.so").exists() || new File(dir, "libcef.dll").exists();
	}

	private static String getVersion(String taskName, File binary) throws Exception
	{
		String output = ProcessUtils.runCommand(taskName, null, null, true, binary.getAbsolutePath(), "--version");
		Matcher matcher = VERSION_PATTERN.matcher(output);
		return matcher.find() ? matcher.group() : null;
	}
}
