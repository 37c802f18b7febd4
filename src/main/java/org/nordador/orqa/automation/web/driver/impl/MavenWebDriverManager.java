/*
 * Finds a driver executable for the Chrome-family and Edge browsers by treating drivers as zipped
 * Maven artifacts, matched to the browser's major version, the OS and the architecture.
 * getDriverBinary first scans folders already extracted under the driver cache, parsing each
 * folder name back into coordinates. If none matches, getDriverArtifact asks the "maven"
 * dependency provider for a cached artifact and, when allowed, fetches the newest matching remote
 * one, which is then unzipped into a folder named from its coordinates. Query coordinates are
 * plain maps keyed by the *_KEY constants, used both for provider queries and for folder matching.
 * Downloads for identical coordinates are serialised through per-coordinate locks kept in a static
 * map.
 */
package org.nordador.orqa.automation.web.driver.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.nordador.orqa.automation.web.WebAutomationPreferences;
import org.nordador.orqa.automation.web.WebLogger;
import org.nordador.orqa.automation.web.driver.IWebDriverManager;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.WebDriverNotFoundException;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.MapUtils;
import org.nordador.orqa.core.OSUtils;
import org.nordador.orqa.core.RegexUtils;
import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.core.VersionUtils;
import org.nordador.orqa.core.ZipUtils;
import org.nordador.orqa.core.execution.dependencies.DependencyManager;
import org.nordador.orqa.core.execution.dependencies.DependencyNotFoundException;
import org.nordador.orqa.core.execution.dependencies.IDependencyCoordinates;
import org.nordador.orqa.core.execution.dependencies.IDependencyProvider;
import org.nordador.orqa.core.execution.dependencies.IRepositoryConfig;

public class MavenWebDriverManager implements IWebDriverManager {

	private static final org.nordador.orqa.core.Logger LOG = WebLogger.getLogger(MavenWebDriverManager.class);
	
	private static final File DRIVER_CACHE_LOCATION = new File(DirectWebDriverManager.getDriverCacheLocation(),"maven");
	/**
	 * Each entry ties one artifact ID to a driver file name prefix and the browsers it serves.
	 * getSupportedBrowser returns the first entry listing a browser, so Chrome, Chromium and Opera
	 * all resolve to the chromedriver artifact.
	 */
	private static final List<SupportedWebdriver> SUPPORTED_WEBDRIVER_ARTIFACTS = Arrays.asList(
			new SupportedWebdriver("chromedriver", StandardBrowser.CHROME.getDriverFilePrefix(), StandardBrowser.CHROME,StandardBrowser.CHROMIUM, StandardBrowser.OPERA),
			new SupportedWebdriver("edgedriver", StandardBrowser.EDGE.getDriverFilePrefix(), StandardBrowser.EDGE)
	);
	
	private static final String REPOSITORY_ID = "ibb-public";
	private static final String REPOSITORY_URL = "https://repo.vendor.example/repository/public/";
	/**
	 * Handed to the provider's propertiesToRepositoryConfig to describe the remote repository that
	 * getDriverArtifact downloads from.
	 */
	private static final Map<String,String> REPOSITORY_PROPERTIES = new MapUtils.MapBuilder()
			.p("id", REPOSITORY_ID)
			.p("url", REPOSITORY_URL)
			.buildImmutable();

	private static final String GROUP_ID = "org.nordador.selenium.webdriver";
	private static final String ARCHITECTURE_32_BIT = "32";
	private static final String ARCHITECTURE_64_BIT = "64";
	
