/*
 * Builds the Selenium driver service and browser options for Chromium-family browsers from user
 * arguments, option maps and the detected browser version, and later answers cleanup and
 * process-identification questions about the started session. configureChromiumBrowserDriver is
 * the central path: it copies and rewrites the argument list, decides headless mode, extension
 * support and BiDi support, picks or allocates a remote debugging address, then writes everything
 * into the ChromiumOptions and the service builder. The choices it makes are packed into a
 * ChromiumBrowserConfigResult. getTempFiles and getCommandLineTags later read that result,
 * together with the running WebDriver, to find the profile directory, temporary extension files
 * and the debugging-port argument. All version rules are range expressions in static constants,
 * checked through VersionUtils.versionMatchesExpression.
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import static java.lang.String.format;
import static java.util.Collections.emptyList;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.nordador.orqa.automation.web.ScriptManager;
import org.nordador.orqa.automation.web.WebAutomationPreferences;
import org.nordador.orqa.automation.web.WebLogger;
import org.nordador.orqa.automation.web.WebProcessUtils;
import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.OSUtils;
import org.nordador.orqa.core.RegexUtils;
import org.nordador.orqa.core.SocketUtils;
import org.nordador.orqa.core.VersionUtils;
import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chromium.ChromiumOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeDriverService;
import org.openqa.selenium.remote.service.DriverService;

/**
 * Holds only static helpers and constant tables; the static initializer below fills the
 * version-keyed argument maps before any method can read them.
 */
public class ChromiumBasedBrowserDriverTools extends DriverTools {

	private static final Logger LOG = WebLogger.getLogger(ChromiumBasedBrowserDriverTools.class);

	public static final String DISABLE_EXTENSIONS_ARG = "--disable-extensions";
	public static final String REMOTE_DEBUGGING_PORT_ARG = "--remote-debugging-port";

	private static final String NO_AUTOMATION_EXTENSION_VERSIONS = "76.*:*";
	private static final String[] NO_AUTOMATION_EXTENSION_OPERATING_SYSTEMS = {"win"}; // here we don't use useAutomationExtension capability

	private static final String FORCE_HEADLESS_IN_SESSION_0_VERSIONS = "93.*:*";

	/**
	 * The same range both enables the events callback extension and selects the new native
	 * headless argument in the static initializer.
	 */
	private static final String CALLBACK_EXTENSION_VERSIONS = "109.*:*";

	private static final String BIDI_SUPPORT_VERSIONS = "122.*:*";

	/**
	 * Brave-specific switches that go into the excludeSwitches experimental option when a Brave
	 * binary in BRAVE_EXCLUDE_SWITCHES_VERSIONS is launched.
	 */
	private static final List<String> BRAVE_EXCLUDED_SWITCHES = Arrays.asList("enable-automation", "test-type");

	private static final String BRAVE_EXCLUDE_SWITCHES_VERSIONS = "150.*:*";

	/**
	 * A user-supplied marker that is never passed to the browser: it blocks forced session-0
	 * headless mode and strips every headless argument before launch.
	 */
	private static final String NO_HEADLESS_ARG = "--noheadless";
	private static final String OLD_HEADLESS_ARG = "--headless";

	/**
	 * Accepts zero, one or two leading dashes and spaces around '=', so "remote-debugging-port =
	 * 9222" and "--remote-debugging-port=9222" both yield the named group port "9222".
	 */
	private static final RegexUtils.Regex REMOTE_DEBUGGING_PORT_PATTERN = RegexUtils.compile("\\s*-?-?remote-debugging-port\\s*=\\s*(?<port>\\d+)\\s*");

	/**
	 * Maps a version range to the native headless argument for that range; its values also serve
	 * as the set of recognised headless arguments in isHeadlessMode and when NO_HEADLESS_ARG
	 * strips them.
	 */
	private static final Map<String, String> NATIVE_CHROME_ARGUMENTS_BY_VERSION = new HashMap<>();
	/**
	 * Keyed by a pair of target browsers and version range; a null browser list in a key would
	 * apply its arguments to every browser type.
	 */
	private static final Map<Map.Entry<List<BrowserChoice>, String>, List<String>> VERSION_SPECIFIC_ARGUMENTS = new HashMap<>();

	private static final String DISABLE_LOAD_EXTENSION_COMMAND_SWITCH_VERSIONS = "137.*:*";

