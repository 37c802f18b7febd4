/*
 * Defines the built-in browser choices, each a BrowserChoice built from a key, display name,
 * driver file prefix, executable names, associated binary names, temp file regexes, an optional
 * exception type array and a numeric value. The temp file regexes live in the nested
 * TempFileConstants class, whose shared arrays several browser constants reference.
 */
package org.nordador.orqa.automation.web.driver.impl;

import static org.nordador.orqa.core.RegexUtils.compile;

import java.io.EOFException;

import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.ExceptionUtils;
import org.nordador.orqa.core.RegexUtils.Regex;

public class StandardBrowser extends BrowserChoice {
	
	/**
	 * Firefox alone lists associated binaries, giving both the Windows and the non-Windows name of
	 * each.
	 */
	public static final BrowserChoice FIREFOX = new BrowserChoice(
			"FIREFOX",
			"Firefox",
			"geckodriver",
			new String[] { "firefox", "firefox.exe" },
			new String[] { "crashreporter.exe", "crashreporter", "plugin-container.exe", "plugin-container", "updater.exe", "updater" },
			new Regex[] { compile("rust_mozprofile[\\w]+") },
			null,
			1369
			);
	
	/**
	 * Fields here initialise in textual order, so any array built from another field must stay
	 * below that field.
	 */
	public static class TempFileConstants {
		
		public static final Regex[] CHROMIUM_DRIVER_TEMPFILE_PATTERNS = { compile("scoped_dir[\\d]+_[\\d]+") };
		
		public static final Regex EDGE_URL_FETCHER_TEMPFILE_PATTERN = compile("msedge_url_fetcher_[\\d]+_[\\d]+");
		public static final Regex EDGE_BITS_TEMPFILE_PATTERN = compile("edge_BITS_fetcher_[\\d]+_[\\d]+");
		/**
		 * Appends the two Edge fetcher patterns after the single Chromium one, giving three
		 * elements; placed above CHROMIUM_DRIVER_TEMPFILE_PATTERNS, the base would still be null
		 * and the merge would throw.
		 */
		public static final Regex[] EDGE_DRIVER_TEMPFILE_PATTERNS = mergeTempFilePatterns(
				CHROMIUM_DRIVER_TEMPFILE_PATTERNS,
				EDGE_URL_FETCHER_TEMPFILE_PATTERN,
				EDGE_BITS_TEMPFILE_PATTERN
				);
		
		public static final String UUID_PATTERN = "[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}";
		/**
		 * Matches either IEDriver.tmp or IED plus four uppercase hex digits, such as IED1A2F.tmp.
		 */
		public static final Regex IE_TEMP_FILE_PATTERN = compile("IED((river)|[\\dA-F]{4})\\.tmp");
		/**
		 * Substitutes the lowercase hex UUID regex into the template, so it matches IEDriver-
		 * followed by an 8-4-4-4-12 identifier.
		 */
		public static final Regex IE_EDGE_MODE_DRIVER_TEMP_DIR_PATTERN = compile("IEDriver-UUID".replace("UUID", UUID_PATTERN));
		public static final Regex[] IE_EDGE_MODE_DRIVER_TEMPFILE_PATTERNS = {
				IE_TEMP_FILE_PATTERN,
				IE_EDGE_MODE_DRIVER_TEMP_DIR_PATTERN,
				EDGE_URL_FETCHER_TEMPFILE_PATTERN,
				EDGE_BITS_TEMPFILE_PATTERN
				};
		
		/**
		 * With one base pattern and two extras, the base goes to index 0 and the extras to indices
		 * 1 and 2.
		 */
		private static Regex[] mergeTempFilePatterns(final Regex[] basePatterns, final Regex... additionalPatterns) {
			Regex[] result = new Regex[basePatterns.length + additionalPatterns.length];
			System.arraycopy(basePatterns, 0, result, 0, basePatterns.length);
			System.arraycopy(additionalPatterns, 0, result, basePatterns.length, additionalPatterns.length);
			return result;
		}
		
	}
	
	public static final BrowserChoice CHROME = new BrowserChoice(
			"CHROME",
			"Chrome",
			"chromedriver",
			new String[] { "chrome", "chrome.exe" },
			new String[] { },
			TempFileConstants.CHROMIUM_DRIVER_TEMPFILE_PATTERNS,
			null,
			1375
			);
		
	public static final BrowserChoice CHROMIUM = new BrowserChoice(
			"CHROMIUM",
			"Chromium",
			"chromedriver",
			new String[] { "chromium", "chromium.exe", "chrome", "chrome.exe" },
			new String[] { },
			TempFileConstants.CHROMIUM_DRIVER_TEMPFILE_PATTERNS,
			null,
			1375
			);
	
	/**
	 * Both IEDriverServer entries pass an exception type array holding EOFException, where the
	 * others pass null.
	 */
	public static final BrowserChoice INTERNETEXPLORER = new BrowserChoice(
			"INTERNETEXPLORER",
			"Internet Explorer",
			"IEDriverServer",
			new String[] { "iexplore.exe" },
			new String[] { },
			new Regex[] { TempFileConstants.IE_TEMP_FILE_PATTERN },
			ExceptionUtils.newExceptionTypeArray(EOFException.class),
			305
			);
	
	public static final BrowserChoice EDGE_IE_MODE = new BrowserChoice(
			"EDGE_IE_MODE",
			"Edge Internet Explorer Compatibility Mode",
			"IEDriverServer",
			new String[] { "iexplore.exe", "msedge.exe" },
			new String[] { },
			TempFileConstants.IE_EDGE_MODE_DRIVER_TEMPFILE_PATTERNS,
			ExceptionUtils.newExceptionTypeArray(EOFException.class),
			49
			);
	
	public static final BrowserChoice EDGE = new BrowserChoice(
			"EDGE",
			"Edge",
			"msedgedriver",
			new String[] { "MicrosoftEdge.exe", "msedge.exe" },
			new String[] { },
			TempFileConstants.EDGE_DRIVER_TEMPFILE_PATTERNS,
			null,
			1119
			);
	
	public static final BrowserChoice OPERA = new BrowserChoice(
			"OPERA",
			"Opera",
			"operadriver",
			new String[] { "opera", "opera.exe" },
			new String[] { },
			TempFileConstants.CHROMIUM_DRIVER_TEMPFILE_PATTERNS,
			null,
			1625
			);
	
	public StandardBrowser(String key) {
		super(key);
	}
	
	public StandardBrowser(
			String key,
			String displayName,
			String driverFilePrefix,
			String[] standardExecutableNames,
			String[] associatedBinaries,
			Regex[] tempFilePatterns,
			int browserFeatures) {
		// Always passes null for the exception type array.
		super(key, displayName, driverFilePrefix, standardExecutableNames, associatedBinaries, tempFilePatterns, null, browserFeatures);
	}
	
}
