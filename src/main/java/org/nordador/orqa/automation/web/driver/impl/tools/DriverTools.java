/*
 * Locates browser executables on disk, detects whether the current Windows process runs in session
 * 0, and installs web extensions into a running driver. The public findBrowserBinary picks
 * OS-specific base directories. The String-based overload then expands environment variables and
 * turns each browser directory into concrete candidate directories. The List-based overload probes
 * those candidates for each binary name, optionally preferring the highest numbered version
 * subdirectory. Browser-specific subclasses reuse these lookups with their own directory and
 * binary lists.
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.nordador.orqa.automation.web.IOUtils;
import org.nordador.orqa.automation.web.WebLogger;
import org.nordador.orqa.automation.web.exceptions.ExceptionUtils;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.OSUtils;
import org.nordador.orqa.core.ProcessUtils;
import org.nordador.orqa.core.VersionUtils;
import org.nordador.orqa.core.ZipUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.bidi.webextension.ExtensionPath;
import org.openqa.selenium.bidi.webextension.InstallExtensionParameters;
import org.openqa.selenium.bidi.webextension.WebExtension;

public class DriverTools {

    private static final Logger LOG = WebLogger.getLogger(DriverTools.class);

    /**
     * System property that overrides the detected Windows session ID. A value
     * of "0" means the process runs in Windows session #0.
     */
    public static final String WINDOWS_SESSION_OVERRIDE = "windowsSessionId";

    /**
     * Windows base directories; a relative browser directory is joined to each one after variable
     * expansion, so "Mozilla Firefox" yields a candidate such as %ProgramFiles%\Mozilla Firefox.
     */
    private static final String[] WINDOWS_APP_DIRS = { "%USERPROFILE%\\Local Settings\\Application Data", "%LOCALAPPDATA%", "%LOCALAPPDATA%\\Programs", "%ProgramFiles%",
            "%ProgramFiles(x86)%", "%USERPROFILE%\\scoop\\apps" };

    /**
     * Appended after the caller's own directories on Linux, so caller entries are probed first for
     * each binary name.
     */
    private static final String[] LINUX_BROWSER_DIRS = { "/usr/local/sbin", "/usr/local/bin", "/usr/sbin", "/usr/bin", "/sbin", "/bin", "/usr/lib", "/usr/lib64", "/etc",
            "/snap/bin", "/app/bin", "/var/lib/flatpak/exports/bin" };

    /**
     * Returns the first matching regular file or null; on an OS other than Windows or Linux no
     * search is made at all.
     */
    public static File findBrowserBinary(String[] browserDirs, String[] binaryNames, boolean searchVersionedSubdirs) {
        if (OSUtils.isWindows())
            return findBrowserBinary(WINDOWS_APP_DIRS, browserDirs, binaryNames, searchVersionedSubdirs);
        else if (OSUtils.isLinux()) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
            // addAll on it would throw.
            List<String> allBrowserDirs = new ArrayList<>(Arrays.asList(browserDirs));
            allBrowserDirs.addAll(Arrays.asList(LINUX_BROWSER_DIRS));

            // No base directories are passed on Linux, so relative entries are dropped and only
            // absolute paths are probed.
            return findBrowserBinary(null, allBrowserDirs.toArray(new String [0]), binaryNames, searchVersionedSubdirs);
        } else if (OSUtils.isMacOs()) {
            return null;
        }
        return null;
    }

    /**
     * Probes only the binary's parent directory, preferring dir/<highest version>/name, e.g.
     * dir/2.10/name over dir/name, and otherwise returning the given file itself if it exists.
     */
    public static File findWrappedBinary(File binaryFile) {
        return findBrowserBinary(Arrays.asList(binaryFile.getParentFile()), new String[] { binaryFile.getName() }, true);
    }

    private static File findBrowserBinary(
            String[] appDirs,
            String[] browserDirs,
            String[] binaryNames,
            boolean searchVersionedSubdirs
    ) {
        List<File> dirsToSearch = new ArrayList<>();

        for (String browserDir : browserDirs) {
            try {
                String evaluatedDir = IOUtils.replaceEnvironmentVariables(browserDir);
                // The startsWith check also accepts Unix-style rooted paths on Windows, where
                // File.isAbsolute needs a drive letter or UNC prefix.
                if (new File(evaluatedDir).isAbsolute() || evaluatedDir.startsWith("/")) {
                    dirsToSearch.add(new File(evaluatedDir));
                    continue;
                }
                // Without base directories a relative entry has nothing to resolve against and is
                // skipped.
                if (appDirs == null || appDirs.length == 0) {
                    continue;
                }
                // Relative browser directories are resolved against each application directory
                for (String appDirString : appDirs) {
                    try {
                        File appDir = new File(IOUtils.replaceEnvironmentVariables(appDirString));
                        dirsToSearch.add(new File(appDir, IOUtils.replaceEnvironmentVariables(browserDir)));
                    } catch (Exception e) {
                        // Exceptions go to ExceptionUtils.runtimeCatchOnly with
                        // IllegalArgumentException; when it returns, only this base directory is
                        // skipped and the loop moves on.
                        ExceptionUtils.runtimeCatchOnly(e, IllegalArgumentException.class);
                    }
                }
            } catch (Exception e) {
                ExceptionUtils.runtimeCatchOnly(e, IllegalArgumentException.class);
            }
        }

        return findBrowserBinary(dirsToSearch, binaryNames, searchVersionedSubdirs);
    }

    /**
     * Binary names form the outer loop, so an earlier name found in any directory wins over a
     * later name in the first directory.
     */
    private static File findBrowserBinary(
            List<File> searchDirs,
            String[] binaryNames,
            boolean searchVersionedSubdirs
    ) {
        for (String binaryName : binaryNames)
            for (File searchDir : searchDirs) {
                // Missing or non-directory candidates are skipped, which also keeps listFiles from
                // being called on them.
                if (!searchDir.isDirectory()) continue;

                if (searchVersionedSubdirs) {
                    File highestVersionedSubDir = null;

                    for (File child : Objects.requireNonNullElse(searchDir.listFiles(), new File[0])) {
                        if (child.isDirectory()) {
                            String version = child.getName();

                            // Only dotted numeric names such as 1.2 or 10.2.1 qualify; "1", "v1.2"
                            // or "1.2-beta" are ignored.
                            if (!version.matches("(\\d+\\.)+\\d+")) continue;

                            // Keeps whichever child compares greatest by
                            // VersionUtils.compareVersions, starting from the first qualifying
                            // one.
                            if (highestVersionedSubDir == null || VersionUtils.compareVersions(version, highestVersionedSubDir.getName()) > 0)
                                highestVersionedSubDir = child;
                        }
                    }

                    // If the highest version directory lacks the binary, older version directories
                    // are not tried; the search falls through to the directory itself.
                    if (highestVersionedSubDir != null) {
                        File binary = new File(highestVersionedSubDir, binaryName);
                        if (binary.isFile()) return binary;
                    }
                }

                File binary = new File(searchDir, binaryName);
                if (binary.isFile()) return binary;
            }

        return null;
    }

    /**
     * Returns true only when the current process is listed in session 0; a numeric system property
     * decides without running any command.
     */
    public static boolean isWindowsSession0() throws InterruptedException {
        if (!OSUtils.isWindows()) return false;

        String windowsSessionOverride = System.getProperty(WINDOWS_SESSION_OVERRIDE);

        // For example " 1 " gives false and "0" gives true, while a non-numeric value such as
        // "yes" is ignored and tasklist is consulted.
        if (windowsSessionOverride != null && windowsSessionOverride.trim().matches("\\d+")) {
            return windowsSessionOverride.trim().equals("0");
        }

        try {
            int orqaPid = ProcessUtils.getCurrentProcessPid();
            String output = ProcessUtils.runCommand(null, null, true, "tasklist").toString().trim();

            for (String line : output.split("\n")) {
                line = line.trim();
                String[] columns = line.split("\\s+");

                // Blank and short lines are skipped; header rows have enough fields but cannot
                // match the numeric PID in column 1.
                if (columns.length < 4) continue;

                // In each tasklist row column 1 holds the PID and column 3 the session number.
                if (columns[1].equals(Integer.toString(orqaPid))) {
                    if (columns[3].equals("0"))
                        return true;
                    else
                        return false;
                }
            }

            return false;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            LOG.error(e.getLocalizedMessage(), e);
            return false;
        }
    }

    /**
     * Zip archives are unpacked under unpackDir and installed from the unpacked directory;
     * anything else is installed by its own absolute path through the BiDi webExtension module.
     * An install that fails quits the driver, and with it the browser it started, and is rethrown.
     */
    public static void loadExtensions(WebDriver driver, List<File> extensions, File unpackDir) throws Exception {
        if (extensions == null || extensions.isEmpty()) return;

        WebExtension webExtension = new WebExtension(driver);

        for (File extension : extensions) {
            if (extension.isFile() && ZipUtils.isZipFile(extension)) {
                // The target directory is named after the archive without its extension, obtained
                // through FileUtils.getUniqueFile under unpackDir.
                File extensionDir = FileUtils.getUniqueFile(unpackDir, FileUtils.getFilenameSansExtension(extension));
                extensionDir.mkdirs();

                ZipUtils.unzipFiles(extension, extensionDir, false);

                // Reassigning the loop variable makes the install below use the unpacked directory
                // instead of the archive.
                extension = extensionDir;
            }

            try {
                webExtension.install(new InstallExtensionParameters(new ExtensionPath(extension.getAbsolutePath())));
            } catch (Exception e) {
                driver.quit();
                throw e;
            }
        }
    }

}
