/*
 * Resolves the browser executable, its version and architecture, and a WebDriver executable for
 * each supported browser kind, then wraps them in a BrowserLauncher whose launchBrowser call does
 * the actual start. isBrowserAvailable and getBrowserLauncher run the same chain, getBrowserBinary
 * then getBrowserVersion then getDriverBinary, but only getBrowserLauncher may download a missing
 * driver. For Chrome, Chromium, Edge and Opera the options and driver service are built when the
 * factory method runs, while the driver and browser session are only created inside launchBrowser.
 * Unsupported kinds yield null from both lookup and launcher creation.
 */
package org.nordador.orqa.automation.web.driver.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.nordador.orqa.automation.web.LogOutputStream;
import org.nordador.orqa.automation.web.WebAutomationPreferences;
import org.nordador.orqa.automation.web.WebLogger;
import org.nordador.orqa.automation.web.driver.BrowserLaunchResult;
import org.nordador.orqa.automation.web.driver.BrowserLauncher;
import org.nordador.orqa.automation.web.driver.IBrowserLauncherFactory;
import org.nordador.orqa.automation.web.driver.IWebDriverManager;
import org.nordador.orqa.automation.web.driver.impl.tools.ChromeDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.ChromeVersionTools;
import org.nordador.orqa.automation.web.driver.impl.tools.ChromiumBasedBrowserDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.DriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.EdgeDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.FirefoxDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.InternetExplorerDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.OperaDriverTools;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.BrowserNotInstalledException;
import org.nordador.orqa.automation.web.exceptions.ExceptionUtils;
import org.nordador.orqa.automation.web.exceptions.WebDriverNotFoundException;
import org.nordador.orqa.core.FileStoreCache;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.VersionUtils;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeDriverService;
import org.openqa.selenium.edge.EdgeOptions;

/**
 * Default implementation of the browser launcher factory. This launches Firefox, Chrome, Chromium,
 * Edge, Internet Explorer and Opera browsers.
 */
public class DefaultBrowserLauncherFactory implements IBrowserLauncherFactory
{
	/** Logger instance. */
	private static final Logger LOG = WebLogger.getLogger(DefaultBrowserLauncherFactory.class);

