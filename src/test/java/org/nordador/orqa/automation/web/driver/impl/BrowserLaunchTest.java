/*
 * Launches through the registered factory (headless Chromium found by the default lookup, headless
 * Opera, Firefox and visible Edge through their stand-ins), launches that fail on an extension, and
 * the callback extension built from the bundle.
 */
package org.nordador.orqa.automation.web.driver.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.filesystem.EFS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.web.ScriptManager;
import org.nordador.orqa.automation.web.driver.BrowserLaunchResult;
import org.nordador.orqa.automation.web.driver.BrowserLauncherFactoryManager;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.FileStoreCache;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.VersionUtils;
import org.nordador.orqa.host.OrqaHost;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.InvalidArgumentException;
import org.openqa.selenium.bidi.BiDiException;
import org.openqa.selenium.devtools.Command;
import org.openqa.selenium.devtools.ConverterFunctions;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.support.ui.WebDriverWait;

class BrowserLaunchTest
{
	/**
	 * The host is started once for the whole class, before any launch.
	 */
	@BeforeAll
	static void host()
	{
		OrqaHost.start();
	}

	/**
	 * The arguments are wrapped in a mutable ArrayList, because List.of alone is unmodifiable. The
	 * session name "session" and the 30000 ms launch timeout are the same for every test.
	 */
	private static BrowserLaunchResult launch(BrowserChoice browser, File browserBinary, File driver,
		List<FileStoreCache> extensions, String... args) throws Exception
	{
		return BrowserLauncherFactoryManager.getFactory(browser).getBrowserLauncher(browser, browserBinary, driver, null, null,
			new ArrayList<>(List.of(args)), extensions, null, null, "session", null).launchBrowser(30000);
	}

