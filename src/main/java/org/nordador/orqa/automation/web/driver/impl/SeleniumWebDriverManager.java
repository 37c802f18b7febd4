/*
 * Finds driver executables by running Selenium Manager with arguments built from the browser
 * choice, major version, architecture and the platform proxy settings. Its downloads are kept
 * under a "selenium" subfolder of the shared driver cache. Results are remembered in a static
 * synchronized map keyed by browser, major version and architecture, and a remembered path is
 * dropped once its file no longer exists. Supported choices are mapped onto Selenium's Firefox,
 * IE, Chrome and Edge names, and getAllDriverFiles walks the cache for executable-looking files.
 */
package org.nordador.orqa.automation.web.driver.impl;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.nordador.orqa.automation.web.driver.IWebDriverManager;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.WebDriverNotFoundException;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.core.VersionUtils;
import org.openqa.selenium.manager.SeleniumManager;
import org.openqa.selenium.manager.SeleniumManagerOutput;
import org.openqa.selenium.remote.Browser;

public class SeleniumWebDriverManager implements IWebDriverManager {

	/**
	 * Shared by all instances. A null stored after a failed lookup reads the same as a miss, so
	 * that key is resolved again on the next call.
	 */
	private static Map<ManagerCacheKey,File> resultCache = Collections.synchronizedMap(new HashMap<>());
	private static File DRIVER_CACHE_LOCATION = new File(DirectWebDriverManager.getDriverCacheLocation(), "selenium");
	
	@Override
	public String getId() {
		return "selenium";
	}

	@Override
	public String getLabel() {
		return "Selenium Driver Manager";
	}

	@Override
	public boolean available() {
		return true;
	}

	@Override
	public boolean supportsBrowser(BrowserChoice browser) {
		if (browser != null && browser.isOneOf(StandardBrowser.FIREFOX,StandardBrowser.INTERNETEXPLORER,StandardBrowser.EDGE_IE_MODE,
				StandardBrowser.CHROME,StandardBrowser.CHROMIUM,StandardBrowser.EDGE,StandardBrowser.OPERA)) {
			return true;
		}
		return false;
	}
	
	@Override
	public List<File> getAllDriverFiles() {
		return getAllDriverFiles(DRIVER_CACHE_LOCATION);
	}
	
	/**
	 * Recursively lists files whose names contain no dot or end in ".exe" (any case), skipping
	 * every folder named "manager" at any depth. So "chromedriver" and "msedgedriver.exe" are
	 * listed but "chromedriver.zip" is not.
	 */
	private List<File> getAllDriverFiles(File root) {
		List<File> result = new ArrayList<>();
		if (root == null || !root.isDirectory()) {
			return result;
		}
		for (File file : root.listFiles()) {
			if (file.isDirectory()) {
				if (!file.getName().equals("manager")) {
					result.addAll(getAllDriverFiles(file));
				}
			}
			else if (!file.getName().contains(".") || file.getName().toLowerCase().endsWith(".exe")) {
				result.add(file);
			}
		}
		return result;
	}
	
	/**
	 * Resolves the driver through Selenium Manager, caching the result per browser, major version and architecture
	 */
	@Override
	public File getDriverBinary(BrowserChoice type, String browserVersion, String architecture, boolean downloadMissingDrivers, boolean allowNearestVersionFallback) throws WebDriverNotFoundException, Exception {
		// "120.0.6099.109" becomes "120", so all releases of one major version share a cache
		// entry. A null version also omits --browser-version below.
		String majorVersion = browserVersion != null ? VersionUtils.truncateVersion(browserVersion, 1) : null; 
		ManagerCacheKey cacheKey = new ManagerCacheKey(type, majorVersion, architecture);
		File result = resultCache.get(cacheKey);
		if (result != null) {
			// If the remembered file has been deleted, the entry is removed and Selenium Manager
			// is run again.
			if (result.isFile()) {
				FileUtils.setFileExecutable(result);
				return result;
			}
			else {
				resultCache.remove(cacheKey);
			}
		}
		
		List<String> args = new ArrayList<>();
		String browserName = null;
		// Chromium and Opera are resolved with the Chrome driver, and Edge IE mode with the IE
		// driver.
		if (type.is(StandardBrowser.FIREFOX)) {
			browserName = Browser.FIREFOX.browserName();
		}
		else if (type.isOneOf(StandardBrowser.INTERNETEXPLORER,StandardBrowser.EDGE_IE_MODE)) {
			browserName = Browser.IE.browserName();
		}
		else if (type.isOneOf(StandardBrowser.CHROME,StandardBrowser.CHROMIUM,StandardBrowser.OPERA)) {
			browserName = Browser.CHROME.browserName();
		}
		else if (type.is(StandardBrowser.EDGE)) {
			browserName = Browser.EDGE.browserName();
		}

		if (browserName==null) {
			throw new WebDriverNotFoundException(type);
		}
		// --avoid-browser-download limits Selenium Manager to drivers. --offline is added when
		// downloads are not permitted, so only drivers already in the cache path can be returned.
		args.add("--avoid-browser-download");
		args.addAll(Arrays.asList("--cache-path",DRIVER_CACHE_LOCATION.getCanonicalPath()));
		if (!downloadMissingDrivers) {
			args.add("--offline");
		}
		args.addAll(Arrays.asList("--browser",browserName));
		if (majorVersion != null) {
			args.addAll(Arrays.asList("--browser-version", majorVersion));
		}
		if (!StringUtils.isEmptyOrNull(architecture)) {
			args.addAll(Arrays.asList("--arch", architecture));
		}
		
		// A proxy is selected for a fixed HTTPS URI and only the first entry is used, formatted as
		// host:port, e.g. "proxyhost:8080". It is prefixed with "user:password@" when a user ID is
		// set.
		IProxyService proxyManager = ProxyManager.getProxyManager();
		IProxyData[] proxyData = proxyManager.select(new URI("https://www.selenium.dev/"));
		if (proxyData.length > 0) {
			IProxyData proxyDatum = proxyData[0];
			String proxy = proxyDatum.getHost() + ":" + proxyDatum.getPort(); 
			if (proxyDatum.getUserId() != null) {
				proxy = proxyDatum.getUserId() + ":" + proxyDatum.getPassword() + "@" + proxy; 
			}
			args.addAll(Arrays.asList("--proxy",proxy));
		}
		
		// An empty driver path counts as not found. The result, even null, is stored before the
		// exception is thrown.
		SeleniumManagerOutput.Result managerResult = SeleniumManager.getInstance().getBinaryPaths(args);
		result = StringUtils.isEmptyOrNull(managerResult.getDriverPath()) ? null : new File(managerResult.getDriverPath());
		resultCache.put(cacheKey, result);
		if (result==null) {
			throw new WebDriverNotFoundException(type);
		}
		FileUtils.setFileExecutable(result);
		return result;
	}
	
	/**
	 * Equality and hash both use all three fields with null-tolerant comparison, so keys with a
	 * null version or architecture still match each other.
	 */
	private static class ManagerCacheKey {
		private final BrowserChoice type;
		private final String version;
		private final String architecture;
		
		public ManagerCacheKey(BrowserChoice type, String version, String architecture) {
			this.type = type;
			this.version = version;
			this.architecture = architecture;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ManagerCacheKey && Objects.equals(((ManagerCacheKey)o).type, this.type) && Objects.equals(((ManagerCacheKey)o).version, this.version) && Objects.equals(((ManagerCacheKey)o).architecture, this.architecture)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.type, this.version, this.architecture);
		}
	}
}
