/*
 * Tests of the driver managers with the host stand-in started: the direct cache and its fallbacks,
 * Selenium Manager offline, and the Maven manager over a repository laid out in a temp dir.
 */
package org.nordador.orqa.automation.web.driver.impl;

import static org.junit.jupiter.api.Assertions.*;
import static org.nordador.orqa.automation.web.driver.impl.StandardBrowser.CHROMIUM;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nordador.orqa.automation.web.driver.IWebDriverManager;
import org.nordador.orqa.automation.web.exceptions.WebDriverNotFoundException;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.host.OrqaHost;

class DriverManagersTest
{
	private static final Class<WebDriverNotFoundException> NOT_FOUND = WebDriverNotFoundException.class;
	private static final String V156 = "156.0.8078.149", GROUP = "org.nordador.selenium.webdriver.";

	@BeforeAll
	static void startHost()
	{
		OrqaHost.start();
	}

	/**
	 * The file is written as a bare shell header with no execute bit, so any execute permission
	 * seen later was set by the lookup.
	 */
	private static File driver(File dir, String name) throws Exception
	{
		dir.mkdirs();
		return Files.writeString(new File(dir, name).toPath(), "#!/bin/sh\n").toFile();
	}

	@Test
	void registryOrderAndNominatedManager()
	{
		// Registry order is selenium, direct, maven. Naming maven by property switches CHROMIUM to
		// it, while FIREFOX still gets selenium.
		assertEquals(List.of("selenium", "direct", "maven"), IWebDriverManager.getAllDriverManagers().stream().map(IWebDriverManager::getId).toList());
		System.setProperty("orqa.web.webDriverManager", "maven");
		try
		{
			assertEquals("maven", IWebDriverManager.get(CHROMIUM).getId());
			assertEquals("selenium", IWebDriverManager.get(StandardBrowser.FIREFOX).getId());
		}
		finally
		{
			// The property is cleared so later tests see the default manager.
			System.clearProperty("orqa.web.webDriverManager");
		}
	}

	@Test
	void directVersionFolderNearestLegacyBundled() throws Exception
	{
		var direct = new DirectWebDriverManager();
		File cache = DirectWebDriverManager.getDriverCacheLocation();
		// The direct cache keeps drivers as chromedriver/linux/<arch>/<version>/chromedriver.
		File root = new File(cache, "chromedriver/linux/" + System.getProperty("os.arch"));
		File legacy = new File(cache, "chromedriver_legacy");
		File bundled = new File("target/classes/webdrivers/chromedriver-linux-x").getAbsoluteFile();
		try
		{
			File old = driver(new File(root, "155.0.1"), "chromedriver");
			// With only 155.0.1 present, an exact lookup for 156 fails. Passing true as the last
			// argument lets the other version serve.
			assertThrows(NOT_FOUND, () -> direct.getDriverBinary(CHROMIUM, V156, null, false, false));
			assertEquals(old, direct.getDriverBinary(CHROMIUM, V156, null, false, true));
			// Once the exact version folder exists it is preferred, and the lookup leaves the file
			// executable.
			File exact = driver(new File(root, V156), "chromedriver");
			assertEquals(exact, direct.getDriverBinary(CHROMIUM, V156, null, false, false));
			assertTrue(exact.canExecute());

			// The versioned tree is removed, a chromedriver_legacy file is put in the cache root
			// and a file is put in the bundled folder. With no version requested, the legacy file
			// is found first.
			FileUtils.delete(root, true);
			driver(cache, legacy.getName());
			driver(bundled.getParentFile(), bundled.getName());
			assertEquals(legacy, direct.getDriverBinary(CHROMIUM, null, null, false, true));
			assertTrue(direct.getAllDriverFiles().containsAll(List.of(legacy, bundled)));
			// With the legacy file gone, the lookup falls back to the bundled file.
			legacy.delete();
			assertEquals(bundled, direct.getDriverBinary(CHROMIUM, null, null, false, true));
		}
		finally
		{
			FileUtils.delete(root, true);
			legacy.delete();
			bundled.delete();
			// File.delete only removes the folder if it is empty.
			bundled.getParentFile().delete();
		}
	}

