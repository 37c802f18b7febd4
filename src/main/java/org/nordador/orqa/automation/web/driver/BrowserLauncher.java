/*
 * Starts one browser session with the driver and browser executables resolved by a launcher
 * factory.
 */
package org.nordador.orqa.automation.web.driver;

import java.io.File;

public abstract class BrowserLauncher
{
	private final File driverBinary;
	private final File browserBinary;

	public BrowserLauncher(File driverBinary, File browserBinary)
	{
		this.driverBinary = driverBinary;
		this.browserBinary = browserBinary;
	}

	public abstract BrowserLaunchResult launchBrowser(long timeout) throws Exception;

	public File getDriverBinary()
	{
		return driverBinary;
	}

	public File getBrowserBinary()
	{
		return browserBinary;
	}
}