	/**
	 * Applied only after the version tail has been cut off. The greedy groupID backtracks to the
	 * last dot that is followed by an artifact ID made of letters, digits and hyphens. For example
	 * "org.nordador.selenium.webdriver.chromedriver" gives groupID "org.nordador.selenium.webdriver"
	 * and artifactID "chromedriver".
	 */
	private static final RegexUtils.Regex FILENAME_GROUPID_ARTIFACTID_PATTERN = RegexUtils.compile("(?i)^(?<groupID>[a-z_$][\\w$]*(\\.[a-z_$][\\w$]*)*)\\.(?<artifactID>([a-z0-9-]+))");
	/**
	 * For the folder name "org.nordador.selenium.webdriver.chromedriver-120.0.6099.109-win64" this
	 * gives version "120.0.6099.109", classifier "win64" and no extension. The lazy classifier
	 * stops before an optional trailing ".zip"-style extension.
	 */
	private static final RegexUtils.Regex FILENAME_VERSION_CLASSIFIER_EXTENSION_PATTERN = RegexUtils.compile("-(?<version>\\d+(.\\d+)*(-SNAPSHOT)?)(-(?<classifier>.+?))?(\\.(?<extension>\\w+))?$");
	
	private static final String GROUP_ID_KEY = "groupID";
	private static final String ARTIFACT_ID_KEY = "artifactID";
	private static final String VERSION_KEY = "version";
	private static final String CLASSIFIER_KEY = "classifier";
	private static final String EXTENSION_KEY = "extension";
	
	/**
	 * One lock object per queried driver coordinates, so concurrent downloads of the same driver are serialised
	 */
	private static Map<String, Object> webdriverDownloadLocks = new HashMap<>();
	
	@Override
	public String getId() {
		return "maven";
	}

	@Override
	public String getLabel() {
		return "Maven (Vendor)";
	}