	static {
		NATIVE_CHROME_ARGUMENTS_BY_VERSION.put("98.*:108.*", OLD_HEADLESS_ARG+"=chrome");
		NATIVE_CHROME_ARGUMENTS_BY_VERSION.put(CALLBACK_EXTENSION_VERSIONS, OLD_HEADLESS_ARG+"=new");

		// Chrome and Chromium in range 111.* and later get "--remote-allow-origins=*" added unless
		// the caller already passed that exact string.
		VERSION_SPECIFIC_ARGUMENTS.put(new AbstractMap.SimpleEntry<>(Arrays.asList(StandardBrowser.CHROME, StandardBrowser.CHROMIUM),
																																	"111.*:*"), Arrays.asList("--remote-allow-origins=*"));
	}

	/**
	 * Returns the driver file from the highest-versioned subdirectory whose name matches
	 * versionRange and that contains a file found by FileUtils.findFile with the given prefix;
	 * returns null when driverRoot is not a directory or nothing matches.
	 */
	public static File getDriverMatchingVersionRange(String versionRange, File driverRoot, String driverFilePrefix) {
		if (!driverRoot.isDirectory())
			return null;
		// Sorting newest first means the first directory that matches and holds a driver is the
		// best candidate, so the loop can return at once.
		List<File> driverDirs = sortFilesByLatestVersion(driverRoot.listFiles());
		for (File driverDir: driverDirs) {
			if (VersionUtils.versionMatchesExpression(driverDir.getName(), versionRange) && driverDir.isDirectory()) {
				File driverFile = FileUtils.findFile(driverDir, driverFilePrefix);
				if (driverFile != null)
					return driverFile;
			}
		}
		return null;
	}

	/**
	 * Opera counts as Chrome-based here even though getNativeHeadlessArgument gives it no native
	 * headless argument.
	 */
	public static boolean isChromeBasedBrowser(BrowserChoice browser) {
		if (browser == null || !browser.isOneOf(StandardBrowser.CHROME, StandardBrowser.CHROMIUM, StandardBrowser.EDGE, StandardBrowser.OPERA))
			return false;
		return true;
	}

	/**
	 * Sorts a copy by File name, so the input array is left untouched; multiplying the comparison
	 * by -1 puts names like "120.0" before "99.0".
	 */
	public static List<File> sortFilesByLatestVersion(File[] files) {
		List<File> result = new ArrayList<>(Arrays.asList(files));
		Collections.sort(result, new Comparator<File>() {

			@Override
			public int compare(File file1, File file2) {
				return VersionUtils.compareVersions(file1.getName(), file2.getName()) * -1;
			}

		});
		return result;
	}

	/**
	 * Same descending version order as sortFilesByLatestVersion, applied to a copy of plain
	 * version strings.
	 */
	public static List<String> sortEntriesByLatestVersion(List<String> entries) {
		List<String> result = new ArrayList<>(entries);
		Collections.sort(result, new Comparator<String>() {

			@Override
			public int compare(String string1, String string2) {
				return VersionUtils.compareVersions(string1, string2) * -1;
			}

		});
		return result;
	}

	/**
	 * Returns the first NATIVE_CHROME_ARGUMENTS_BY_VERSION value whose range matches, or null for
	 * Opera, other browsers or versions outside every range; callers then fall back to plain
	 * "--headless" or a different error message.
	 */
	private static String getNativeHeadlessArgument(String chromeVersion, BrowserChoice driverType) {
		if (!driverType.isOneOf(StandardBrowser.CHROME, StandardBrowser.CHROMIUM, StandardBrowser.EDGE))
			return null;
		for (Entry<String, String> entry: NATIVE_CHROME_ARGUMENTS_BY_VERSION.entrySet()) {
			if (VersionUtils.versionMatchesExpression(chromeVersion, entry.getKey()))
				return entry.getValue();
		}
		return null;
	}

	/**
	 * Collects every argument list whose key names this driverType (or names no browsers) and
	 * whose range matches chromeVersion; several matching entries are concatenated.
	 */
	private static List<String> getVersionSpecificArguments(String chromeVersion, BrowserChoice driverType) {
		List<String> result = new ArrayList<>();
		for (Entry<Entry<List<BrowserChoice>, String>, List<String>> entry: VERSION_SPECIFIC_ARGUMENTS.entrySet()) {
			List<BrowserChoice> targetDriverTypes = entry.getKey().getKey();
			if (targetDriverTypes != null && !targetDriverTypes.contains(driverType))
				continue;
			String versionPattern = entry.getKey().getValue();
			if (!VersionUtils.versionMatchesExpression(chromeVersion, versionPattern))
				continue;
			result.addAll(entry.getValue());
		}
		return result;
	}

