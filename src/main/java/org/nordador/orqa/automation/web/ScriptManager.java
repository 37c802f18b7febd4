/*
 * Loads JavaScript resources from the OSGi bundle, caches them, runs them in a browser session and
 * builds browser extensions from bundle folders. Script text is read once per normalized path into
 * a shared synchronized cache. Unless the JVM runs with a JDWP debug agent, comments and blank
 * lines are stripped from it first. Execution swaps web elements in the arguments and the result
 * for driver-specific forms, recursing through maps, collections and arrays. Extensions gather
 * "common" files and then browser-specific files, apply text substitutions, and write the results
 * either into a temp directory or into a temp zip file.
 */
package org.nordador.orqa.automation.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.Path;
import org.nordador.orqa.automation.web.driver.IWebDriver;
import org.nordador.orqa.automation.web.driver.IWebElement;
import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.ExceptionUtils;
import org.nordador.orqa.automation.web.exceptions.SeleniumException;
import org.nordador.orqa.core.IOFunctionWithErrors;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.StringUtils;

public class ScriptManager {
	/**
	 * Random UUID without dashes (32 hex characters), fixed for the life of the JVM;
	 * makeSubstitutions puts it into every script and extension file wherever the text
	 * "UNIQUE_ID_STRING" appears.
	 */
	public static final String UNIQUE_ID_STRING = UUID.randomUUID().toString().replaceAll("-", "");

	public static final String WICKED_GOOD_XPATH    = "3rdParty/wgxpath.install.js";
	public static final String JSON2                = "3rdParty/json2.js";

	public static final String BROWSER_EVENT_MONITOR_SCRIPT	= "BrowserEventMonitor.js";
	public static final String TARGET_PICKER_SCRIPT			= "TargetPicker.js";
	public static final String USER_INPUT_TRACKER_SCRIPT	= "UserInputTracker.js";
	public static final String SUBNODE_FINDER_SCRIPT		= "SubNodeFinder.js";
	public static final String GET_NODE_PATH_SCRIPT			= "GetNodePath.js";
	public static final String GET_VALUE_SCRIPT				= "GetValue.js";
	public static final String IS_VISIBLE_SCRIPT			= "IsVisible.js";
	public static final String GET_ELEMENT_BOUNDS			= "GetElementBounds.js";
	public static final String GET_ELEMENT_ATTRIBUTES		= "GetElementAttributes.js";
	public static final String GET_VIEWPORT_BOUNDS			= "GetViewportBounds.js";
	public static final String SCROLL_ELEMENT_INTO_VIEW		= "ScrollElementIntoView.js";
	public static final String GET_IFRAMES					= "GetIFrames.js";
	public static final String ELEMENT_MANAGER_SCRIPT		= "ElementManager.js";
	public static final String XPATH_BUILDER_SCRIPT			= "XPathBuilder.js";
	public static final String CLICK                        = "Click.js";
	public static final String IS_WEBDRIVER_CLICKABLE       = "IsWebdriverClickable.js";
	public static final String HIDE_MODALS                  = "HideModals.js";
	public static final String GET_OBJECT_DEBUG_INFO        = "GetObjectDebugInfo.js";
	public static final String PRE_NAVIGATION				= "PreNavigation.js";
	/**
	 * Resolved once at class load, so the bundle context must already be available when this class
	 * initializes.
	 */
	private static final String SCRIPT_ROOT = getResourceFolder("javascript");
	private static final String EXTENSION_ROOT = getResourceFolder("extension");

	public static final String CALLBACK_EXTENSION_NAME = "callback";

	// true when the JVM was started with a JDWP debug agent
	private static final boolean DEBUG_MODE = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-agentlib:jdwp") >= 0;

	/**
	 * Keyed by the normalized resource path; values can be null for missing files, which
	 * getFileContents treats as "not cached" and reloads.
	 */
	private static Map<String,String> scriptCache = Collections.synchronizedMap(new HashMap<>());

	private static final Logger LOG = WebLogger.getLogger(ScriptManager.class);

	public static Object executeScriptFile(WebSession session, String path, Object...arguments) {
		String scriptText = getScriptFile(path);
		return executeScript(session, scriptText, arguments);
	}

	public static Object executeScript(WebSession session, String script, Object...arguments) {
		return executeScript(session, null, script, arguments);
	}