	@Override
	public boolean available() {
		// True only when the "maven" dependency provider can be obtained without an exception; the
		// provider itself is discarded.
		try {
			getDependencyProvider();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The classifier is an OS prefix plus an architecture suffix: Windows on a 64-bit JVM gives
	 * "win64". An OS other than the three checked yields just the suffix, e.g. "64". The extension
	 * is always "zip".
	 */
	private final static Map<String,String> getDriverQueryCoordinates(String artifactId, String version, String architecture) {
		Map<String, String> queryCoordinates = new HashMap<>();
		queryCoordinates.put(GROUP_ID_KEY, GROUP_ID);
		queryCoordinates.put(ARTIFACT_ID_KEY, artifactId);
		queryCoordinates.put(VERSION_KEY, version);
		String classifier = "";
		if (OSUtils.isWindows()) {
			classifier += "win";
		}
		else if (OSUtils.isLinux()) {
			classifier += "linux";
		}
		else if (OSUtils.isMacOs()) {
			classifier += "mac";
		}
		classifier += getArchitectureQuery(architecture);
		queryCoordinates.put(CLASSIFIER_KEY, classifier);
		queryCoordinates.put(EXTENSION_KEY,"zip");
		return queryCoordinates;
	}
	
	/**
	 * Produces groupId.artifactId-version[-classifier][.extension]. With a null extension this is
	 * the folder name downloads are unzipped into, and getMavenCoordinatesFromFileName parses it
	 * back.
	 */
	private static String getMavenFilename(String groupId, String artifactId, String version, String classifier, String extension) {
		StringBuilder result = new StringBuilder().append(groupId).append(".").append(artifactId).append("-").append(version);
		if (!StringUtils.isEmptyOrNull(classifier)) {
			result.append("-").append(classifier);
		}
		if (!StringUtils.isEmptyOrNull(extension)) {
			result.append(".").append(extension);
		}
		return result.toString();
	}
	
	/**
	 * Parses in two passes: the version/classifier/extension tail is matched and stripped first,
	 * then group and artifact IDs are read from the rest. Optional groups that did not match are
	 * stored as null values. The method returns null only when neither pattern matches.
	 */
	private static Map<String,String> getMavenCoordinatesFromFileName(String filename) {
		Map<String,String> result = new LinkedHashMap<>();
		RegexUtils.Matcher matcher = FILENAME_VERSION_CLASSIFIER_EXTENSION_PATTERN.matcher(filename);
		if (matcher.find()) {
			for (String key : Arrays.asList(VERSION_KEY,CLASSIFIER_KEY,EXTENSION_KEY)) {
				result.put(key, matcher.group(key));
			}
			// Stripping the matched tail leaves e.g. "org.nordador.selenium.webdriver.chromedriver"
			// for the second pattern.
			filename = filename.substring(0, filename.length() - matcher.group().length());
		}
		matcher = FILENAME_GROUPID_ARTIFACTID_PATTERN.matcher(filename);
		if (matcher.find()) {
			for (String key : Arrays.asList(GROUP_ID_KEY,ARTIFACT_ID_KEY)) {
				result.put(key, matcher.group(key));
			}
		}
		return result.size()>0 ? result : null;
	}
	
	/**
	 * Maps the nominated architecture, or else the JVM's, to the classifier's architecture suffix ("*" if unknown)
	 */
	private static String getArchitectureQuery(String nominatedArchitecture) {
		// The nominated value wins; if it is null or names no known width, os.arch is tried. "64"
		// is checked first, so "x86_64" maps to "64" while "x86" maps to "32". A nominated "*"
		// falls through to the JVM's architecture.
		for (String architecture : Arrays.asList(nominatedArchitecture,System.getProperty("os.arch"))) {
			if (architecture==null) {
				continue;
			}
			if (architecture.contains("64")) {
				return ARCHITECTURE_64_BIT;
			}
			if (architecture.contains("86") || architecture.contains("32")) {
				return ARCHITECTURE_32_BIT;
			}
		}
		return "*";
	}
	
	/**
	 * Returns null when no artifact serves the browser; supportsBrowser and getDriverBinary both
	 * rely on that null.
	 */
	private static SupportedWebdriver getSupportedBrowser(BrowserChoice browser) {
		for (SupportedWebdriver webdriver : SUPPORTED_WEBDRIVER_ARTIFACTS) {
			if (webdriver.supportedBrowsers.contains(browser)) {
				return webdriver;
			}
		}
		return null;
	}
	
	private static class SupportedWebdriver {
		final String artifactId;
		final String driverFilePrefix;
		final List<BrowserChoice> supportedBrowsers;
		
		public SupportedWebdriver(String artifactId, String driverFilePrefix, BrowserChoice ... supportedBrowsers) {
			this.artifactId = artifactId;
			this.driverFilePrefix = driverFilePrefix;
			this.supportedBrowsers = Arrays.asList(supportedBrowsers);
		}
	}
	
	/**
	 * Used as the download lock key, so two queries share a lock only when all five coordinates
	 * are equal, e.g. "org.nordador.selenium.webdriver:chromedriver:[120,121):win64:zip".
	 */
	private static String queryCoordinatesToString(Map<String, String> coordinates) {
		return coordinates.get(GROUP_ID_KEY) + ":" + coordinates.get(ARTIFACT_ID_KEY) + ":" + coordinates.get(VERSION_KEY) + ":" + coordinates.get(CLASSIFIER_KEY) + ":" + coordinates.get(EXTENSION_KEY);
	}

	@Override
	public boolean supportsBrowser(BrowserChoice browser) {
		if (getSupportedBrowser(browser) != null) {
			return true;
		}
		return false;
	}
	
	private IDependencyProvider getDependencyProvider() throws Exception {
		return DependencyManager.getDependencyProvider("maven");
	}
	
	private IRepositoryConfig getRepoConfig() throws Exception {
		return getDependencyProvider().propertiesToRepositoryConfig(REPOSITORY_PROPERTIES);
	}
	
	/**
	 * Collects driver files from cache folders matching any supported artifact. A failure for one
	 * folder and artifact is logged and the scan continues.
	 */
	@Override
	public List<File> getAllDriverFiles() {
		ArrayList<File> result = new ArrayList<>();
		if (!DRIVER_CACHE_LOCATION.isDirectory()) {
			return result;
		}
		Map<SupportedWebdriver,Map<String,String>> queryCoordinatesByArtifact = new HashMap<>();
		for (SupportedWebdriver webdriver : SUPPORTED_WEBDRIVER_ARTIFACTS) {
			// "*" as architecture is not recognised by getArchitectureQuery, so the classifier
			// still carries the current OS and JVM architecture, e.g. "win64".
			Map<String,String> queryCoordinates = getDriverQueryCoordinates(webdriver.artifactId, "*", "*");
			queryCoordinatesByArtifact.put(webdriver, queryCoordinates);
		}
		
		for (File child : DRIVER_CACHE_LOCATION.listFiles()) {
			if (!child.isDirectory()) {
				continue;
			}
			for (Map.Entry<SupportedWebdriver, Map<String, String>> entry : queryCoordinatesByArtifact.entrySet()) {
				SupportedWebdriver webdriver = entry.getKey();
				Map<String, String> queryCoordinates = entry.getValue();
				try {
					if (artifactMatches(queryCoordinates, child)) {
						File driverFile = getDriverFile(child, webdriver.driverFilePrefix, false);
						if (driverFile != null) result.add(driverFile);
					}
				} catch (Exception e) {
					LOG.error(e.getLocalizedMessage(), e);
				}
			}	
		}
		return result;
	}
	
	/**
	 * Builds a version range covering the browser's major version, e.g. "[120,121)"
	 */
	private String getMajorVersionRange(String browserVersion) {
		// For "120.0.6099.109" the first segment "120" gives "[120,121)". A first segment that is
		// not all digits, such as "beta", raises IllegalArgumentException.
		String majorVersionSegment = VersionUtils.truncateVersion(browserVersion, 1);
		if (!majorVersionSegment.matches("\\d+")) {
			throw new IllegalArgumentException(String.format("Unexpected browser version: %s", browserVersion));
		}
		Integer majorVersion = Integer.parseInt(majorVersionSegment);
		return "[" + majorVersion + "," + (majorVersion + 1) + ")";
	}
	
	/**
	 * Returns the zip file with its coordinates. The provider's local cache is tried first. On a
	 * miss, WebDriverNotFoundException is thrown unless downloadMissingDrivers is set. A null
	 * return means the download preference was off once the lock was held, which getDriverBinary
	 * reports as not found.
	 */
	private Map.Entry<File,IDependencyCoordinates> getDriverArtifact(BrowserChoice browser, String artifactId, String version, String architecture, boolean downloadMissingDrivers) throws Exception {
		IDependencyProvider dependencyProvider = getDependencyProvider();
		IRepositoryConfig repositoryConfig = getRepoConfig();
		Map<String,String> queryCoordinates = getDriverQueryCoordinates(artifactId, getMajorVersionRange(version), architecture);
		try {
			//if a matching artifact is found in the cache, remote repositories are not checked
			IDependencyCoordinates cachedArtifact = dependencyProvider.queryCachedArtifact(queryCoordinates);
			File file = dependencyProvider.fetchCachedArtifact(cachedArtifact, false, null).getDependencyFile();
			return new AbstractMap.SimpleEntry<>(file, cachedArtifact);
		} catch (DependencyNotFoundException notFound) {
			if (!downloadMissingDrivers) {
				throw new WebDriverNotFoundException(browser);
			}
			//use one lock per queried coordinates
			final Object downloadLock;
			// Lookup and creation of the lock happen under the map's monitor, so two threads
			// querying the same coordinates always receive the same lock object.
			synchronized (webdriverDownloadLocks) {
				String lockKey = MavenWebDriverManager.queryCoordinatesToString(queryCoordinates);
				Object existingLock = webdriverDownloadLocks.get(lockKey);
				if (existingLock == null) {
					webdriverDownloadLocks.put(lockKey, existingLock = new Object());
				}
				downloadLock = existingLock;
			}
			
			// A second thread for the same coordinates waits here until the first thread's fetch
			// completes. Queries for different coordinates hold different locks and proceed in
			// parallel.
			synchronized (downloadLock) {
				//preference may have been switched off while waiting for the lock
				if (!WebAutomationPreferences.getDownloadMissingDrivers()) {
					return null;
				}
				//if the remote artifact query fails, no local search is made
				List<? extends IDependencyCoordinates> remoteArtifacts = dependencyProvider.queryArtifacts(queryCoordinates, repositoryConfig, null, null);
				// After the ascending sort, getLast picks the highest version in the major range,
				// e.g. 120.0.6099.109 over 120.0.1.
				remoteArtifacts = sortByVersion(remoteArtifacts);
				IDependencyCoordinates remoteArtifact = remoteArtifacts.getLast();
				//copy file from repo to cache
				File file = dependencyProvider.fetchArtifactToCache(remoteArtifact, repositoryConfig, false, null).getDependencyFile();
				return new AbstractMap.SimpleEntry<>(file, remoteArtifact);
			}
		}
	}
	
	/**
	 * Sorts the coordinates by ascending version
	 */
	private List<? extends IDependencyCoordinates> sortByVersion(List<? extends IDependencyCoordinates> versions) {
		// Sorts a new list, leaving the provider's list untouched, and compares the version
		// property of each coordinate with VersionUtils.compareVersions.
		List<IDependencyCoordinates> result = new ArrayList<>(versions);
		Collections.sort(result, new Comparator<IDependencyCoordinates>() {
			@Override
			public int compare(IDependencyCoordinates c1, IDependencyCoordinates c2) {
				return VersionUtils.compareVersions(c1.getProperty(VERSION_KEY), c2.getProperty(VERSION_KEY));
			}
		});
		return result;
	}
	
	/**
	 * Search order: the exact prefix name (plus ".exe" on Windows); then, on Windows, any ".exe"
	 * file in this folder starting with the prefix; then any file starting with the prefix,
	 * descending into subfolders depth-first in listing order. A zip holding
	 * "chromedriver-win64/chromedriver.exe" is therefore found through recursion. When
	 * errorIfNotFound is set, FileNotFoundException names the exact path expected.
	 */
	private File getDriverFile(File driverDirectory, String driverFilePrefix, boolean errorIfNotFound) throws FileNotFoundException {
		//first check exact match
		String expectedName = driverFilePrefix;
		if (OSUtils.isWindows()) {
			expectedName += ".exe";
		}
		File expectedFile = new File(driverDirectory,expectedName);
		if (expectedFile.isFile()) {
			return expectedFile;
		}
		
		File[] children = driverDirectory.listFiles();
		//on Windows prefer executables
		if (OSUtils.isWindows()) {
			// Only this folder's own files are checked here, so an executable wins over other
			// files sharing the prefix.
			for (File file : children) {
				if (file.getName().startsWith(driverFilePrefix) && file.getName().toLowerCase().endsWith(".exe") && file.isFile()) {
					return file;
				}
			}
		}
		for (File file : children) {
			if (file.getName().startsWith(driverFilePrefix) && file.isFile()) {
				return file;
			}
			//also search nested folders
			if (file.isDirectory()) {
				// Recursive calls pass false, so a subfolder without the driver does not end the
				// search early.
				File childResult = getDriverFile(file,driverFilePrefix,false);
				if (childResult != null) {
					return childResult;
				}
			}
		}
		if (errorIfNotFound) {
			throw new FileNotFoundException(expectedFile.getPath());
		}
		return null;
	}
	
	/**
	 * Returns the driver from the first matching cache folder, in listFiles order. A matching
	 * folder that holds no driver is skipped rather than ending the search.
	 */
	private File findExistingDriverFile(String driverFilePrefix, Map<String,String> queryCoordinates) throws Exception {
		if (!DRIVER_CACHE_LOCATION.isDirectory()) {
			return null;
		}
		
		for (File child : DRIVER_CACHE_LOCATION.listFiles()) {
			if (artifactMatches(queryCoordinates, child)) {
				File driverFile = getDriverFile(child, driverFilePrefix, false);
				if (driverFile != null) {
					return driverFile;
				}
			}
		}
		return null;
	}
	
	/**
	 * Checks whether the folder name matches the queried groupID, artifactID and classifier (missing or "*" match anything)
	 * and whether its version matches the queried version expression
	 */
	private boolean artifactMatches(Map<String,String> queryCoordinates, File artifactFolder) throws Exception {
		if (!artifactFolder.isDirectory()) {
			return false;
		}
		Map<String,String> artifactCoordinates = getMavenCoordinatesFromFileName(artifactFolder.getName());
		if (artifactCoordinates == null || artifactCoordinates.isEmpty()) {
			return false;
		}
		for (String key : Arrays.asList(GROUP_ID_KEY,ARTIFACT_ID_KEY,CLASSIFIER_KEY)) {
			String queryCoord = queryCoordinates.get(key);
			if (queryCoord == null || queryCoord.equals("*")) {
				continue;
			}
			if (!Objects.equals(queryCoord, artifactCoordinates.get(key))) {
				return false;
			}
		}
		// The range test is left to the provider, e.g. folder version "120.0.6099.109" against the
		// query "[120,121)".
		return getDependencyProvider().versionMatchesExpression(artifactCoordinates.get(VERSION_KEY), queryCoordinates.get(VERSION_KEY));
	}
	
	/**
	 * Checks run in order: browser support and a non-null version; an already extracted matching
	 * folder, found without contacting the provider; then the provider's cache or a download. A
	 * downloaded zip is unzipped and its driver located, with FileNotFoundException if absent.
	 * Every returned file is marked executable first.
	 */
	@Override
	public File getDriverBinary(BrowserChoice browser, String browserVersion, String architecture, boolean downloadMissingDrivers, boolean allowNearestVersionFallback) throws Exception {
		SupportedWebdriver webdriver = getSupportedBrowser(browser);
		if (webdriver == null || browserVersion == null) {
			throw new WebDriverNotFoundException(browser);
		}
		Map<String,String> queryCoordinates = getDriverQueryCoordinates(webdriver.artifactId,getMajorVersionRange(browserVersion),architecture);
		File existingFile = findExistingDriverFile(webdriver.driverFilePrefix, queryCoordinates);
		if (existingFile != null) {
			FileUtils.setFileExecutable(existingFile);
			return existingFile;
		}
		
		Map.Entry<File,IDependencyCoordinates> driverArtifact = getDriverArtifact(browser, webdriver.artifactId, browserVersion, architecture, downloadMissingDrivers);
		if (driverArtifact == null) {
			throw new WebDriverNotFoundException(browser);
		}
		File zipFile = driverArtifact.getKey();
		IDependencyCoordinates coordinates = driverArtifact.getValue();
		
		// The folder name omits the extension so that getMavenCoordinatesFromFileName parses it
		// back and findExistingDriverFile finds it on later calls. An example is
		// "org.nordador.selenium.webdriver.chromedriver-120.0.6099.109-win64".
		String targetFolderName = MavenWebDriverManager.getMavenFilename(coordinates.getProperty(GROUP_ID_KEY), coordinates.getProperty(ARTIFACT_ID_KEY), coordinates.getProperty(VERSION_KEY), coordinates.getProperty(CLASSIFIER_KEY), null);
		File targetFolder = new File(DRIVER_CACHE_LOCATION,targetFolderName);
		targetFolder.mkdirs();
		ZipUtils.unzipFiles(zipFile, targetFolder, false);
		File driverFile = getDriverFile(targetFolder,webdriver.driverFilePrefix, true);
		FileUtils.setFileExecutable(driverFile);
		return driverFile;
	}
}