	/** The process ids of this JVM's descendants whose command line holds the text. */
	private static Set<Long> processes(String commandLinePart)
	{
		// A process whose command line cannot be read gives "", so it never matches.
		return ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains(commandLinePart))
			.map(ProcessHandle::pid).collect(Collectors.toSet());
	}

	/** A launch given an extension that cannot be installed fails and leaves no new driver process behind. */
	private static void assertFailedLaunchQuitsDriver(BrowserChoice browser, File browserBinary, File driver, File extension,
		Class<? extends Exception> error, String driverCommandLinePart, String... args) throws Exception
	{
		// These are the matching processes before the launch. Afterwards every match must be one
		// of them, so a driver started by the failed launch has to be gone, while processes
		// already running are tolerated.
		var before = processes(driverCommandLinePart);
		assertThrows(error, () -> launch(browser, browserBinary, driver,
			List.of(new FileStoreCache(EFS.getLocalFileSystem().fromLocalFile(extension))), args));
		assertTrue(before.containsAll(processes(driverCommandLinePart)));
	}

	/** The major version, with its dot, that the browser itself reports to the driver session. */
	private static String sessionMajorVersion(BrowserLaunchResult result)
	{
		// The trailing dot matters: for a major of 156, "156." cannot be matched by a version such
		// as "1560.x".
		return VersionUtils.truncateVersion(((HasCapabilities)result.getDriver().getWebDriver()).getCapabilities()
			.getBrowserVersion(), 1) + ".";
	}

	@Test
	void chromium() throws Exception
	{
		var chromedriver = new File("/usr/bin/chromedriver");
		var factory = BrowserLauncherFactoryManager.getFactory(StandardBrowser.CHROMIUM);
		// A null binary leaves the browser to the default lookup, while a path that does not exist
		// makes the browser count as unavailable.
		assertTrue(factory.isBrowserAvailable(StandardBrowser.CHROMIUM, null, chromedriver));
		assertFalse(factory.isBrowserAvailable(StandardBrowser.CHROMIUM, new File("/none/chromium"), chromedriver));

		var result = launch(StandardBrowser.CHROMIUM, null, chromedriver, List.of(), "--headless=new");
		var driver = result.getDriver().getWebDriver();
		try
		{
			String major = sessionMajorVersion(result);
			assertTrue(result.getBrowserVersion().startsWith(major), result.getBrowserVersion());
			assertTrue(result.isHeadless());
			// For Chromium the profile directory is the first temp file. The first command-line
			// tag is its name and the second is the debugging-port argument.
			var profile = result.getTempFiles().get(0);
			assertTrue(profile.isDirectory());
			assertEquals(profile.getName(), result.getCommandLineTags().get(0));
			assertTrue(result.getCommandLineTags().get(1).startsWith("--remote-debugging-port="));
			driver.get("data:text/html,<title>orqa</title>");
			// This waits up to 10 seconds for the data URL's title, which shows the driver can
			// navigate.
			new WebDriverWait(driver, Duration.ofSeconds(10)).until(d -> "orqa".equals(d.getTitle()));
			// DevTools through the CdpInfo that our CdpVersionFinder matched to the browser's major
			var devTools = ((HasDevTools)driver).getDevTools();
			devTools.createSession();
			String product = devTools.send(new Command<>("Browser.getVersion", Map.of(),
				ConverterFunctions.map("product", String.class)));
			// The product string must hold "/" followed by the major, so DevTools is talking to a
			// browser of the same major the session reported.
			assertTrue(product.contains("/" + major), product);
		}
		finally
		{
			// The driver is quit and every temp file is deleted recursively, even when an
			// assertion above fails.
			driver.quit();
			result.getTempFiles().forEach(f -> FileUtils.delete(f, true));
		}
		// stubs/ holds no manifest.json
		assertFailedLaunchQuitsDriver(StandardBrowser.CHROMIUM, null, chromedriver, new File("stubs"), BiDiException.class,
			"chromedriver", "--headless=new");
	}

	@Test
	void firefoxStandIn() throws Exception
	{
		var result = launch(StandardBrowser.FIREFOX, new File("stubs/firefox"), new File("stubs/geckodriver"), List.of());
		try
		{
			// The version is compared exactly, not by its major.
			assertEquals("140.0", result.getBrowserVersion());
			assertTrue(result.isCallbackExtensionInstalled());
			// For Firefox the profile is the second temp file. The first is the packed extension,
			// whose bytes must equal the copy installed under the profile. The only command-line
			// tag is the profile name, with no debugging port as in Chromium.
			var profile = result.getTempFiles().get(1);
			assertEquals(((HasCapabilities)result.getDriver().getWebDriver()).getCapabilities()
				.getCapability("moz:profile"), profile.getPath());
			assertEquals(List.of(profile.getName()), result.getCommandLineTags());
			assertArrayEquals(Files.readAllBytes(result.getTempFiles().get(0).toPath()),
				Files.readAllBytes(new File(profile, "extensions/callback@orqa.nordador.org.xpi").toPath()));
		}
		finally
		{
			result.getDriver().getWebDriver().quit();
			result.getTempFiles().forEach(f -> FileUtils.delete(f, true));
		}
		// No arguments are given here. The driver process is recognised by "webdriver_endpoint.py
		// firefox" in its command line.
		assertFailedLaunchQuitsDriver(StandardBrowser.FIREFOX, new File("stubs/firefox"), new File("stubs/geckodriver"),
			new File("stubs/missing.xpi"), InvalidArgumentException.class, "webdriver_endpoint.py firefox");
	}

	@Test
	void operaStandIn() throws Exception
	{
		// Opera is driven by chromedriver and checked only on its major version.
		var result = launch(StandardBrowser.OPERA, new File("stubs/opera"), new File("/usr/bin/chromedriver"), List.of(), "--headless=new");
		try
		{
			assertTrue(result.getBrowserVersion().startsWith(sessionMajorVersion(result)), result.getBrowserVersion());
		}
		finally
		{
			result.getDriver().getWebDriver().quit();
			result.getTempFiles().forEach(f -> FileUtils.delete(f, true));
		}
	}

	@Test
	void edgeStandIn() throws Exception
	{
		var result = launch(StandardBrowser.EDGE, new File("stubs/msedge"), new File("stubs/msedgedriver"), List.of());
		try
		{
			// No --headless argument is passed, so the launch must report a visible browser.
			assertFalse(result.isHeadless());
			assertTrue(result.isCallbackExtensionInstalled());
			// For Edge the profile is the first temp file and the extension directory is the
			// second. Exactly one entry must be installed, and its manifest must match the source
			// manifest.
			var profile = result.getTempFiles().get(0);
			assertEquals(((Map<?, ?>)((HasCapabilities)result.getDriver().getWebDriver()).getCapabilities()
				.getCapability("msedge")).get("userDataDir"), profile.getPath());
			var installed = new File(profile, "Extensions").listFiles();
			assertEquals(1, installed.length);
			assertArrayEquals(Files.readAllBytes(result.getTempFiles().get(1).toPath().resolve("manifest.json")),
				Files.readAllBytes(installed[0].toPath().resolve("manifest.json")));
		}
		finally
		{
			result.getDriver().getWebDriver().quit();
			result.getTempFiles().forEach(f -> FileUtils.delete(f, true));
		}
	}

	@Test
	void callbackExtension() throws Exception
	{
		// The directory form is built for Chrome with a mutable map; the entry in the map turns up
		// as the manifest name checked below. The Firefox form is built as a zip with no map.
		var dir = ScriptManager.createExtension("callback", StandardBrowser.CHROME,
			new HashMap<>(Map.of("Orqa callback", "Orqa test")), false);
		var zip = ScriptManager.createExtension("callback", StandardBrowser.FIREFOX, null, true);
		try (var zipFile = new ZipFile(zip))
		{
			var files = Set.of("background.js", "content.js", "manifest.json");
			assertEquals(files, Set.of(dir.list()));
			assertEquals(files, Set.copyOf(zipFile.stream().map(ZipEntry::getName).toList()));
			var content = Files.readString(dir.toPath().resolve("content.js"));
			// The unique id must appear quoted in content.js, and no "UNIQUE_ID" text may be left.
			// The zip must hold the same content.
			assertTrue(content.contains('"' + ScriptManager.UNIQUE_ID_STRING + '"') && !content.contains("UNIQUE_ID"));
			assertEquals(content, read(zipFile, "content.js"));
			Map<?, ?> manifest = new Json().toType(Files.readString(dir.toPath().resolve("manifest.json")), Map.class);
			assertEquals("Orqa test", manifest.get("name"));
			// The Chrome manifest runs background.js as a service worker, while the Firefox
			// manifest lists it under scripts.
			assertEquals(Map.of("service_worker", "background.js"), manifest.get("background"));
			manifest = new Json().toType(read(zipFile, "manifest.json"), Map.class);
			assertEquals(Map.of("scripts", List.of("background.js")), manifest.get("background"));
		}
		finally
		{
			FileUtils.delete(dir, true);
			FileUtils.delete(zip, true);
		}
	}

	private static String read(ZipFile zip, String name) throws Exception
	{
		// A missing entry gives null from getEntry, and the test fails at getInputStream.
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
	}
}