	/**
	 * Converts the arguments, runs the script and then converts the result, in that order. On
	 * failure the already converted arguments are passed to the debug logger before the exception
	 * is rethrown.
	 */
	public static Object executeScript(WebSession session, Long timeout, String script, Object...arguments) {
		try {
			session.setScriptTimeout(timeout);

			// translate the supplied webelement objects
			arguments = (Object[])adaptWebElements(session.getDriver(), arguments, true, false);
			// A null map means only UNIQUE_ID_STRING is replaced.
			script = makeSubstitutions(script, null);

			Object result = session.getDriver().executeScript(script, arguments);

			result = adaptWebElements(session.getDriver(), result, false, true);

			// With these drivers a failed script can come back as this plain string instead of an
			// exception, so it is turned into a JavascriptException here.
			if (session.getDriver().getDriverType().isOneOf(StandardBrowser.INTERNETEXPLORER, StandardBrowser.EDGE_IE_MODE) &&
					result instanceof String && result.toString().equals("Error executing JavaScript")) {
				throw new SeleniumException.JavascriptException(String.format("%s: The Internet Explorer Web Driver may not be responding", result));
			}

			return result;
		} catch (Exception e) {
			ExceptionUtils.runtimeCatchOnly(e, SeleniumException.JavascriptException.class);
			logJavascriptArguments(session.getDriver(), arguments);
			throw e;
		}
	}
	
