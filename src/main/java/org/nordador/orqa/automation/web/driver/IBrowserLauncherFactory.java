/*
 * Makes launchers for the browsers it supports; factories are registered through
 * META-INF/services and found by BrowserLauncherFactoryManager.
 */
package org.nordador.orqa.automation.web.driver;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.FileStoreCache;
import org.nordador.orqa.core.execution.ExecutionContext;

public interface IBrowserLauncherFactory
{
	List<BrowserChoice> getSupportedBrowsers();

	/** Whether the browser and a driver for it can be had, without downloading anything. */
	boolean isBrowserAvailable(BrowserChoice driverType, File givenBrowserBinary,
		File givenDriverBinary);

	BrowserLauncher getBrowserLauncher(BrowserChoice driverType, File givenBrowserBinary,
		File givenDriverBinary, File profilePath, File defaultDownloadDir, List<String> argList,
		List<FileStoreCache> extensions, String initialURL, Map<String, Object> options,
		String sessionUuid, ExecutionContext context) throws Exception;
}
