/*
 * SKELETON (to be written): a browser session started through a launcher factory.
 */
package org.nordador.orqa.automation.web;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.automation.web.driver.IWebDriver;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.session.Session;

public class WebSession extends Session
{
	/** Marks the driver and browser processes launched by this JVM (ORQA_INSTANCE_ID). */
	public static final String INSTANCE_UUID = UUID.randomUUID().toString();

	public WebSession(String sessionName, BrowserChoice browser, File browserExecutable,
		File webdriverPath, File profilePath, String args, List<IFileStore> extensions,
		String initalURL, long launchTimeout, Map<String, Object> options, ExecutionContext context)
		throws Exception
	{
		super(sessionName);
		throw new UnsupportedOperationException();
	}

	public IWebDriver getDriver()
	{
		throw new UnsupportedOperationException();
	}

	public void setScriptTimeout(Long timeout)
	{
		throw new UnsupportedOperationException();
	}

	public boolean isAlive()
	{
		throw new UnsupportedOperationException();
	}

	public boolean isHeadless()
	{
		throw new UnsupportedOperationException();
	}

	public boolean isCallbackExtensionInstalled()
	{
		throw new UnsupportedOperationException();
	}

	public void bringToFront()
	{
		throw new UnsupportedOperationException();
	}

	public void close()
	{
		close(false);
	}

	public void close(boolean force)
	{
		throw new UnsupportedOperationException();
	}
}