	/**
	 * Matching is by exact string, so only "--headless" or one of the native headless values
	 * counts; a form such as "--headless=old" is not recognised.
	 */
	private static boolean isHeadlessMode(List<String> args) {
		if (args.contains(OLD_HEADLESS_ARG))
			return true;
		for (String headlessArg: NATIVE_CHROME_ARGUMENTS_BY_VERSION.values()) {
			if (args.contains(headlessArg))
				return true;
		}
		return false;
	}

	/**
	 * Builds the "callback" extension only for versions in CALLBACK_EXTENSION_VERSIONS and returns
	 * null otherwise; pack is passed straight to ScriptManager.createExtension.
	 */
	private static File getCallbackExtension(String chromeVersion, boolean pack) throws IOException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
		if (VersionUtils.versionMatchesExpression(chromeVersion, CALLBACK_EXTENSION_VERSIONS))
			return ScriptManager.createExtension(ScriptManager.CALLBACK_EXTENSION_NAME, StandardBrowser.CHROME, null, pack);
		return null;
	}

	/**
	 * Starts from the session's default process environment and sets LD_PRELOAD to an empty string
	 * for the driver process.
	 */
	private static Map<String, String> getEnvironment(String sessionUuid) {
		Map<String, String> environment = WebProcessUtils.getDefaultEnvironment(sessionUuid);
		environment.put("LD_PRELOAD", "");
		return environment;
	}

	/**
	 * True unless experimentalOptions carries a debuggerAddress, meaning a new browser process
	 * must be launched rather than attaching to one already running.
	 */
	public static boolean requiresBrowserBinary(Map<String,Object> options) {
		if (getExistingChromeInstanceAddress(options) == null)
			return true;
		return false;
	}

	/**
	 * Returns null for null options, a non-Map experimentalOptions or a missing debuggerAddress;
	 * any other value is converted with toString.
	 */
	private static String getExistingChromeInstanceAddress(Map<String,Object> options) {
		if (options == null)
			return null;
		Object experimentalOptions = options.get("experimentalOptions");
		if (!(experimentalOptions instanceof Map))
			return null;
		Object existingChromeInstanceAddress = ((Map)experimentalOptions).get("debuggerAddress");
		if (existingChromeInstanceAddress == null)
			return null;
		return existingChromeInstanceAddress.toString();
	}

	/**
	 * Order matters: the argument list is finalised (version args, forced headless,
	 * NO_HEADLESS_ARG stripping, profile, debugging port, accessibility) before addArguments is
	 * called, and default capabilities are set before user options so the user's values are
	 * applied last. Throws IllegalArgumentException when extensions are requested but unsupported,
	 * and UnsupportedOperationException from the logging step for builders other than Chrome or
	 * Edge.
	 */
	public static ChromiumBrowserConfigResult configureChromiumBrowserDriver(Map<String,Object> options,
																			 List<String> args, File defaultDownloadDir, File driverFile,
																			 File customBrowserBinary, File customProfilePath,
																			 List<? extends File> extensions, String chromiumVersion,
																			 BrowserChoice driverType, String verboseProperty,
																			 String logFileProperty, ChromiumOptions<?> browserOptions,
																			 String sessionUuid, DriverService.Builder<?,?> builder)
																					 throws IOException, IllegalArgumentException, InterruptedException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {

		if (driverFile != null)
			builder.usingDriverExecutable(driverFile);
		builder.withEnvironment(getEnvironment(sessionUuid));
		List<File> configTempFiles = new ArrayList<>();
		boolean installCallbackExtension = false;

		// Copies the list because the method adds and removes entries; the caller's list stays
		// unchanged and may even be unmodifiable.
		args = new ArrayList<>(args);

		// add version specific arguments
		for (String versionSpecificArgument: getVersionSpecificArguments(chromiumVersion, driverType)) {
			if (!args.contains(versionSpecificArgument))
				args.add(versionSpecificArgument);
		}

		// Applies only to versions in the 93.* range or later, in Windows session 0, when no
		// headless argument is present and the user did not opt out; e.g. Chrome 115 there gets
		// "--headless=new", while Opera falls back to plain "--headless".
		if (VersionUtils.versionMatchesExpression(chromiumVersion, FORCE_HEADLESS_IN_SESSION_0_VERSIONS) && isWindowsSession0() && !isHeadlessMode(args) && !args.contains(NO_HEADLESS_ARG)) {
			LOG.debug(format("Windows services session (session 0) detected, using headless mode for %s", driverType.toString()));
			String headlessArg = getNativeHeadlessArgument(chromiumVersion, driverType);
			if (headlessArg == null)
				headlessArg = OLD_HEADLESS_ARG;
			// Inserted at the front so it precedes the user's own arguments.
			args.add(0, headlessArg);
		}

		// Versions in BIDI_SUPPORT_VERSIONS request a webSocketUrl, and this flag also means
		// extensions are not passed through addExtensions and the callback extension is built
		// unpacked.
		boolean supportsBidi = VersionUtils.versionMatchesExpression(chromiumVersion, BIDI_SUPPORT_VERSIONS);
		if (supportsBidi)
			browserOptions.setCapability("webSocketUrl", true);

		// List.remove removes only the first occurrence of "--noheadless" and "--headless", while
		// removeAll drops every native headless value.
		if (args.remove(NO_HEADLESS_ARG)) {
			args.remove(OLD_HEADLESS_ARG);
			args.removeAll(NATIVE_CHROME_ARGUMENTS_BY_VERSION.values());
		}
		boolean isWindows = OSUtils.isWindows();
		boolean headless = isHeadlessMode(args);
		// Plain "--headless" or "--disable-extensions" rules out extensions, but a native headless
		// value such as "--headless=new" does not.
		boolean supportsExtensions = !args.contains(OLD_HEADLESS_ARG) && !args.contains(DISABLE_EXTENSIONS_ARG);

		Map<?,?> experimentalOptions;
		// Reads the caller's experimentalOptions map directly; an empty map stands in when none is
		// given, so later loops need no null checks.
		if (options != null && options.get("experimentalOptions") instanceof Map) {
			experimentalOptions = (Map<?, ?>) options.get("experimentalOptions");
		} else
			experimentalOptions = new LinkedHashMap<>();

		// A user exclusion of "load-extension" (case-insensitive) also disables extension support.
		if (experimentalOptions.get("excludeSwitches") instanceof Collection) {
			Collection<?> excludedSwitches = (Collection) experimentalOptions.get("excludeSwitches");
			for (Object excludedSwitch: excludedSwitches) {
				if ("load-extension".equalsIgnoreCase(excludedSwitch == null ? null : excludedSwitch.toString()))
					supportsExtensions = false;
			}
		}

		File callbackExtensionFile;

		List<File> allExtensions = new ArrayList<>();
		Set<String> excludedSwitches = new LinkedHashSet<>();

		// Extensions are packed only for browsers without BiDi support.
		boolean packExtension = !supportsBidi;
		// The assignment inside the condition runs last, so the extension is only built when the
		// browser is visible, extensions are allowed and the events preference is on; a null
		// result simply leaves the callback extension out.
		if (!headless && supportsExtensions && WebAutomationPreferences.getUseEventsExtension() && (callbackExtensionFile = getCallbackExtension(chromiumVersion, packExtension)) != null) {
			installCallbackExtension = true;
			allExtensions.add(callbackExtensionFile);

			// if callbackExtensionFile is folder we will need to delete it after the session is closed
			configTempFiles.add(callbackExtensionFile);
		}

		// Only user extensions trigger this error; the callback extension was already skipped
		// silently when unsupported. The message names the native headless argument when one
		// exists for this version.
		if (!supportsExtensions && !extensions.isEmpty()) {
			String nativeHeadlessArg = getNativeHeadlessArgument(chromiumVersion, driverType);
			if (nativeHeadlessArg != null)
				throw new IllegalArgumentException(format("Extensions are not supported in standard headless mode, use %s argument", nativeHeadlessArg));
			throw new IllegalArgumentException("Extensions are not supported in headless mode for this browser version");
		}

		allExtensions.addAll(extensions);

		if (customBrowserBinary != null)
			browserOptions.setBinary(customBrowserBinary);

		if (customProfilePath != null)
			args.add("--user-data-dir="+customProfilePath.getAbsolutePath());

		String remoteDebuggerAddress = null;
		boolean debugAddressIsRandom = false;
		String existingChromeInstanceAddress = getExistingChromeInstanceAddress(options);
		// if existingChromeInstanceAddress != null then we are connecting to existing process
		if (existingChromeInstanceAddress == null) {
			// Every argument is checked and the last match wins, so with two port arguments the
			// later one sets the address.
			for (String arg: args) {
				RegexUtils.Matcher matcher = REMOTE_DEBUGGING_PORT_PATTERN.matcher(arg);
				if (!matcher.matches())
					continue;
				remoteDebuggerAddress = "localhost:"+matcher.group("port");
			}
		} else {
			remoteDebuggerAddress = existingChromeInstanceAddress;
		}

		// No user port and no existing instance: a free local port is appended as an argument and
		// the address is marked random so getCommandLineTags can report it.
		if (remoteDebuggerAddress == null) {
			int port = SocketUtils.getFreePort();
			args.add(REMOTE_DEBUGGING_PORT_ARG + "=" + port);
			remoteDebuggerAddress = "localhost:"+port;
			debugAddressIsRandom = true;
		}

		// starting a new browser instance
		if (existingChromeInstanceAddress == null) {
			// useAutomationExtension is set to false only for versions in the 76.* range or later
			// on an OS whose name contains "win".
			if (!requiresAutomationExtension(chromiumVersion))
				browserOptions.setExperimentalOption("useAutomationExtension", false);
			// Brave is recognised only from a custom binary whose file name contains "brave" in
			// any case.
			boolean brave = customBrowserBinary != null && customBrowserBinary.getName().toLowerCase().contains("brave");
			if (brave && VersionUtils.versionMatchesExpression(chromiumVersion, BRAVE_EXCLUDE_SWITCHES_VERSIONS))
				excludedSwitches.addAll(BRAVE_EXCLUDED_SWITCHES);
		}

		// With BiDi support, an existing instance, or no extensions, nothing goes through
		// addExtensions; the list is still returned in the result.
		if (existingChromeInstanceAddress == null && !supportsBidi && !allExtensions.isEmpty()) {
			// Versions in the 137.* range or later also get the disable-features argument so that
			// extensions are loaded.
			if (VersionUtils.versionMatchesExpression(chromiumVersion, DISABLE_LOAD_EXTENSION_COMMAND_SWITCH_VERSIONS))
				args.add("--disable-features=DisableLoadExtensionCommandLineSwitch");
			browserOptions.addExtensions(allExtensions);
		}

		if (isWindows)
			args.add("--force-renderer-accessibility");
		browserOptions.addArguments(args);
		browserOptions.setCapability("unhandledPromptBehavior", UnexpectedAlertBehaviour.IGNORE);
		// PageLoadStrategy NONE means navigation calls return without waiting for the page to
		// load.
		browserOptions.setPageLoadStrategy(PageLoadStrategy.NONE);

		setChromiumBrowserLoggingOptions(builder, verboseProperty, logFileProperty);

		Map<String, Object> chromiumPreferences = new HashMap<>();
		// Download directory and safebrowsing defaults apply only to a launched browser;
		// getCanonicalPath can throw IOException.
		if (existingChromeInstanceAddress == null) {
			if (defaultDownloadDir != null)
				chromiumPreferences.put("download.default_directory", defaultDownloadDir.getCanonicalPath());
			chromiumPreferences.put("safebrowsing.enabled", "false");
		}
		if (options != null) {
			// Every top-level option except experimentalOptions becomes a capability, set after
			// the defaults above so a same-named key is applied last.
			for (Entry<String, Object> entry: options.entrySet()) {
				if ("experimentalOptions".equals(entry.getKey()))
					continue;
				browserOptions.setCapability(entry.getKey(), entry.getValue());
			}
		}
		// User prefs are merged over the defaults with putAll, user excludeSwitches are merged
		// with the Brave ones and deduplicated, and any other key is passed through; a non-Map
		// "prefs" value takes the generic branch and is then replaced below when default prefs
		// exist.
		for (Entry<?, ?> experimentalEntry: experimentalOptions.entrySet()) {
			if (experimentalEntry.getKey() == null)
				continue;
			if ("prefs".equals(experimentalEntry.getKey()) && experimentalEntry.getValue() instanceof Map) {
				Map<String, Object> userPrefs = (Map<String, Object>) experimentalEntry.getValue();
				chromiumPreferences.putAll(userPrefs);
			}
			else if ("excludeSwitches".equals(experimentalEntry.getKey()) && experimentalEntry.getValue() instanceof Collection) {
				Collection<?> userExcludedSwitches = (Collection<?>) experimentalEntry.getValue();
				for (Object excludedSwitch: userExcludedSwitches) {
					if (excludedSwitch != null)
						excludedSwitches.add(excludedSwitch.toString());
				}
			} else
				browserOptions.setExperimentalOption(experimentalEntry.getKey().toString(), experimentalEntry.getValue());
		}
		if (!chromiumPreferences.isEmpty())
			browserOptions.setExperimentalOption("prefs", chromiumPreferences);

		// The LinkedHashSet keeps Brave switches first, then user switches in their original
		// order.
		if (!excludedSwitches.isEmpty())
			browserOptions.setExperimentalOption("excludeSwitches", excludedSwitches);

		return new ChromiumBrowserConfigResult(allExtensions, configTempFiles,
																					 installCallbackExtension, headless,
																					 supportsBidi, remoteDebuggerAddress,
																					 debugAddressIsRandom);
	}

	/**
	 * Returns true for a null or blank version, for versions outside
	 * NO_AUTOMATION_EXTENSION_VERSIONS, and on operating systems whose name lacks "win".
	 */
	private static boolean requiresAutomationExtension(String chromeVersion) {
		String osName = System.getProperty("os.name").toLowerCase();
		if (chromeVersion != null && !chromeVersion.trim().isEmpty() && VersionUtils.versionMatchesExpression(chromeVersion, NO_AUTOMATION_EXTENSION_VERSIONS)) {
			for (String osTag: NO_AUTOMATION_EXTENSION_OPERATING_SYSTEMS) {
				if (osName.contains(osTag.toLowerCase()))
					return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * The driver-reported profile directory is included only when neither customProfilePath nor a
	 * user-data-dir argument was given; extensionsTempDir is included only if it exists as a
	 * directory.
	 */
	public static List<File> getTempFiles(BrowserChoice browser, WebDriver driver,
																				File customProfilePath, File extensionsTempDir,
																				List<String> args,
																				ChromiumBrowserConfigResult configResult) {
		List<File> result = new ArrayList<>();
		if (!hasCustomProfilePath(customProfilePath, args)) {
			File profilePath = getChromiumBrowserProfileDirectory(browser, driver);
			if (profilePath != null)
				result.add(profilePath);
		}
		result.addAll(configResult.getConfigTempFiles());
		if (extensionsTempDir != null && extensionsTempDir.isDirectory())
			result.add(extensionsTempDir);
		return result;
	}

	/**
	 * Returns the profile directory's name (again only without a custom profile) and, only when
	 * the port was chosen at random, the exact "--remote-debugging-port=<port>" argument added at
	 * configuration time.
	 */
	public static List<String> getCommandLineTags(BrowserChoice browser, WebDriver driver, File customProfilePath,
																								List<String> args, ChromiumBrowserConfigResult configResult) {
		List<String> result = new ArrayList<>();
		if (!hasCustomProfilePath(customProfilePath, args)) {
			File profilePath = getChromiumBrowserProfileDirectory(browser, driver);
			if (profilePath != null)
				result.add(profilePath.getName());
		}
		if (configResult.getRemoteDebuggerAddressIsRandom() && configResult.getRemoteDebuggingAddress().matches("localhost:\\d+")) {
			// Takes everything after the first colon, e.g. "localhost:53124" gives "53124"; the
			// regex check above ensures that part is digits only.
			String port = configResult.getRemoteDebuggingAddress().substring(configResult.getRemoteDebuggingAddress().indexOf(":")+1);
			result.add(REMOTE_DEBUGGING_PORT_ARG + "=" + port);
		}
		return result;
	}

	/**
	 * Matches "user-data-dir=" with or without the leading "--", and requires a non-empty value.
	 */
	private static boolean hasCustomProfilePath(File customProfilePath, List<String> args) {
		if (customProfilePath != null)
			return true;
		for (String arg: args) {
			if (arg.matches("(--)?user-data-dir=.+"))
				return true;
		}
		return false;
	}

	/**
	 * Reads the userDataDir entry from the browser-specific capability map; for Opera the "opera"
	 * capability is tried before "chrome". Returns null for other driver types, a missing or
	 * non-Map capability, or a blank path.
	 */
	public static File getChromiumBrowserProfileDirectory(BrowserChoice browser, WebDriver driver) {
		Object properties = null;
		if (driver instanceof ChromeDriver) {
			List<String> capabilities = new ArrayList<>(Arrays.asList("chrome"));
			if (browser.is(StandardBrowser.OPERA))
				capabilities.add(0, "opera");
			for (String capability: capabilities) {
				properties = ((ChromeDriver)driver).getCapabilities().getCapability(capability);
				if (properties != null)
					break;
			}
		} else if (driver instanceof EdgeDriver) {
			properties = ((EdgeDriver)driver).getCapabilities().getCapability("msedge");
		}

		Object profileDirString = properties instanceof Map ? ((Map)properties).get("userDataDir") : null;

		return profileDirString == null || profileDirString.toString().trim().isEmpty() ? null : new File(profileDirString.toString());
	}

	/**
	 * verbose is on only when the property equals "true" ignoring case; the service is made silent
	 * whenever the log-file property is unset or blank. Any builder other than Chrome or Edge
	 * throws UnsupportedOperationException.
	 */
	private static void setChromiumBrowserLoggingOptions(final DriverService.Builder<?,?> builder,
																											 String verboseProperty, String logFileProperty) {
		String verboseValue = System.getProperty(verboseProperty);
		boolean verbose = verboseValue != null && verboseValue.equalsIgnoreCase("true");

		String logFile = System.getProperty(logFileProperty);
		boolean silent = logFile == null || logFile.trim().isEmpty();

		if (builder instanceof ChromeDriverService.Builder){
			((ChromeDriverService.Builder) builder).withVerbose(verbose);
			((ChromeDriverService.Builder) builder).withSilent(silent);
		} else if (builder instanceof EdgeDriverService.Builder){
			((EdgeDriverService.Builder) builder).withVerbose(verbose);
			((EdgeDriverService.Builder) builder).withSilent(silent);
		} else
			throw new UnsupportedOperationException();
	}

	/**
	 * Carries the decisions of configureChromiumBrowserDriver to later cleanup and tagging calls;
	 * the lists are stored as given, not copied.
	 */
	public static class ChromiumBrowserConfigResult {
		private final List<File> configTempFiles;
		private final boolean callbackExtensionInstalled;
		private final boolean headless;
		private final String remoteDebuggerAddress;
		private final boolean remoteDebuggerAddressIsRandom;
		private final List<File> extensions;
		private final boolean supportsBidi;

		public ChromiumBrowserConfigResult(List<File> extensions, List<File> configTempFiles,
																			 boolean callbackExtensionInstalled, boolean headless, boolean supportsBidi,
																			 String remoteDebuggerAddress,
																			 boolean remoteDebuggerAddressIsRandom) {
			// A null temp-file list becomes an empty list, so getTempFiles can add it without a
			// check; extensions has no such guard.
			this.configTempFiles = configTempFiles == null ? emptyList() : configTempFiles;
			this.headless = headless;
			this.callbackExtensionInstalled = callbackExtensionInstalled;
			this.remoteDebuggerAddress = remoteDebuggerAddress;
			this.remoteDebuggerAddressIsRandom = remoteDebuggerAddressIsRandom;
			this.extensions = extensions;
			this.supportsBidi = supportsBidi;
		}

		public List<File> getExtensions() {
			return extensions;
		}

		public List<File> getConfigTempFiles() {
			return configTempFiles;
		}

		public String getRemoteDebuggingAddress() {
			return remoteDebuggerAddress;
		}

		public boolean getRemoteDebuggerAddressIsRandom() {
			return remoteDebuggerAddressIsRandom;
		}

		/**
		 * Reflects the final argument list after forced headless and NO_HEADLESS_ARG handling.
		 */
		public boolean headless() {
			return headless;
		}

		public boolean supportsBidi() {
			return supportsBidi;
		}

		/**
		 * True only when the events callback extension was built and added to the extension list.
		 */
		public boolean isCallbackExtensionInstalled() {
			return callbackExtensionInstalled;
		}
	}
}
