/*
 * Locates WebDriver executables on the local disk for each browser, without any external
 * provisioning service. getDriverBinary first asks the browser-specific tools classes for a
 * version-matched driver under a cache directory split by browser, OS and architecture. It may
 * then fall back to the highest version folder found there, then to loose files in the webdrivers
 * data area, and finally to drivers bundled with the application. The cache root is resolved once
 * in a static initializer and shared by every lookup. OS and architecture come from the os.name
 * and os.arch system properties, lower-cased with whitespace removed, so every matching step
 * compares against the same normalised text.
 */
package org.nordador.orqa.automation.web.driver.impl;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.nordador.orqa.automation.web.WebLogger;
import org.nordador.orqa.automation.web.driver.IBundledDriverProvider;
import org.nordador.orqa.automation.web.driver.IWebDriverManager;
import org.nordador.orqa.automation.web.driver.impl.tools.ChromeDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.ChromiumBasedBrowserDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.EdgeDriverTools;
import org.nordador.orqa.automation.web.driver.impl.tools.OperaDriverTools;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.WebDriverNotFoundException;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.MapUtils;
import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.core.VersionUtils;

/**
 * Supports the <i>"direct"</i> WebDriver-provisioning mode.
 *
 */
@SuppressWarnings("javadoc")
public class DirectWebDriverManager implements IWebDriverManager {
	private static final Logger LOG = WebLogger.getLogger(DirectWebDriverManager.class);
	/**
	 * Matched as substrings of the normalised os.name, e.g. Windows 11 becomes windows11, which
	 * contains win.
	 */
	private static final String[] DRIVER_OS_TAGS = {"win", "linux", "sunos", "macos"};
	/**
	 * Only Windows has an extension rule; on other systems the extension filter stays null and
	 * bundled drivers are selected by OS tag alone.
	 */
	private static final Map<String, String> DRIVER_OS_EXTENSIONS = MapUtils.newMap("win", "exe");
	