	/** {@inheritDoc} */
	@Override
	public List<BrowserChoice> getSupportedBrowsers()
	{
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries from
		// the result.
		return Arrays.asList(StandardBrowser.FIREFOX, StandardBrowser.CHROME,
				StandardBrowser.CHROMIUM, StandardBrowser.EDGE, StandardBrowser.EDGE_IE_MODE,
				StandardBrowser.INTERNETEXPLORER, StandardBrowser.OPERA);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isBrowserAvailable(final BrowserChoice driverType,
		final File givenBrowserBinary, final File givenDriverBinary)
	{
		// For INTERNETEXPLORER and EDGE_IE_MODE getBrowserBinary only passes the given binary
		// through, so those kinds count as unavailable when no browser binary is supplied.
		var browserBinary = getBrowserBinary(driverType, givenBrowserBinary);

		//the browser is not available if its binary cannot be found
		if (browserBinary == null || !browserBinary.isFile())
		{
			return false;
		}

		// A given driver that is a regular file, or permission to download one later, is enough:
		// the version probe below is skipped and no download is attempted here.
		if (((givenDriverBinary != null) && givenDriverBinary.isFile())
			|| (WebAutomationPreferences.getDownloadMissingDrivers()))
		{
			return true;
		}

		try
		{
			var browserVersion = getBrowserVersion(driverType, browserBinary);
			// The architecture is passed to the driver lookup together with the version, as
			// getBrowserLauncher also does.
			var browserArchitecture =
				(browserBinary != null) ? FileUtils.getWindowsBinaryArchitecture(browserBinary)
					: null;

			//look for an already available driver, without downloading one
			var driverBinary = getDriverBinary(driverType, givenDriverBinary, browserVersion,
				browserArchitecture, false);

			// A null from the lookup means unavailable; a WebDriverNotFoundException from its
			// final attempt is handled by the catch below instead.
			if (driverBinary == null)
			{
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
			// The exception is swallowed here, so the thread's interrupt status is restored before
			// returning instead of being lost.
			ExceptionUtils.resetInterruptedFlagIfInterrupt(e);

			//interrupts and missing drivers are expected here, so they are not logged
			if (!ExceptionUtils.instance(e, InterruptedException.class,
				WebDriverNotFoundException.class))
			{
				LOG.error(e.getLocalizedMessage(), e);
			}
			// Any failure while probing version, architecture or driver turns into "not available"
			// rather than reaching the caller.
			return false;
		}
	}

	/**
	 * Obtain a new instance of {@link BrowserLauncher} which can be used to launch
	 * the browser.
	 *
	 *
	 * @param driverType
	 *            the browser type to load (e.g. FIREFOX).
	 * @param givenBrowserBinary
	 *            the optional location of the browser executable.
	 * @param givenDriverBinary
	 *            the optional location of the driver executable.
	 * @param profilePath
	 *            the path to the profile to use (e.g. a Firefox profile).
	 * @param defaultDownloadDir
	 *            the directory where browser downloads will be directed.
	 * @param argList
	 *            the command line arguments to pass to the browser (some of these
	 *            are consumed; the remainder are loaded into the browser).
	 * @param extensions
	 *            the browser extensions to load.
	 * @param initialURL
	 *            the URL the browser will be navigated to instead of a blank page.
	 * @param options
	 *            the options or capabilities to pass to the browser.
	 * @param sessionUuid
	 *            the UUID identifying the browser session being launched.
	 * @param context
	 *            the execution context for the browser instance being launched.
	 * @return the launcher for the browser, or <code>null</code> if the browser type is not
	 *         supported.
	 *
	 *
	 * @throws Exception
	 *             in the event the browser binary (or driver binary, if
	 *             necessary) is not found.
	 */
	@Override
	public BrowserLauncher getBrowserLauncher(final BrowserChoice driverType,
		final File givenBrowserBinary, final File givenDriverBinary, final File profilePath,
		final File defaultDownloadDir, final List<String> argList,
		final List<FileStoreCache> extensions, final String initialURL,
		final Map<String, Object> options, final String sessionUuid,
		final ExecutionContext context) throws Exception
	{
		var browserBinary = getBrowserBinary(driverType, givenBrowserBinary);

		// Firefox always needs a binary, the Chromium family only when the options require one,
		// and the IE kinds never, so browserBinary may still be null after this check.
		assertBrowserBinaryPresent(browserBinary, driverType, options);

		// Null for a null binary and for both IE kinds, since getBrowserVersion reads no version
		// for them.
		var browserVersion = getBrowserVersion(driverType, browserBinary);
		var browserArchitecture =
			(browserBinary != null) ? FileUtils.getWindowsBinaryArchitecture(browserBinary)
				: null;
		// Unlike isBrowserAvailable, the download preference is passed on here, so a missing
		// driver may be fetched during this call.
		var driverBinary = getDriverBinary(driverType, givenDriverBinary, browserVersion,
			browserArchitecture, WebAutomationPreferences.getDownloadMissingDrivers());

		// Created before the browser kind is examined, so a directory exists even when the method
		// ends up returning null; only the Chromium-family launchers use it.
		var extensionsTempDir =
			FileUtils.newTempDir(driverType.getName() + "_extensions_", null, false);

		if (driverType.is(StandardBrowser.FIREFOX))
		{
			// The launcher captures the resolved values; nothing is started until launchBrowser is
			// called.
			return new BrowserLauncher(driverBinary, browserBinary)
			{
				@Override
				public BrowserLaunchResult launchBrowser(long timeout) throws Exception
				{
					return FirefoxDriverTools.startFirefoxDriver(browserBinary, driverBinary,
						browserVersion, argList, options, profilePath, defaultDownloadDir,
						extensions, sessionUuid);
				}
			};
		}
		else if (driverType.isOneOf(StandardBrowser.INTERNETEXPLORER, StandardBrowser.EDGE_IE_MODE))
		{
			// Both IE kinds share one launch path; only this flag distinguishes them, and this is
			// the only launcher that uses the timeout and execution context.
			var useEdgeIeMode = driverType.is(StandardBrowser.EDGE_IE_MODE);
			return new BrowserLauncher(driverBinary, browserBinary)
			{
				@Override
				public BrowserLaunchResult launchBrowser(long timeout) throws Exception
				{
					return InternetExplorerDriverTools.launchInternetExplorer(driverBinary,
						driverType, browserBinary, profilePath, argList, options, initialURL,
						useEdgeIeMode, sessionUuid, context, timeout);
				}
			};

		}
		else if (driverType.isOneOf(StandardBrowser.CHROME, StandardBrowser.CHROMIUM))
		{
			// Three states: false for embedded-runtime apps detected below, null meaning undecided
			// and later derived from headless mode.
			Boolean supportsAlerts = null;
			try
			{
				// Browsers detected as Electron or CEF applications are reported as not supporting
				// alerts whatever the headless setting.
				if (ChromeVersionTools.isElectronApp(browserBinary)
					|| ChromeVersionTools.isCefApp(browserBinary))
				{
					supportsAlerts = false;
				}
			}
			catch (InterruptedException e)
			{
				// Interrupts propagate; any other detection error is only logged and leaves
				// supportsAlerts null.
				throw e;
			}
			catch (Exception e)
			{
				LOG.error(e.getLocalizedMessage(), e);
			}

			// The driver file version is read only when a driver binary was resolved; otherwise it
			// stays null and the match below is false.
			var driverVersion =
				(driverBinary != null) ? ChromeVersionTools.getChromeDriverFileVersion(driverBinary)
					: null;
			// False whenever either version is unknown; otherwise the driver version is tested
			// against an expression built from the browser version.
			final var chromeDriverVersionMatches = (browserVersion != null) && (driverVersion != null)
				&& VersionUtils.versionMatchesExpression(driverVersion,
					VersionUtils.matchesMajorVersionExpression(browserVersion));

			final var builder = new ChromeDriverService.Builder();
			if (chromeDriverVersionMatches)
			{
				// The service's build check is disabled only after the versions were seen to
				// match; in every other case the builder keeps its default.
				builder.withBuildCheckDisabled(true);
			}

			final var chromeOptions = new ChromeOptions();

			// Shared configuration fills chromeOptions and the builder, using Chrome's logging
			// property names, and returns the result consulted for headless mode, BiDi, extensions
			// and cleanup data.
			final var configResult = ChromiumBasedBrowserDriverTools.configureChromiumBrowserDriver(
				options, argList, defaultDownloadDir, driverBinary, browserBinary, profilePath,
				extensions, browserVersion, driverType, "webdriver.chrome.verboseLogging",
				"webdriver.chrome.logfile", chromeOptions, sessionUuid, builder);

			// Example: a plain Chrome binary launched headless gives false and non-headless gives
			// true, while an Electron or CEF binary gives false in both cases.
			final var supportsAlertsFinal = (supportsAlerts != null) ? supportsAlerts
				: !configResult.headless();

			// Built once here, so every launchBrowser call on this launcher reuses this service
			// and its options.
			final var svc = builder.build();
			svc.sendOutputTo(new LogOutputStream());
			return new BrowserLauncher(driverBinary, browserBinary)
			{
				@Override
				public BrowserLaunchResult launchBrowser(long timeout) throws Exception
				{
					// Constructing the driver starts the browser session through the prepared
					// service.
					var driver = new ChromeDriver(svc, chromeOptions);

					//load the extensions through the driver where BiDi is supported
					if (configResult.supportsBidi())
					{
						// Extensions are installed through the live driver only when the
						// configuration reports BiDi support.
						DriverTools.loadExtensions(driver, configResult.getExtensions(),
							extensionsTempDir);
					}

					// Temp files and command-line tags are derived after the driver exists because
					// both lookups take the driver as input.
					var tempFiles = ChromiumBasedBrowserDriverTools.getTempFiles(driverType, driver,
						profilePath, extensionsTempDir, argList, configResult);
					var commandLineTags = ChromiumBasedBrowserDriverTools.getCommandLineTags(
						driverType, driver, profilePath, argList, configResult);
					return new BrowserLaunchResult(new DefaultWebDriver(driver, driverType,
						browserBinary), browserVersion, configResult.isCallbackExtensionInstalled(),
						configResult.headless(), supportsAlertsFinal, tempFiles, commandLineTags);
				}
			};
		}
		else if (driverType.is(StandardBrowser.EDGE))
		{
			// Sets a JVM-wide property from the canonical driver path; driverBinary must be
			// non-null here or this line throws a NullPointerException.
			System.setProperty("webdriver.edge.driver", driverBinary.getCanonicalPath());
			var builder = new EdgeDriverService.Builder();

			final var edgeOptions = new EdgeOptions();

			final var configResult = ChromiumBasedBrowserDriverTools.configureChromiumBrowserDriver(
				options, argList, defaultDownloadDir, driverBinary, browserBinary, profilePath,
				extensions, browserVersion, driverType, "webdriver.edge.verboseLogging",
				"webdriver.edge.logfile", edgeOptions, sessionUuid, builder);

			boolean legacyVersion = EdgeDriverTools.isLegacyVersion(browserVersion);
			// The ms:edgeChromium capability is set to the inverse of the legacy-version test on
			// the detected browser version.
			edgeOptions.setCapability("ms:edgeChromium", !legacyVersion);

			final EdgeDriverService svc = builder.build();
			svc.sendOutputTo(new LogOutputStream());
			return new BrowserLauncher(driverBinary,
				browserBinary)
			{
				@Override
				public BrowserLaunchResult launchBrowser(long timeout) throws Exception
				{
					EdgeDriver driver = new EdgeDriver(svc, edgeOptions);

					//load the extensions through the driver where BiDi is supported (as for Chrome)
					if (configResult.supportsBidi())
					{
						DriverTools.loadExtensions(driver, configResult.getExtensions(),
							extensionsTempDir);
					}

					var tempFiles = ChromiumBasedBrowserDriverTools.getTempFiles(driverType, driver,
						profilePath, extensionsTempDir, argList, configResult);
					var commandLineTags = ChromiumBasedBrowserDriverTools.getCommandLineTags(
						driverType, driver, profilePath, argList, configResult);
					// Edge has no embedded-runtime check, so alerts are reported as supported
					// exactly when the session is not headless.
					return new BrowserLaunchResult(new DefaultWebDriver(driver, driverType,
						browserBinary), browserVersion, configResult.isCallbackExtensionInstalled(),
						configResult.headless(), !configResult.headless(), tempFiles,
						commandLineTags);
				}
			};
		}
		else if (driverType.is(StandardBrowser.OPERA))
		{
			// The flag is inserted at the front only when absent, which mutates the caller's
			// argList, so that list must be modifiable; an existing occurrence anywhere is left in
			// place.
			if (!argList.contains("--ran-launcher"))
			{
				argList.add(0, "--ran-launcher");
			}

			// Opera reuses the Chrome driver service, ChromeOptions and Chrome's logging property
			// names.
			final var builder = new ChromeDriverService.Builder();

			final var operaOptions = new ChromeOptions();
			final var configResult = ChromiumBasedBrowserDriverTools.configureChromiumBrowserDriver(
				options, argList, defaultDownloadDir, driverBinary, browserBinary, profilePath,
				extensions, browserVersion, driverType, "webdriver.chrome.verboseLogging",
				"webdriver.chrome.logfile", operaOptions, sessionUuid, builder);

			// Opera is driven through the ChromeDriver
			final var svc = builder.build();
			// Driver process output is routed to a LogOutputStream, as for Chrome and Edge.
			svc.sendOutputTo(new LogOutputStream());
			return new BrowserLauncher(driverBinary, browserBinary)
			{
				@Override
				public BrowserLaunchResult launchBrowser(long timeout) throws Exception
				{
					var driver = new ChromeDriver(svc, operaOptions);

					//load the extensions through the driver where BiDi is supported (as for Chrome)
					if (configResult.supportsBidi())
					{
						DriverTools.loadExtensions(driver, configResult.getExtensions(),
							extensionsTempDir);
					}

					var tempFiles = ChromiumBasedBrowserDriverTools.getTempFiles(driverType, driver,
						profilePath, extensionsTempDir, argList, configResult);
					var commandLineTags = ChromiumBasedBrowserDriverTools.getCommandLineTags(
						driverType, driver, profilePath, argList, configResult);
					// Alert support is always reported as true regardless of headless mode.
					return new BrowserLaunchResult(new DefaultWebDriver(driver, driverType,
						browserBinary), browserVersion,
						configResult.isCallbackExtensionInstalled(), configResult.headless(), true,
						tempFiles, commandLineTags);
				}
			};
		}
		else
		{
			// Unsupported browser type
			return null;
		}
	}

	/**
	 * Asserts the existence of the browser binary file.
	 *
	 * @param browserBinary
	 *            the location of the browser you are attempting to
	 *            automate. May be null.
	 * @param browser
	 *            the browser being launched.
	 * @param options
	 *            the options or capabilities being passed to the browser.
	 *
	 * @throws Exception
	 *             if there is no browser
	 *             binary file at the found location.
	 */
	private static void assertBrowserBinaryPresent(final File browserBinary,
		final BrowserChoice browser, final Map<String, Object> options) throws Exception
	{
		// Stays false for the IE kinds and for unknown kinds, which therefore pass without any
		// check.
		var required = false;

		if (browser.is(StandardBrowser.FIREFOX))
		{
			required = true;
		}

		if (Arrays.asList(StandardBrowser.CHROME, StandardBrowser.CHROMIUM, StandardBrowser.EDGE,
			StandardBrowser.OPERA).contains(browser))
		{
			// For the Chromium family the decision comes from the launch options alone, overriding
			// nothing else since only Firefox set required above.
			required = ChromiumBasedBrowserDriverTools.requiresBrowserBinary(options);
		}

		if (!required)
		{
			return;
		}

		if (browserBinary == null)
		{
			// A null binary means no path could be resolved at all, reported as the browser not
			// being installed.
			throw new BrowserNotInstalledException(browser);
		}

		if (!browserBinary.isFile())
		{
			// A path that does not exist or is not a regular file, such as a directory, is
			// reported with its path.
			throw new FileNotFoundException(browserBinary.getPath());
		}
	}

	/**
	 * Create a list of all <code>IWebDriverManager</code>s, ordered so that the
	 * {@link IWebDriverManager} that was nominated by the user will be the first value in this list.
	 *
	 * @param firstPreference
	 *            the {@link IWebDriverManager} that was nominated by the user.
	 * @return a list of {@link IWebDriverManager}s.
	 */
	private List<IWebDriverManager> getAllWebDriverManagers(
		final IWebDriverManager firstPreference)
	{
		var result = new ArrayList<IWebDriverManager>();
		// firstPreference must be non-null, since its id is read for every manager in the loop
		// below.
		result.add(firstPreference);

		for (IWebDriverManager manager : IWebDriverManager.getAllDriverManagers())
		{
			//add any remaining Managers that were not specifically named
			if (!manager.getId().equals(firstPreference.getId()))
			{
				// Managers are compared by id, so only the nominated one is removed; the remaining
				// order follows getAllDriverManagers.
				result.add(manager);
			}
		}

		return result;
	}

	/**
	 * Get the driver executable.
	 *
	 *
	 * @param browser
	 *            a browser description (e.g. Firefox, Chrome).
	 * @param givenDriverBinary
	 *            the path to the driver executable, supplied by user (may be
	 *            <code>null</code>).
	 * @param browserVersion
	 *            the version number of the browser.
	 * @param browserArchitecture
	 *            the architecture of the browser binary (e.g. x64 or x86).
	 * @param downloadIfMissing
	 *            whether to download the driver if missing.
	 * @return a file object respresenting the driver executable (may be
	 *         <code>null</code>).
	 * @throws Exception
	 */
	private File getDriverBinary(final BrowserChoice browser,
		final File givenDriverBinary, final String browserVersion, final String browserArchitecture,
		final boolean downloadIfMissing) throws Exception
	{
		// A given driver is returned unchanged, without any existence check and without consulting
		// the managers.
		if (givenDriverBinary != null)
		{
			return givenDriverBinary;
		}

		var nominatedDriverManager = IWebDriverManager.get(browser);

		// try find the Driver using the Manager specified by user, then every
		// others in order, without trying to download. download only if
		// everything else failed
		for (IWebDriverManager driverManager : getAllWebDriverManagers(
			nominatedDriverManager))
		{
			try
			{
				// The first manager that returns without throwing ends the search, even if what it
				// returns is null.
				return driverManager.getDriverBinary(browser, browserVersion,
					browserArchitecture, false, false);
			}
			catch (WebDriverNotFoundException e)
			{
				//only the nominated Manager's failure is logged, and only when no download
				//will be attempted afterwards
				if (driverManager == nominatedDriverManager)
				{
					if (!downloadIfMissing)
					{
						LOG.error(e.getLocalizedMessage(), e);
					}
				}
			}
		}

		// Only the nominated manager is consulted after all non-downloading attempts failed,
		// either downloading or making one final attempt with its last flag set; a
		// WebDriverNotFoundException from either call reaches the caller.
		if (downloadIfMissing)
		{
			return nominatedDriverManager.getDriverBinary(browser, browserVersion,
				browserArchitecture, true, false);
		}
		return nominatedDriverManager.getDriverBinary(browser, browserVersion,
			browserArchitecture, false, true);
	}

	/**
	 * Get the location of the browser executable.
	 *
	 * @param browser where the class instance of {@link BrowserChoice} defines the type of browser.
	 *
	 * @return a file object representing the browser executable.
	 * Will be null if the browser path cannot be resolved.
	 */
	private File getBrowserBinary(final BrowserChoice browser, final File givenBrowserBinary)
	{
		if (browser.is(StandardBrowser.FIREFOX))
		{
			// Firefox resolution is always delegated, including when no binary was given.
			return FirefoxDriverTools.resolveFirefoxExecutable(givenBrowserBinary);
		}
		else if (browser.isOneOf(StandardBrowser.INTERNETEXPLORER, StandardBrowser.EDGE_IE_MODE))
		{
			// No default location is searched for the IE kinds, so the result is null when none
			// was given.
			return givenBrowserBinary;
		}
		else if (browser.is(StandardBrowser.CHROME))
		{
			// A given Chrome binary passes through findWrappedBinary, as for Chromium and Opera,
			// whereas a given Edge binary is used as-is.
			return (givenBrowserBinary != null) ? DriverTools.findWrappedBinary(givenBrowserBinary)
				: ChromeDriverTools.getDefaultChromeBinary();
		}
		else if (browser.is(StandardBrowser.CHROMIUM))
		{
			return (givenBrowserBinary != null) ? DriverTools.findWrappedBinary(givenBrowserBinary)
				: ChromeDriverTools.getDefaultChromiumBinary();
		}
		else if (browser.is(StandardBrowser.EDGE))
		{
			return (givenBrowserBinary != null) ? givenBrowserBinary
				: EdgeDriverTools.getDefaultEdgeBinary();
		}
		else if (browser.is(StandardBrowser.OPERA))
		{
			return (givenBrowserBinary != null) ? DriverTools.findWrappedBinary(givenBrowserBinary)
				: OperaDriverTools.getDefaultOperaBinary();
		}
		// Unknown kinds yield null, which isBrowserAvailable reports as unavailable.
		return null;
	}

	/**
	 * Get the browser version.
	 *
	 * @param browserType where the class instance of {@link BrowserChoice}
	 *        defines the type of browser.
	 * @param browserPath the location of the browser executable.
	 *
	 * @return the browser version; <code>null</code> when nothing could be found.
	 *
	 * @throws Exception on error.
	 */
	private String getBrowserVersion(final BrowserChoice browserType, final File browserPath)
		throws Exception
	{
		String result = null;

		if (browserPath == null)
		{
			// A null path short-circuits for every kind, so no version tool is ever called with
			// null.
			return null;
		}
		else if (browserType.is(StandardBrowser.FIREFOX))
		{
			result = FirefoxDriverTools.getFirefoxVersion(browserPath);
		}
		else if (browserType.isOneOf(StandardBrowser.INTERNETEXPLORER,
			StandardBrowser.EDGE_IE_MODE))
		{
			//no version is determined for these
		}
		else if (browserType.isOneOf(StandardBrowser.CHROME, StandardBrowser.CHROMIUM))
		{
			result = ChromeVersionTools.getChromeVersion(browserPath);
		}
		else if (browserType.is(StandardBrowser.EDGE))
		{
			result = EdgeDriverTools.getEdgeVersion(browserPath);
		}
		else if (browserType.is(StandardBrowser.OPERA))
		{
			// Opera's version is read the same way as Chrome's; failures are only logged
			try
			{
				result = ChromeVersionTools.getChromeVersion(browserPath);
			}
			catch (Exception e)
			{
				// Interrupts are rethrown; any other Opera failure leaves the result null, whereas
				// Firefox, Chrome and Edge errors propagate to the caller.
				ExceptionUtils.rethrowIfInterrupt(e);
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
		return result;
	}
}
