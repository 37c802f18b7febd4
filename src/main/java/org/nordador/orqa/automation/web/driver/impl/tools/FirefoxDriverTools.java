/*
 * Starts a Selenium FirefoxDriver set up for automation and wraps it in a BrowserLaunchResult.
 * startFirefoxDriver reads the major version to choose Marionette, BiDi and the callback
 * extension, resolves the executable, and builds FirefoxOptions through initOptions. initOptions
 * in turn builds the profile through initProfile and loads the MIME list through
 * getKnownMimeTypes. The method then starts geckodriver, installs extensions and gathers temporary
 * files, deleting them if a later step fails and otherwise handing them to the caller. A separate
 * path reports the installed Firefox version by running the executable with -v.
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.automation.web.LogOutputStream;
import org.nordador.orqa.automation.web.ScriptManager;
import org.nordador.orqa.automation.web.WebLogger;
import org.nordador.orqa.automation.web.WebProcessUtils;
import org.nordador.orqa.automation.web.driver.BrowserLaunchResult;
import org.nordador.orqa.automation.web.driver.impl.DefaultWebDriver;
import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.automation.web.exceptions.BrowserNotInstalledException;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.OSUtils;
import org.nordador.orqa.core.ProcessUtils;
import org.nordador.orqa.core.VersionUtils;
import org.nordador.orqa.core.execution.TypeCoercion;
import org.openqa.selenium.AcceptedW3CCapabilityKeys;
import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;

public class FirefoxDriverTools extends DriverTools {

    private static final Logger LOG = WebLogger.getLogger(FirefoxDriverTools.class);

    /**
     * Options key whose Map value holds profile preferences; initOptions skips it and initProfile
     * consumes it.
     */
    private static final String PROFILE_KEY = "profile";
    /**
     * These three profile keys are routed to dedicated FirefoxProfile setters instead of being set
     * as plain preferences.
     */
    private static final String ACCEPT_UNTRUSTED_CERTIFICATES = "acceptUntrustedCertificates";
    private static final String ALWAYS_LOAD_NO_FOCUS_LIB = "alwaysLoadNoFocusLib";
    private static final String ASSUME_UNTRUSTED_CERTIFICATE_ISSUER = "assumeUntrustedCertificateIssuer";

    /**
     * Minimum major version of Firefox that supports Marionette.
     */
    private static final int MIN_MARIONETTE_VERSION = 47;

    /**
     * The major version of Firefox in which CDP support is deprecated in favour
     * of WebDriver BiDi.
     */
    private static final int CDP_DEPRECATED_VERSION = 129;

    /**
     * Minimum major version of Firefox that supports manifest v3 web extensions.
     */
    private static final int MIN_MANIFEST_V3_VERSION = 109;

    /**
     * Relative names resolved against the shared Windows base directories; "firefox\current" under
     * the scoop apps directory gives scoop\apps\firefox\current\firefox.exe.
     */
    private static final String[] WINDOWS_FIREFOX_DIRS = { "Mozilla Firefox", "firefox\\current" };

    private static final String[] WINDOWS_FIREFOX_BINARIES = { "firefox.exe" };

    /**
     * Absolute, so used as is and probed before the shared Linux directories.
     */
    private static final String[] LINUX_FIREFOX_DIRS = { "/opt/firefox" };

    private static final String[] LINUX_FIREFOX_BINARIES = { "firefox" };

    /**
     * On success the result owns the driver and the collected temp files; if a step after the
     * driver starts throws, the driver is quit, those temp files are deleted and the exception is
     * rethrown.
     */
    public static BrowserLaunchResult startFirefoxDriver(
            File firefoxExecutable,
            File geckoDriver,
            String firefoxVersion,
            List<String> args,
            Map<String, Object> options,
            File profilePath,
            File defaultDownloadDir,
            List<? extends File> extensions,
            String sessionUuid
    ) throws Exception {
        // Work on a copy of the given list
        args = new ArrayList<>(args);

        boolean headless = isHeadless(args);
        boolean useMarionette = true;
        boolean useBiDi = true;

        // The callback extension is used whenever the browser is not headless, and from version
        // 109 on also in headless mode.
        boolean useCallbackExtension = !headless;

        // With a major version of 128, Marionette is on, BiDi off and the callback extension on;
        // if parsing fails the defaults stay, so Marionette and BiDi are on and the callback
        // extension depends on headless alone.
        try {
            int majorVersion = Integer.parseInt(VersionUtils.truncateVersion(firefoxVersion, 1));

            useMarionette = majorVersion >= MIN_MARIONETTE_VERSION;
            useBiDi = majorVersion >= CDP_DEPRECATED_VERSION;

            useCallbackExtension |= majorVersion >= MIN_MANIFEST_V3_VERSION;
        } catch (NumberFormatException e) {
            LOG.error(e.getLocalizedMessage(), e);
        }

        if (useMarionette) {
            // The geckodriver path is registered only for Marionette-capable versions.
            System.setProperty("webdriver.gecko.driver", geckoDriver.getAbsolutePath());
        }

        /*
         * Send the Firefox and/or geckodriver log output to the null device,
         * which effectively turns it off.
         */
        String nullFile = OSUtils.isWindows() ? "nul" : "/dev/null";

        // System properties are JVM-wide, so this setting stays in effect for every Firefox driver
        // started later in the process.
        System.setProperty("webdriver.firefox.logfile", nullFile);

        // Falls back to the standard install locations when the given file is missing or not a
        // regular file, and fails when none holds Firefox.
        File ffBinary = resolveFirefoxExecutable(firefoxExecutable);
        if (ffBinary == null) throw new BrowserNotInstalledException(StandardBrowser.FIREFOX);

        FirefoxOptions firefoxOptions = initOptions(
            ffBinary,
            args,
            profilePath,
            defaultDownloadDir,
            options,
            useBiDi
        );

        Map<String, String> environment = new HashMap<>();
        // Disables the crash reporter in the environment of the launched geckodriver.
        environment.put("MOZ_CRASHREPORTER_DISABLE", "1");
        environment.putAll(WebProcessUtils.getDefaultEnvironment(sessionUuid));

        GeckoDriverService.Builder driverServiceBuilder = new GeckoDriverService.Builder();
        driverServiceBuilder.withEnvironment(environment);
        GeckoDriverService driverService = driverServiceBuilder.build();
        // Driver service output is written to a LogOutputStream rather than to the console.
        driverService.sendOutputTo(new LogOutputStream());

        // Creating the driver starts geckodriver and Firefox; from here on, a failure quits them and
        // removes what has been collected in tempFiles.
        FirefoxDriver firefoxDriver = new FirefoxDriver(driverService, firefoxOptions);

        List<File> tempFiles = new ArrayList<>();

        try {
            if (useCallbackExtension) {
                // The generated callback extension is recorded for deletion before it is installed
                // as a temporary add-on.
                File callbackExtension = ScriptManager.createExtension(ScriptManager.CALLBACK_EXTENSION_NAME, StandardBrowser.FIREFOX, null, true);
                tempFiles.add(callbackExtension);
                firefoxDriver.installExtension(callbackExtension.toPath(), true);
            }

            // Each caller extension is first installed permanently; if that throws, it is retried
            // as a temporary add-on, and a second failure aborts the launch.
            for (File extension : extensions) {
                try {
                    firefoxDriver.installExtension(extension.toPath(), false);
                } catch (Exception e) {
                    firefoxDriver.installExtension(extension.toPath(), true);
                }
            }

            // Set up the proper temp deletion data
            Object profileDirString = firefoxDriver.getCapabilities().getCapability("moz:profile");

            File profileDir = profileDirString == null || profileDirString.toString().trim().isEmpty()
                    ? null
                    : new File(profileDirString.toString());

            tempFiles.add(profileDir);

            List<String> commandLineTags = new ArrayList<>();

            if (profileDir.getName().matches("rust_mozprofile[\\w]+")) {
                // The temporary profile name identifies the spawned browser process
                commandLineTags.add(profileDir.getName());
            }

            // The executable is passed as given by the caller, not the resolved ffBinary.
            DefaultWebDriver webDriver = new DefaultWebDriver(firefoxDriver, StandardBrowser.FIREFOX, firefoxExecutable);

            return new BrowserLaunchResult(
                webDriver,
                firefoxVersion,
                useCallbackExtension,
                headless,
                true,
                tempFiles,
                commandLineTags
            );
        } catch (Exception e) {
            firefoxDriver.quit();
            for (File tempFile : tempFiles)
                FileUtils.delete(tempFile, true);

            throw e;
        }
    }

    /**
     * Only the exact argument "-headless" counts; other spellings such as "--headless" are not
     * recognised.
     */
    public static boolean isHeadless(List<String> args) {
        return args.contains("-headless");
    }

    /**
     * Options are built in a fixed order: binary, arguments, profile, fixed capabilities and
     * preferences, then caller options, which come last and so can replace a fixed entry of the
     * same name.
     */
    private static FirefoxOptions initOptions(
            File ffBinary,
            List<String> args,
            File profilePath,
            File defaultDownloadDir,
            Map<String, Object> options,
            boolean useBiDi
    ) throws Exception {
        FirefoxOptions firefoxOptions = new FirefoxOptions();

        firefoxOptions.setBinary(ffBinary.toPath());

        if (args != null && !args.isEmpty() ) {
            firefoxOptions.addArguments(args);
        }

        // A missing profile folder fails here, before any process is started.
        FirefoxProfile profile = initProfile(profilePath, options);

        firefoxOptions.setProfile(profile);

        // We never want the Firefox driver to do anything with alerts
        firefoxOptions.setCapability("unhandledPromptBehavior", UnexpectedAlertBehaviour.IGNORE);

        /*
         * With no page load strategy, control returns right after navigation
         * instead of waiting for the page to load.
         */
        firefoxOptions.setPageLoadStrategy(PageLoadStrategy.NONE);

        // webSocketUrl asks for a WebDriver BiDi connection; it is set for version 129 on, or when
        // the version could not be parsed.
        if (useBiDi) {
            firefoxOptions.setCapability("webSocketUrl", true);
        }

        // folderList 2 selects the custom browser.download.dir; getCanonicalPath resolves relative
        // paths and can throw IOException.
        if (defaultDownloadDir != null) {
            firefoxOptions.addPreference("browser.download.dir", defaultDownloadDir.getCanonicalPath());
            firefoxOptions.addPreference("browser.download.folderList", 2);
        }
        else {
            // 1 = the OS/Firefox default downloads folder
            firefoxOptions.addPreference("browser.download.folderList", 1);
        }

        // Never show the Firefox downloads manager on start
        firefoxOptions.addPreference("browser.download.manager.showWhenStarting", false);

        // Save files of the known MIME types without asking
        firefoxOptions.addPreference("browser.helperApps.neverAsk.saveToDisk", getKnownMimeTypes());

        // Always disable the Firefox PDF reader
        firefoxOptions.addPreference("pdfjs.disabled", true);

        // Always enable the use of the default download dir
        firefoxOptions.addPreference("browser.download.useDownloadDir", true);

        // Force hard coded file save prompting always off
        firefoxOptions.addPreference("browser.helperApps.alwaysAsk.force", false);

        // Disable the download manager show-on-start feature in dl dialogs
        firefoxOptions.addPreference("browser.download.manager.showWhenStarting", false);

        // Do not view any downloaded file types internally
        firefoxOptions.addPreference("browser.download.viewableInternally.enabledTypes", "");

        // Save links on alt-click
        firefoxOptions.addPreference("browser.altClickSave", true);

        // Disable Firefox Update Service
        firefoxOptions.addPreference("app.update.service.enabled", false);

        if (options != null) {
            // Tells standard W3C capability names and prefixed extension keys apart from
            // everything else.
            AcceptedW3CCapabilityKeys w3cFilter = new AcceptedW3CCapabilityKeys();

            for (Map.Entry<String, Object> entry : options.entrySet()) {
                // For example acceptInsecureCerts becomes a capability and
                // browser.startup.homepage a Firefox preference, while the profile key is left to
                // initProfile.
                if (w3cFilter.test(entry.getKey())) {
                    firefoxOptions.setCapability(entry.getKey(), entry.getValue());
                }
                else if (!PROFILE_KEY.equals(entry.getKey())) {
                    String name = entry.getKey();
                    Object value = entry.getValue();

                    boolean valueEmpty = value == null || (value instanceof String && value.toString().isEmpty());

                    // Preferences named *.dir take any value that TypeCoercion turns into an
                    // IFileStore; null and empty strings bypass coercion and are passed on as they
                    // are.
                    if (name.endsWith(".dir") && !valueEmpty) {
                        IFileStore dir = (IFileStore) TypeCoercion.coerce(value, IFileStore.class);
                        File targetFile = dir.toLocalFile(EFS.NONE, null);

                        // A store with no local file form cannot serve as a Firefox directory, so
                        // the launch fails with the original value in the message.
                        if (targetFile == null)
                            throw new FileNotFoundException(value.toString());

                        // Directory preferences are passed as path strings
                        value = targetFile.getAbsolutePath();
                    }

                    firefoxOptions.addPreference(entry.getKey(), value);
                }
            }
        }

        return firefoxOptions;
    }

    /**
     * Uses the given profile folder or a fresh FirefoxProfile, then applies options[profile] when
     * it is a Map; any other value under that key is ignored.
     */
    private static FirefoxProfile initProfile(File profileFolder, Map<String, Object> options) throws Exception {
        if (profileFolder != null && !profileFolder.isDirectory())
            throw new Exception(
                String.format(
                        "No Firefox profile exists at '%s'. Firefox profile creation is unsupported "
                                + "with the %s parameter. Please supply a path to an existing profile.",
                        profileFolder,
                        "profilePath"
                )
            );

        FirefoxProfile profile = profileFolder != null ? new FirefoxProfile(profileFolder) : new FirefoxProfile();

        if (options != null && options.get(PROFILE_KEY) instanceof Map) {
            Map<?, ?> preferences = (Map<?, ?>) options.get(PROFILE_KEY);

            for (Map.Entry<?, ?> entry : preferences.entrySet()) {
                String key = entry.getKey() == null ? null : entry.getKey().toString();
                Object value = entry.getValue();

                // These flags are parsed from their string form, so "TRUE" or "true" gives true
                // and any other text false.
                if (ACCEPT_UNTRUSTED_CERTIFICATES.equals(key)) {
                    profile.setAcceptUntrustedCertificates(Boolean.valueOf(value.toString()));
                } else if (ALWAYS_LOAD_NO_FOCUS_LIB.equals(key)) {
                    profile.setAlwaysLoadNoFocusLib(Boolean.valueOf(value.toString()));
                } else if (ASSUME_UNTRUSTED_CERTIFICATE_ISSUER.equals(key)) {
                    profile.setAssumeUntrustedCertificateIssuer(Boolean.valueOf(value.toString()));
                } else if (value instanceof Integer || value instanceof Long) {
                    profile.setPreference(key, ((Number) value).intValue());
                } else if (value instanceof Boolean) {
                    profile.setPreference(key, (Boolean) value);
                } else {
                    // Any other value is set as a string preference
                    profile.setPreference(key, value == null ? null : value.toString());
                }
            }
        }

        return profile;
    }

    /**
     * Joins the bundled mimetypes entries with semicolons after stripping text from # on and
     * skipping blank lines, so "text/csv # comma" and "application/pdf" give
     * "text/csv;application/pdf".
     */
    private static String getKnownMimeTypes() throws IOException {
        StringBuilder result = new StringBuilder();

        try (
            InputStream input = FirefoxDriverTools.class.getResource("/resources/mimetypes").openStream();
            Scanner scanner = new Scanner(input, "UTF-8");
        ) {
            // The \A delimiter makes next() return the whole stream as one token; an empty
            // resource makes next() throw.
            String fileText = scanner.useDelimiter("\\A").next();

            for (String line : fileText.split("\n")) {
                if (line.contains("#")) {
                    line = line.substring(0, line.indexOf('#'));
                }

                // Trimming also removes a trailing carriage return left by Windows line breaks.
                line = line.trim();

                if (!line.isEmpty()) {
                    if (result.length() > 0)
                        result.append(";");

                    result.append(line);
                }
            }
        }

        return result.toString();
    }

    /**
     * Keeps the given file when it is an existing regular file; otherwise searches the platform
     * locations and may return null, and on macOS returns the given value unchanged.
     */
    public static File resolveFirefoxExecutable(File givenExecutable) {
        File result = givenExecutable;

        if (result == null || !result.isFile()) {
            if (OSUtils.isWindows())
                result = findBrowserBinary(WINDOWS_FIREFOX_DIRS, WINDOWS_FIREFOX_BINARIES, false);
            else if (OSUtils.isLinux())
                result = findBrowserBinary(LINUX_FIREFOX_DIRS, LINUX_FIREFOX_BINARIES, false);
            else if (OSUtils.isMacOs())
                ;
        }

        return result;
    }

    /**
     * Runs the resolved executable with -v and returns the output from its first digit on, e.g.
     * "Mozilla Firefox 128.0.3" gives "128.0.3"; returns null when no executable is found.
     */
    public static String getFirefoxVersion(File firefoxExecutable) throws Exception {
        File file = resolveFirefoxExecutable(firefoxExecutable);

        if (file == null) return null;

        String versionString = ProcessUtils.runCommand(
                "fetch firefox version",
                null,
                null,
                true,
                file.getAbsolutePath(),
                "-v"
        ).toString().trim();

        Matcher matcher = Pattern.compile("\\d").matcher(versionString);

        matcher.find();

        return versionString.substring(matcher.start());
    }

    /**
     * Holds a started FirefoxDriver, its temporary config files and two startup flags; a null
     * temp-file list is replaced by an immutable empty list.
     */
    public static class FirefoxBrowserStartResult {
        private final FirefoxDriver driver;
        private final List<File> configTempFiles;
        private final boolean callbackExtensionInstalled;
        private final boolean headless;

        public FirefoxBrowserStartResult(FirefoxDriver driver, List<File> configTempFiles, boolean callbackExtensionInstalled, boolean headless) {
            this.driver = driver;
            this.configTempFiles = configTempFiles != null ? configTempFiles : Collections.emptyList();
            this.headless = headless;
            this.callbackExtensionInstalled = callbackExtensionInstalled;
        }

        public FirefoxDriver getFirefoxDriver() {
            return driver;
        }

        public List<File> getConfigTempFiles() {
            return configTempFiles;
        }

        public boolean headless() {
            return headless;
        }

        public boolean isCallbackExtensionInstalled() {
            return callbackExtensionInstalled;
        }
    }

}
