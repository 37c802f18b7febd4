/*
 * The rules of configureChromiumBrowserDriver that the Chromium launches rest on, read back from
 * the options it fills.
 */
package org.nordador.orqa.automation.web.driver.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.web.driver.impl.tools.ChromiumBasedBrowserDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.ChromiumBasedBrowserDriverTools.ChromiumBrowserConfigResult;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * JUnit makes a new instance for each test, so every test starts with empty options. configure
 * fills them, and chromeOptions reads them back.
 */
class ChromiumConfigTest
{
	private final ChromeOptions options = new ChromeOptions();

	private ChromiumBrowserConfigResult configure(Map<String, Object> userOptions, List<File> extensions,
		String... args) throws Exception
	{
		// The download directory /tmp, browser version 156.0.8078.149, browser CHROMIUM and
		// session "s" are fixed for every case. Only the user options, extensions and arguments
		// vary.
		return ChromiumBasedBrowserDriverTools.configureChromiumBrowserDriver(userOptions,
			List.of(args), new File("/tmp"), null, null, null, extensions, "156.0.8078.149",
			StandardBrowser.CHROMIUM, "x.verbose", "x.log", options, "s", new ChromeDriverService.Builder());
	}

	private Map<?, ?> chromeOptions()
	{
		return (Map<?, ?>)options.asMap().get("goog:chromeOptions");
	}

	@Test
	void headlessPortAndPrefs() throws Exception
	{
		// The user prefs must be kept as given and joined by download.default_directory taken from
		// /tmp. "--remote-allow-origins=*" is appended after the user's arguments.
		var result = configure(Map.of("experimentalOptions", Map.of("prefs",
			Map.of("safebrowsing.enabled", "true", "download.prompt_for_download", false))),
			List.of(), "--headless=new", "--remote-debugging-port=9333");
		assertTrue(result.headless());
		// An explicit port 9333 becomes the address localhost:9333 and is marked as not random.
		// WebDriver BiDi is switched on through webSocketUrl.
		assertEquals("localhost:9333", result.getRemoteDebuggingAddress());
		assertFalse(result.getRemoteDebuggerAddressIsRandom());
		assertEquals(List.of("--headless=new", "--remote-debugging-port=9333", "--remote-allow-origins=*"),
			chromeOptions().get("args"));
		assertEquals(Map.of("download.default_directory", "/tmp", "safebrowsing.enabled", "true",
			"download.prompt_for_download", false), chromeOptions().get("prefs"));
		assertEquals(true, options.asMap().get("webSocketUrl"));
	}

	@Test
	void noHeadlessAndChosenPort() throws Exception
	{
		// "--noheadless" cancels "--headless=new", and both are dropped from the arguments. A port
		// is then chosen and its argument is added last.
		var result = configure(null, List.of(), "--headless=new", "--noheadless", "--disable-extensions");
		assertFalse(result.headless());
		assertTrue(result.getRemoteDebuggerAddressIsRandom());
		// substring(10) cuts off "localhost:", which is 10 characters, and leaves only the chosen
		// port.
		String portArg = "--remote-debugging-port=" + result.getRemoteDebuggingAddress().substring(10);
		assertEquals(List.of("--disable-extensions", "--remote-allow-origins=*", portArg),
			chromeOptions().get("args"));
		assertEquals(List.of(portArg), ChromiumBasedBrowserDriverTools.getCommandLineTags(
			StandardBrowser.CHROMIUM, null, new File("/tmp"), List.of(), result));
	}

	@Test
	void extensionsRefusedInOldHeadless()
	{
		// The list is a mutable ArrayList. Old-style "--headless" with any extension must be
		// refused, with a message that points to --headless=new.
		var e = assertThrows(IllegalArgumentException.class,
			() -> configure(null, new ArrayList<>(List.of(new File("x.zip"))), "--headless"));
		assertTrue(e.getMessage().contains("use --headless=new"), e.getMessage());
	}
}
