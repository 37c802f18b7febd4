/*
 * Launches Internet Explorer, or Edge in Internet Explorer mode, through Selenium's
 * InternetExplorerDriver (IEDriverServer). It runs on Windows alone: elsewhere Selenium refuses the
 * launch ("The IE driver only runs on Windows").
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.nordador.orqa.automation.web.LogOutputStream;
import org.nordador.orqa.automation.web.WebProcessUtils;
import org.nordador.orqa.automation.web.driver.BrowserLaunchResult;
import org.nordador.orqa.automation.web.driver.impl.DefaultWebDriver;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerDriverService;
import org.openqa.selenium.ie.InternetExplorerOptions;

public class InternetExplorerDriverTools extends DriverTools
{
	/**
	 * Starts IEDriverServer and, through it, the browser. In Edge IE mode the browser binary is
	 * Edge's executable and the profile becomes its --user-data-dir; IE itself is found by the
	 * driver. The arguments are the browser's command-line switches, which IEDriverServer passes on
	 * only when it starts the browser through CreateProcess. The timeout (ms) bounds the wait for
	 * the browser window; the options go to the driver as capabilities, after the defaults. The
	 * driver unpacks its helper files into a temp dir of its own, which the result lists for
	 * deletion; IE's processes carry no tag of the session on their command lines. The
	 * execution context is not needed here.
	 */
	public static BrowserLaunchResult launchInternetExplorer(File driverBinary, BrowserChoice driverType,
		File browserBinary, File profilePath, List<String> args, Map<String, Object> options,
		String initialURL, boolean useEdgeIeMode, String sessionUuid, ExecutionContext context,
		long timeout) throws Exception
	{
		File extractDir = FileUtils.newTempDir(driverType.getName() + "_driver_", null, false);
		try
		{
			var builder = new InternetExplorerDriverService.Builder().withExtractPath(extractDir);
			if (driverBinary != null)
			{
				builder.usingDriverExecutable(driverBinary);
			}
			builder.withEnvironment(WebProcessUtils.getDefaultEnvironment(sessionUuid));
			InternetExplorerDriverService service = builder.build();
			service.sendOutputTo(new LogOutputStream());

			var ieOptions = new InternetExplorerOptions();
			if (!StringUtils.isEmptyOrNull(initialURL))
			{
				ieOptions.withInitialBrowserUrl(initialURL);
			}
			List<String> switches = new ArrayList<>(args);
			if (useEdgeIeMode)
			{
				ieOptions.attachToEdgeChrome();
				if (browserBinary != null)
				{
					ieOptions.withEdgeExecutablePath(browserBinary.getAbsolutePath());
				}
				if (profilePath != null)
				{
					switches.add("--user-data-dir=" + profilePath.getAbsolutePath());
				}
			}
			if (!switches.isEmpty())
			{
				ieOptions.useCreateProcessApiToLaunchIe();
				ieOptions.addCommandSwitches(switches.toArray(new String[0]));
			}
			if (timeout > 0)
			{
				ieOptions.withAttachTimeout(Duration.ofMillis(timeout));
			}
			ieOptions.setCapability("unhandledPromptBehavior", UnexpectedAlertBehaviour.IGNORE);
			ieOptions.setPageLoadStrategy(PageLoadStrategy.NONE);
			if (options != null)
			{
				options.forEach(ieOptions::setCapability);
			}

			var driver = new InternetExplorerDriver(service, ieOptions);
			return new BrowserLaunchResult(new DefaultWebDriver(driver, driverType, browserBinary),
				driver.getCapabilities().getBrowserVersion(), false, false, true,
				new ArrayList<>(List.of(extractDir)), new ArrayList<>());
		}
		catch (Exception e)
		{
			FileUtils.delete(extractDir, true);
			throw e;
		}
	}
}