	/**
	 * Rebuilds containers rather than changing them: maps become LinkedHashMaps (keys converted
	 * too), collections become ArrayLists, and any array, primitive ones included, becomes an
	 * Object[]. Leaves are passed to the driver; when the driver returns null, the original object
	 * is kept.
	 */
	private static Object adaptWebElements(IWebDriver driver, Object o, boolean scriptInput, boolean scriptOutput) {
		if (o == null) {
			return null;
		}

		if (o instanceof Map) {
			LinkedHashMap<Object, Object> adaptedMap = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)o).entrySet()) {
				Object key = adaptWebElements(driver, entry.getKey(), scriptInput, scriptOutput);
				Object value = adaptWebElements(driver, entry.getValue(), scriptInput, scriptOutput);
				adaptedMap.put(key, value);
			}
			return adaptedMap;
		} else if (o instanceof Collection) {
			ArrayList<Object> adaptedList = new ArrayList<>();
			for (Object entry : (Collection<?>) o) {
				adaptedList.add(adaptWebElements(driver, entry, scriptInput, scriptOutput));
			}
			return adaptedList;
		} else if (o.getClass().isArray()) {
			Object[] adaptedArray = new Object[Array.getLength(o)];
			for (int i = 0; i < adaptedArray.length; i++) {
				adaptedArray[i] = adaptWebElements(driver, Array.get(o, i), scriptInput, scriptOutput);
			}
			return adaptedArray;
		}

		Object adaptedObject = null;
		if (scriptInput && o instanceof IWebElement) {
			adaptedObject = driver.adaptScriptInputElement((IWebElement) o);
		}
		// In output mode every leaf is offered to the driver, not only IWebElements. Because this
		// runs after the input branch, it takes precedence if both flags are set.
		if (scriptOutput) {
			adaptedObject = driver.adaptScriptResultElement(o);
		}

		if (adaptedObject != null) {
			return adaptedObject;
		}

		return o;
	}

	/**
	 * Runs only at DEBUG level and sends the same arguments through GetObjectDebugInfo.js. Any
	 * error in this extra script is logged and swallowed, so the caller's original exception is
	 * still the one thrown.
	 */
	private static void logJavascriptArguments(IWebDriver jsExecutor, Object...arguments) {
		if (!LOG.isEnabledFor(Logger.Level.DEBUG)) {
			return;
		}

		try {
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> argDebugInfo = (List<Map<String, Object>>) jsExecutor.executeScript(getScriptFile(GET_OBJECT_DEBUG_INFO), arguments);
			LOG.debug("Javascript Arguments: " + argDebugInfo);
		} catch (Exception e) {
			LOG.error(e.getLocalizedMessage(), e);
		}
	}
	
	public static String getScriptFile(String path) {
		return getFileContents(SCRIPT_ROOT, path);
	}

	/**
	 * Trims every line, drops lines that are empty after trimming and joins the rest with "\n";
	 * for example "  a \r\n\n  b " becomes "a\nb".
	 */
	private static String stripScriptWhitespace(String text) {
		text = text.replace("\r", "");
		String[] lines = text.split("\n");

		StringBuilder result = new StringBuilder();

		for (int i=0; i<lines.length; i++) {
			String line = lines[i];

			if (!line.trim().isEmpty()) {
				if (result.length() > 0) result.append("\n");
				result.append(line.trim());
			}
		}

		return result.toString();
	}

	private static String stripComments(String text) {
		text = text.replace("\r", "");
		StringBuilder result = new StringBuilder();
		// opening delimiter of the string or regex literal being copied, if any
		Character literalDelimiter = null;

		boolean inSingleLineComment = false;
		boolean inMultiLineComment = false;

		char[] chars = text.toCharArray();
		for (int i=0; i<chars.length; i++) {
			char c = chars[i];
			char nextC = (i+1 < chars.length) ? chars[i+1] : '\0';

			if (inSingleLineComment) {
				if (c == '\n') {
					inSingleLineComment = false;
					// The newline that ends a single-line comment is kept, so the following
					// statement stays on its own line.
					result.append('\n');
				}
			} else if (inMultiLineComment) {
				if (c == '*' && nextC == '/') {
					inMultiLineComment = false;
					i++;

					// A whole block comment, however many lines it spans, is replaced by a single
					// newline.
					result.append('\n');
				}
			} else if (literalDelimiter != null) {
				result.append(c);
				// An escaped character is copied together with its backslash and skipped, so an
				// escaped quote does not end the literal.
				if (c == '\\') {
					if (nextC != '\0') {
						result.append(nextC);
						i++;
					}
				} else if (c == literalDelimiter) {
					literalDelimiter = null;
				}
			} else {
				if (c == '/' && nextC == '/') {
					inSingleLineComment = true;
					i++;
				} else if (c == '/' && nextC == '*') {
					inMultiLineComment = true;
					i++;
				} else if (c == '\"' || c == '\'' || c == '/' && !followsOperand(result)) {
					// A slash opens a regex literal only where it follows no name, number or closing
					// bracket; there it is a division and is copied by the last branch.
					literalDelimiter = c;
					result.append(c);
				} else {
					result.append(c);
				}
			}
		}
		
		return result.toString();
	}

	/**
	 * Whether the last non-blank character copied ends a name, number or bracketed expression, so
	 * that a slash after it is a division. Looks back from the end rather than copying the text.
	 */
	private static boolean followsOperand(CharSequence text) {
		int i = text.length() - 1;
		while (i >= 0 && Character.isWhitespace(text.charAt(i))) {
			i--;
		}
		return i >= 0 && String.valueOf(text.charAt(i)).matches("[\\w$)\\]]");
	}

	private static String getFileContents(URL url) {
		// The "\A" delimiter makes the whole stream a single token. An empty stream has no token,
		// so the result stays "".
		try (Scanner scanner = new Scanner(url.openStream(), "UTF-8")) {
			scanner.useDelimiter("\\A");

			String result = "";

			if (scanner.hasNext()) {
				result = scanner.next();
			}

			if (!DEBUG_MODE) {
				result = stripScriptWhitespace(stripComments(result));
			}

			return result;
		} catch (FileNotFoundException e) {
			// Do nothing
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return null;
	}

	private static String getFileContents(String root, String path) {
		// The portable path is used as the cache key and as the bundle entry name, so both lookups
		// agree on one spelling of the path.
		String filePath = Path.fromPortableString(root + "/" + path).toPortableString();
		String result = scriptCache.get(filePath);

		// In debug mode the file is always re-read, so script edits show up without restarting.
		if (result == null || DEBUG_MODE) {
			result = getFileContents(WebActivator.getBundleContext().getBundle().getEntry(filePath));
			scriptCache.put(filePath, result);
		}

		return result;
	}

	private static Map<URL,String> getExtensionFiles(String extensionName, BrowserChoice browserType) throws IOException {
		Map<URL,String> result = new LinkedHashMap<URL,String>();

		// "common" is listed first, so its files come before browser-specific ones in the ordered
		// result. In directory mode a browser file with the same relative path is written later
		// and replaces the common one.
		List<String> browserTypes = new ArrayList<>(Arrays.asList("common"));
		if (browserType != null) browserTypes.add(browserType.toString().toLowerCase());

		for (String type : browserTypes) {
			// The regex collapses runs of slashes, e.g. "extension/" + "/callback/chrome" gives
			// "extension/callback/chrome".
			String typeRoot = (EXTENSION_ROOT + "/" + extensionName + "/" + type).replaceAll("[\\/]+", "/");
			URL typeRootURL = WebActivator.getBundleContext().getBundle().getEntry(typeRoot);
			if (typeRootURL == null) {
				continue;
			}

			java.nio.file.Path typeRootPath = Paths.get(typeRootURL.getPath());

			Enumeration<URL> entries = WebActivator.getBundleContext().getBundle().findEntries(typeRoot, "*", true);
			while (entries.hasMoreElements()) {
				URL fileUrl = entries.nextElement();
				// The key is the bundle URL; the value is the path relative to the type folder,
				// with leading slashes removed, which becomes the file's name inside the
				// extension.
				String path = StringUtils.ltrim(typeRootPath.relativize(Paths.get(fileUrl.getPath())).toString().replaceAll("[\\\\/]+", "/"), '/');

				result.put(fileUrl, path);
			}
		}

		return result;
	}

	public static File createExtension(
		String extensionName,
		BrowserChoice browserType,
		Map<String,String> substitutions,
		boolean pack
	) throws IOException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
		// Unpacked mode recreates the relative paths under a new temp directory, creating parent
		// folders as needed, and returns that directory.
		if (!pack) {
			File extensionDir = Files.createTempDirectory("extension_").toFile();

			ScriptManager.createExtension(extensionName, browserType, substitutions, (entry)-> {
				File target = new File(extensionDir, entry.getKey());
				target.getParentFile().mkdirs();

				try (OutputStream os = new FileOutputStream(target)) {
					os.write(entry.getValue());
				}

				return null;
			});

			return extensionDir;
		}

		try (ByteArrayOutputStream zipBytes = new ByteArrayOutputStream()) {
			// The zip stream must be closed before toByteArray is read below, so that the zip's
			// central directory is already in the buffer.
			try (ZipOutputStream zos = new ZipOutputStream(zipBytes)) {
				ScriptManager.createExtension(extensionName, browserType, substitutions, (entry)-> {
					zos.putNextEntry(new ZipEntry(entry.getKey()));
					zos.write(entry.getValue());
					return null;
				});
			}

			File extensionFile = File.createTempFile("extension_", ".zip");

			try {
				try (OutputStream os = new FileOutputStream(extensionFile)) {
					byte[] fileBytes = zipBytes.toByteArray();
					os.write(fileBytes);
				}
			} catch (Exception ex) {
				// A partly written temp zip is removed before the error is passed on.
				extensionFile.delete();
				throw ex;
			}

			return extensionFile;
		}
	}

	private static void createExtension(
		String extensionName,
		BrowserChoice browserType,
		Map<String,String> substitutions,
		IOFunctionWithErrors<Map.Entry<String, byte[]>, Void, IOException> fileWriter
	) throws IOException {
		// Every extension file, JSON or HTML as well as JavaScript, goes through
		// getFileContents(URL). That means it is read as UTF-8 text and, outside debug mode,
		// stripped of comments and blank lines. Files that cannot be read are skipped.
		for (Map.Entry<URL,String> fileEntry : ScriptManager.getExtensionFiles(extensionName, browserType).entrySet()) {
			String path = fileEntry.getValue();

			String contents = getFileContents(fileEntry.getKey());
			if (contents == null) {
				continue;
			}

			contents = makeSubstitutions(contents, substitutions);

			byte[] bytes = contents.getBytes(StandardCharsets.UTF_8);

			fileWriter.perform(new AbstractMap.SimpleEntry<>(path, bytes));
		}
	}

	@SuppressWarnings("unused")
	private static boolean isChromeBased(BrowserChoice browserType) {
		if (browserType != null && browserType.isOneOf(
			StandardBrowser.CHROME,
			StandardBrowser.CHROMIUM,
			StandardBrowser.EDGE,
			StandardBrowser.OPERA
		)) return true;
		else return false;
	}
	
	/**
	 * When a map is given, UNIQUE_ID_STRING is added to it, so the caller's map gains that key.
	 * Keys are used as regular expressions and values as replacement strings, where '$' and '\'
	 * are special. Entries are applied in the map's iteration order.
	 */
	private static String makeSubstitutions(String fileText, Map<String,String> substitutions) {
		if (substitutions==null) { substitutions = new HashMap<>(); }
		substitutions.put("UNIQUE_ID_STRING", UNIQUE_ID_STRING);

		for (Map.Entry<String, String> entry : substitutions.entrySet()) {
			fileText = fileText.replaceAll(entry.getKey(), entry.getValue());
		}
		
		return fileText;
	}

	/**
	 * Returns "javascript/" when the bundle has that entry; otherwise it returns
	 * "src/main/resources/javascript/". Either way the result ends with a slash.
	 */
	private static String getResourceFolder(String folderPath) {
		if (WebActivator.getBundleContext().getBundle().getEntry(folderPath) != null) {
			return folderPath + "/";
		} else {
			return "src/main/resources/" + folderPath + "/";
		}
	}
}