	/**
	 * Stays null if the data area cannot be resolved; the error is only logged, so class
	 * initialisation still completes.
	 */
	private static File DRIVER_CACHE_LOCATION;
	static {
		try {
			DRIVER_CACHE_LOCATION = new File(Platform.getInstallLocation().getDataArea("webdrivers").getFile());
		} catch (IOException e) {
			LOG.error(e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public String getId() {
		return "direct";
	}
	
	@Override
	public String getLabel() {
		return "Direct";
	}
	
	@Override
	public boolean available() {
		return true;
	}
	
	/**
	 * Lists cached drivers first, then bundled drivers from this and other local instances; the
	 * two sources are concatenated without removing duplicates.
	 */
	@Override
	public List<File> getAllDriverFiles() {
		ArrayList<File> allDrivers = new ArrayList<>();
		allDrivers.addAll(getAllFiles(DRIVER_CACHE_LOCATION));
		allDrivers.addAll(getBundleDriverFilesForCurrentOS(true));
		return allDrivers;
	}
	
	@Override
	public boolean supportsBrowser(BrowserChoice browser) {
		return true;
	}
	
	/**
	 * Chromium-based drivers must match the browser's major version, so for them the newest-cached
	 * fallback is used only when allowNearestVersionFallback is set, while other browsers always
	 * fall back. A null or empty browserVersion skips the version-specific lookup, and browsers
	 * without a branch below can only be served by the fallback.
	 */
	@Override
	public File getDriverBinary(BrowserChoice browser, String browserVersion, String architecture, boolean downloadMissingDrivers, boolean allowNearestVersionFallback) throws WebDriverNotFoundException, Exception {
		//Check driver cache
		File driverRoot = getBrowserDriverRootDir(browser);
		File result = null;
		boolean requiresMatchingMajorVersion = ChromiumBasedBrowserDriverTools.isChromeBasedBrowser(browser);
		boolean getLatest = !requiresMatchingMajorVersion || allowNearestVersionFallback;
		
		try {
			if (!StringUtils.isEmptyOrNull(browserVersion)) {
				if (browser.isOneOf(StandardBrowser.CHROME, StandardBrowser.CHROMIUM)) {
					result = ChromeDriverTools.getChromeDriver(driverRoot, browserVersion, downloadMissingDrivers);
				} else if (browser.is(StandardBrowser.EDGE)) {
					result = EdgeDriverTools.getEdgeDriver(driverRoot, browserVersion, architecture, downloadMissingDrivers);
				} else if (browser.is(StandardBrowser.OPERA)) {
					result = OperaDriverTools.getOperaDriver(driverRoot, browserVersion, downloadMissingDrivers);
				}
			}
		} catch (Exception e) {
			// Any failure inside the tools classes is reported as driver-not-found with the cause
			// attached, and the fallback below is not tried.
			throw new WebDriverNotFoundException(browser, e);
		}
		
		if (result == null && getLatest) {
			result = getLatestDriver(driverRoot, browser);
		}
		
		if (result == null) throw new WebDriverNotFoundException(browser);
		// The execute permission is set on every returned driver, whichever step found it.
		FileUtils.setFileExecutable(result);
		return result;
	}
	
	/**
	 * Recursively collects every regular file under the directory, skipping names ending in .txt
	 * in any letter case; a non-directory argument yields an empty list.
	 */
	private static List<File> getAllFiles(File directory) {
		List<File> result = new ArrayList<>();
		if (directory == null || !directory.isDirectory()) return result;
		for (File child : directory.listFiles()) {
			if (child.isDirectory()) result.addAll(getAllFiles(child));
			else if (!child.getName().toLowerCase().endsWith(".txt")) result.add(child);
		}
		return result;
	}
	
	public static File getDriverCacheLocation() {
		return DRIVER_CACHE_LOCATION;
	}
	
	/**
	 * Treats each child of the browser root as a folder named by its version: with folders 114.0.1
	 * and 120.0.2 both holding a file for the driver prefix, the 120.0.2 file is returned. Folders
	 * without such a file are ignored, and when none qualify the legacy location is searched.
	 */
	private static File getLatestDriver(File alternativesDirectory, BrowserChoice browser) {
		Map<String, File> alternatives = new LinkedHashMap<>();
		if (alternativesDirectory.isDirectory()) {
			for (File directory : alternativesDirectory.listFiles()) {
				File driverFile = FileUtils.findFile(directory, browser.getDriverFilePrefix());
				if (driverFile != null) alternatives.put(directory.getName(), driverFile);
			}
		}
		String latestVersion = getLatestVersion(alternatives.keySet());
		if (latestVersion != null) return alternatives.get(latestVersion);
		
		//Fallback for cached driver from the legacy location
		return getDriverFromLegacyLocation(browser);
	}
	
	/**
	 * Returns any driver files found inside this Orqa instance and maybe other local instances (depending on <code>includeOtherOrqaInstances</code>).
	 */
	private static List<File> getBundleDriverFilesForCurrentOS(boolean includeOtherOrqaInstances) {
		Set<URL> bundledDrivers = IBundledDriverProvider.getBundledDrivers();
		
		String osName = System.getProperty("os.name").toLowerCase().replaceAll("\\s", "");
		
		String osTagFilter = null;
		String osExtensionFilter = null;
		// Every tag is tested without breaking, so the last matching tag wins, whereas getOsTag
		// returns the first.
		for (String osTag : DRIVER_OS_TAGS) if (osName.contains(osTag)) osTagFilter = osTag;
		for (Map.Entry<String, String> osExtension : DRIVER_OS_EXTENSIONS.entrySet()) if (osName.contains(osExtension.getKey())) osExtensionFilter = osExtension.getValue();
		
		List<File> currentInstanceBundleFiles = new ArrayList<>();
		for (URL bundledDriverUrl : bundledDrivers) {
			try {
				File bundleFile = new File(FileLocator.toFileURL(bundledDriverUrl).getFile());
				String bundleName = bundleFile.getName().toLowerCase();
				if (bundleName.endsWith(".txt")) continue; //Skip files ending in .txt
				
				// A driver is kept if it matches either filter, so on Windows chromedriver.exe
				// passes by extension even without win in its name; when no filter is defined,
				// every non-.txt file is kept.
				boolean filterDefined = osTagFilter != null || osExtensionFilter != null;
				boolean matchesTagFilter = osTagFilter != null && bundleName.contains(osTagFilter);
				boolean matchesExtensionFilter = osExtensionFilter != null && bundleName.endsWith("." + osExtensionFilter);
				if (filterDefined && !matchesTagFilter && !matchesExtensionFilter) continue; //Skip drivers for other OSes
				
				currentInstanceBundleFiles.add(bundleFile);
			} catch (IOException e) {
				// A URL that cannot be turned into a local file is skipped, and the remaining
				// drivers are still returned.
				LOG.debug(e.getLocalizedMessage(), e);
			}
		}
		
		if (!includeOtherOrqaInstances) return currentInstanceBundleFiles;
		
		//Look for other local 'instances' of Orqa and grab the same-named drivers from their webdrivers folders
		Set<File> allInstanceDriverFiles = new LinkedHashSet<>(currentInstanceBundleFiles);
		try {
			List<String> driverNames = new ArrayList<>();
			for (File currentInstanceBundleFile : currentInstanceBundleFiles) driverNames.add(currentInstanceBundleFile.getName());
			// If the OSGi configuration area property is missing or malformed, the exception is
			// logged and only this instance's drivers are returned.
			URL currentInstanceConfigLocationURL = new URI(System.getProperty("osgi.configuration.area")).toURL();
			
			String searchRootPath = new File(currentInstanceConfigLocationURL.getFile()).getCanonicalPath();
			// Under a .instances directory the search starts at its parent, e.g.
			// /home/u/app/.instances/b/configuration becomes /home/u/app, so sibling instances are
			// covered; otherwise it starts at the configuration area itself.
			if (searchRootPath.contains(File.separator + ".instances" + File.separator)) {					
				searchRootPath = searchRootPath.substring(0, searchRootPath.indexOf(File.separator + ".instances" + File.separator));
			}
			allInstanceDriverFiles.addAll(findWebdriverFiles(new File(searchRootPath), driverNames));
		} catch (Exception e) {
			LOG.error(e.getLocalizedMessage(), e);
		}
		// The LinkedHashSet drops files found twice while keeping this instance's drivers first.
		return new ArrayList<>(allInstanceDriverFiles);
	}
	
	/**
	 * Descends the whole tree, but collects only files sitting directly in a folder named
	 * webdrivers, in any case, whose names equal one of this instance's bundled driver names.
	 */
	private static List<File> findWebdriverFiles(File searchRoot, List<String> driverFileNames) {
		List<File> result = new ArrayList<>();
		
		for (File child : Objects.requireNonNullElse(searchRoot.listFiles(), new File[0])) {
			if (child.isDirectory()) {
				result.addAll(findWebdriverFiles(child, driverFileNames));
			} else {
				if (searchRoot.getName().equalsIgnoreCase("webdrivers") && driverFileNames.contains(child.getName())) result.add(child);
			}
		}
		return result;
	}
	
	/**
	 * Tries files at the top level of the webdrivers data area first, taking whichever prefix
	 * match listFiles yields first, then falls back to bundled drivers of this instance only.
	 */
	private static File getDriverFromLegacyLocation(BrowserChoice browser) {
		File[] driverFiles = null;
		try {
			URL driversDir = Platform.getInstallLocation().getDataArea("webdrivers");
			driverFiles = new File(driversDir.getFile()).listFiles();			
		} catch (IOException e) {
			LOG.debug(e.getLocalizedMessage(), e);
		}
		if (driverFiles != null) {
			//Return the first file matching the requested driver prefix
			for (File driver : driverFiles) {
				if (driver.isFile() && driver.getName().toLowerCase().startsWith(browser.getDriverFilePrefix().toLowerCase())) return driver;
			}
		}
		
		//If still no match: extract available driver matching the operating system/architecture
		List<File> bundleFiles = getBundleDriverFilesForCurrentOS(false);
		File bundleFile = null;
		// Architecture matching is a plain substring test on the file name; if several names
		// contain os.arch, the last one in list order is chosen.
		String osArch = System.getProperty("os.arch").toLowerCase().replaceAll("\\s", "");
		
		//Remove entries from the list that are null or don't match the driver file prefix
		Iterator<File> bundleFileIterator = bundleFiles.iterator();
		while (bundleFileIterator.hasNext()) {
			File file = bundleFileIterator.next();
			if (file != null && file.isFile() && file.getName().toLowerCase().startsWith(browser.getDriverFilePrefix().toLowerCase())) continue;
			else bundleFileIterator.remove();
		}
		
		//Pick a file matching the architecture
		for (File file : bundleFiles) if (file.getName().contains(osArch)) bundleFile = file;
		
		//Fallback: if no proper version was found to match, return the only or first available driver for this browser.
		if (bundleFile == null && bundleFiles.size() > 0) {
			// Reached when no bundled name contains os.arch, e.g. with os.arch amd64 and only an
			// x86 file present, that file is still used.
			bundleFile = bundleFiles.get(0);
		}
		
		if (bundleFile != null) {
			FileUtils.setFileExecutable(bundleFile);
			return bundleFile;
		} else return null;
	}
	
	/**
	 * Sorts ascending with VersionUtils.compareVersions and returns the last element as the
	 * newest; an empty set gives null.
	 */
	private static String getLatestVersion(Set<String> alternatives) {
		if (alternatives.isEmpty()) return null;
		List<String> sortedAlternatives = new ArrayList<>(alternatives);
		Collections.sort(sortedAlternatives, new Comparator<String>() {
			@Override
			public int compare(String versionA, String versionB) {
				return VersionUtils.compareVersions(versionA, versionB);
			}
		});
		return sortedAlternatives.get(sortedAlternatives.size() - 1);
	}
	
	/**
	 * Builds cache/prefix/osTag/arch, e.g. prefix Foo on Linux with os.arch amd64 gives
	 * cache/foo/linux/amd64; the prefix is lower-cased and made safe as a Windows file name.
	 */
	private static File getBrowserDriverRootDir(BrowserChoice browser) {
		String osArch = System.getProperty("os.arch").toLowerCase().replaceAll("\\s", ""); //Make cross-platform comparison easier
		return new File(DRIVER_CACHE_LOCATION, FileUtils.windowsSafeFileName(browser.getDriverFilePrefix().toLowerCase()) + "/" + getOsTag() + "/" + osArch);
	}
	
	/**
	 * Returns the first tag contained in the normalised OS name, or null when none matches.
	 */
	private static String getOsTag() {
		String osName = System.getProperty("os.name").toLowerCase().replaceAll("\\s", ""); //Make cross-platform comparison easier
		for (String osTag : DRIVER_OS_TAGS) if (osName.contains(osTag)) return osTag;
		return null;
	}
}