	@Test
	void seleniumManagerOffline() throws Exception
	{
		// emptied, so that Selenium Manager runs whatever ran before in this JVM
		var resultCache = SeleniumWebDriverManager.class.getDeclaredField("resultCache");
		resultCache.setAccessible(true);
		((Map<?, ?>) resultCache.get(null)).clear();
		var selenium = new SeleniumWebDriverManager();
		// With no version, the system chromedriver is returned. A specific older version cannot be
		// found offline and throws.
		assertEquals(new File("/usr/bin/chromedriver"), selenium.getDriverBinary(CHROMIUM, null, null, false, false));
		assertThrows(NOT_FOUND, () -> selenium.getDriverBinary(CHROMIUM, "120.0.6099.109", null, false, false));
	}

	@Test
	void mavenFetchesNewestThenFindsItInCache(@TempDir Path remote, @TempDir Path local) throws Exception
	{
		// This lays out a repository: metadata listing four versions, and a zip only for
		// 156.0.8078.149, holding one empty entry at the path the driver is later found under.
		Path artifact = remote.resolve("org/nordador/selenium/webdriver/chromedriver");
		Path zip = artifact.resolve(V156 + "/chromedriver-" + V156 + "-linux64.zip");
		Files.createDirectories(zip.getParent());
		Files.writeString(artifact.resolve("maven-metadata.xml"), "<metadata><versioning><versions><version>155.0.1</version>"
			+ "<version>" + V156 + "</version><version>156.0.1</version><version>157.0.1</version></versions></versioning></metadata>");
		try (var out = new ZipOutputStream(Files.newOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("chromedriver-linux64/chromedriver"));
		}
		var maven = new MavenWebDriverManager();
		// Cached folders are named group + artifact + "-" + version + "-" + classifier.
		File folder = new File(DirectWebDriverManager.getDriverCacheLocation(), "maven/" + GROUP + "chromedriver-" + V156 + "-linux64");
		// A driver the README start fetched into the same install area would be found before the fetch.
		FileUtils.delete(folder, true);
		System.setProperty("orqa.maven.mirror", remote.toUri().toString());
		System.setProperty("orqa.maven.localRepository", local.toString());
		try
		{
			// Asking to fetch (fourth argument true) still fails until
			// orqa.web.downloadMissingDrivers is set. Only with both does the lookup download.
			assertThrows(NOT_FOUND, () -> maven.getDriverBinary(CHROMIUM, V156, null, false, false));
			assertThrows(NOT_FOUND, () -> maven.getDriverBinary(CHROMIUM, V156, null, true, false));
			System.setProperty("orqa.web.downloadMissingDrivers", "true");
			File driver = maven.getDriverBinary(CHROMIUM, V156, null, true, false);
			assertEquals(new File(folder, "chromedriver-linux64/chromedriver"), driver);
			assertTrue(driver.canExecute());

			System.clearProperty("orqa.maven.mirror");
			System.clearProperty("orqa.web.downloadMissingDrivers");
			// With the mirror and download switch gone, CHROME with only major "156" must find the
			// same cached chromedriver.
			assertEquals(driver, maven.getDriverBinary(StandardBrowser.CHROME, "156", null, false, false));
			assertTrue(maven.getAllDriverFiles().contains(driver));
		}
		finally
		{
			System.clearProperty("orqa.maven.mirror");
			System.clearProperty("orqa.maven.localRepository");
			System.clearProperty("orqa.web.downloadMissingDrivers");
			FileUtils.delete(folder, true);
		}
	}

	/** Folder names parsed back into coordinates; the classifier from the OS and architecture. */
	@Test
	void mavenFolderNamesAndClassifier() throws Exception
	{
		var maven = new MavenWebDriverManager();
		File cache = new File(DirectWebDriverManager.getDriverCacheLocation(), "maven");
		// Two folders: 157.0.2 with classifier linux64 and 157.0.9 with linux32.
		List<File> folders = List.of(new File(cache, GROUP + "chromedriver-157.0.2-linux64"),
			new File(cache, GROUP + "chromedriver-157.0.9-linux32"));
		try
		{
			for (File folder : folders)
			{
				driver(folder, "chromedriver");
			}
			// With no architecture given, the linux64 folder is returned, and 157.0.2 serves a
			// request for 157.0.1. "x86" selects linux32. No folder exists for major 158.
			assertEquals(folders.get(0), maven.getDriverBinary(CHROMIUM, "157.0.1", null, false, false).getParentFile());
			assertEquals(folders.get(1), maven.getDriverBinary(CHROMIUM, "157", "x86", false, false).getParentFile());
			assertThrows(NOT_FOUND, () -> maven.getDriverBinary(CHROMIUM, "158", null, false, false));
		}
		finally
		{
			folders.forEach(folder -> FileUtils.delete(folder, true));
		}
	}
}
