/*
 * SKELETON (to be written): IE and Edge in IE mode through Selenium's InternetExplorerDriver.
 */
package org.nordador.orqa.automation.web.driver.impl.tools;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.nordador.orqa.automation.web.driver.BrowserLaunchResult;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.execution.ExecutionContext;

public class InternetExplorerDriverTools extends DriverTools
{
	public static BrowserLaunchResult launchInternetExplorer(File driverBinary, BrowserChoice driverType,
		File browserBinary, File profilePath, List<String> args, Map<String, Object> options,
		String initialURL, boolean useEdgeIeMode, String sessionUuid, ExecutionContext context,
		long timeout) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
