/*
 * A browser session: launched through the launcher factory that supports the browser, it keeps the
 * launch result (the driver, what the session supports, its temp files and command-line tags) and
 * quits the driver, ends its processes when forced and deletes its temp files when it closes.
 */
package org.nordador.orqa.automation.web;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.automation.web.driver.BrowserLaunchResult;
import org.nordador.orqa.automation.web.driver.BrowserLauncher;
import org.nordador.orqa.automation.web.driver.BrowserLauncherFactoryManager;
import org.nordador.orqa.automation.web.driver.IBrowserLauncherFactory;
import org.nordador.orqa.automation.web.driver.IWebDriver;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.FileStoreCache;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.ProcessUtils;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.session.Session;
import org.openqa.selenium.WebDriver;

public class WebSession extends Session
{
	private static final Logger LOG = WebLogger.getLogger(WebSession.class);

	/** Marks the driver and browser processes launched by this JVM (ORQA_INSTANCE_ID). */
	public static final String INSTANCE_UUID = UUID.randomUUID().toString();

	/** How long a forced close waits for the driver to quit before ending its processes. */
	private static final long FORCED_QUIT_WAIT = 3000L;

	/** The last number given to an unnamed session, per browser key. */
	private static final Map<String, AtomicInteger> NAME_COUNTERS = new ConcurrentHashMap<>();

	private final BrowserChoice browser;
	/** Marks this session's processes (ORQA_SESSION_ID). */
	private final String sessionUuid = UUID.randomUUID().toString();
	private final BrowserLauncher launcher;
	private final BrowserLaunchResult result;
	/** The script timeout last set (null: the driver's default), and that default once read. */
	private Long scriptTimeout;
	private Duration defaultScriptTimeout;
	private volatile boolean closed;

	/**
	 * Launches the browser; a failure is reported to the context (when there is one) and thrown.
	 * args are the browser's arguments separated by white space; null extensions mean none.
	 */
	public WebSession(String sessionName, BrowserChoice browser, File browserExecutable,
		File webdriverPath, File profilePath, String args, List<IFileStore> extensions,
		String initialURL, long launchTimeout, Map<String, Object> options, ExecutionContext context)
		throws Exception
	{
		super(sessionName != null ? sessionName : newSessionName(browser));
		this.browser = browser;
		BrowserLauncher newLauncher = null;
		BrowserLaunchResult launchResult = null;
		try
		{
			IBrowserLauncherFactory factory = BrowserLauncherFactoryManager.getFactory(browser);
			// Mutable, as a launcher may add to it (Opera adds --ran-launcher).
			List<String> argList = (args == null || args.isBlank()) ? new ArrayList<>()
				: new ArrayList<>(Arrays.asList(args.trim().split("\\s+")));
			List<FileStoreCache> extensionFiles = new ArrayList<>();
			for (IFileStore extension : (extensions != null) ? extensions : List.<IFileStore>of())
			{
				extensionFiles.add(new FileStoreCache(extension));
			}

			newLauncher = factory.getBrowserLauncher(browser, browserExecutable, webdriverPath,
				profilePath, null, argList, extensionFiles, initialURL, options, sessionUuid, context);
			WebSessionManager.INSTANCE.webdriverLaunched(newLauncher.getDriverBinary(),
				newLauncher.getBrowserBinary());
			launchResult = newLauncher.launchBrowser(launchTimeout);
			WebSessionManager.INSTANCE.browserLaunched(launchResult.getCommandLineTags());
			if (initialURL != null && !initialURL.isEmpty())
			{
				launchResult.getDriver().getWebDriver().get(initialURL);
			}
		}
		catch (Exception e)
		{
			if (launchResult != null)
			{
				// launched, but the first page could not be opened: no browser is left behind
				quit(launchResult, newLauncher, true);
			}
			if (context != null)
			{
				context.setError(e);
			}
			throw e;
		}
		launcher = newLauncher;
		result = launchResult;
	}

	/** The browser's display name and a number that no active session's name has yet. */
	private static String newSessionName(BrowserChoice browser)
	{
		AtomicInteger counter = NAME_COUNTERS.computeIfAbsent(browser.getName(), key -> new AtomicInteger());
		String name;
		do
		{
			name = browser.getDisplayName() + " " + counter.incrementAndGet();
		}
		while (WebSessionManager.INSTANCE.getSession(name) != null);
		return name;
	}

	public IWebDriver getDriver()
	{
		return result.getDriver();
	}

	/** The script timeout in milliseconds for the scripts that follow; null: the driver's default. */
	public void setScriptTimeout(Long timeout)
	{
		if (Objects.equals(timeout, scriptTimeout))
		{
			return;
		}
		WebDriver.Timeouts timeouts = getDriver().getWebDriver().manage().timeouts();
		if (defaultScriptTimeout == null)
		{
			defaultScriptTimeout = timeouts.getScriptTimeout();
		}
		timeouts.scriptTimeout((timeout != null) ? Duration.ofMillis(timeout) : defaultScriptTimeout);
		scriptTimeout = timeout;
	}

	/** Whether the session is open and its browser still answers the driver. */
	public boolean isAlive()
	{
		if (closed)
		{
			return false;
		}
		try
		{
			getDriver().getWebDriver().getWindowHandles();
			return true;
		}
		catch (Exception e)
		{
			LOG.debug(e.getLocalizedMessage(), e);
			return false;
		}
	}

	public boolean isHeadless()
	{
		return result.isHeadless();
	}

	public boolean isCallbackExtensionInstalled()
	{
		return result.isCallbackExtensionInstalled();
	}

	/** Brings the browser's current window to the front. */
	public void bringToFront()
	{
		WebDriver driver = getDriver().getWebDriver();
		driver.switchTo().window(driver.getWindowHandle());
		getDriver().executeScript("window.focus();");
	}

	public void close()
	{
		close(false);
	}

	/**
	 * Quits the driver and deletes the session's temp files; forced, it waits only briefly for the
	 * driver to quit and then kills the session's driver and browser processes. Closing again does
	 * nothing.
	 */
	public void close(boolean force)
	{
		synchronized (this)
		{
			if (closed)
			{
				return;
			}
			closed = true;
		}
		quit(result, launcher, force);
	}

	private void quit(BrowserLaunchResult launchResult, BrowserLauncher browserLauncher, boolean force)
	{
		Runnable quit = () -> {
			try
			{
				launchResult.getDriver().getWebDriver().quit();
			}
			catch (Exception e)
			{
				LOG.debug(e.getLocalizedMessage(), e);
			}
		};
		if (force)
		{
			Thread quitter = new Thread(quit, "Quit " + getName());
			quitter.setDaemon(true);
			quitter.start();
			try
			{
				quitter.join(FORCED_QUIT_WAIT);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			WebProcessUtils.killProcesses(getSessionPids(browserLauncher, launchResult.getCommandLineTags()), true);
		}
		else
		{
			quit.run();
		}
		if (launchResult.getTempFiles() != null)
		{
			for (File tempFile : launchResult.getTempFiles())
			{
				FileUtils.delete(tempFile, true);
			}
		}
	}

	/**
	 * The driver and browser processes of this session (and their descendants): by its
	 * ORQA_SESSION_ID, or by its command-line tags where the environment cannot be read.
	 */
	private List<Integer> getSessionPids(BrowserLauncher browserLauncher, List<String> tags)
	{
		Set<String> names = new HashSet<>(Arrays.asList(browser.getStandardExecutableNames()));
		names.addAll(Arrays.asList(browser.getAssociatedBinaries()));
		for (File binary : new File[] { browserLauncher.getDriverBinary(), browserLauncher.getBrowserBinary() })
		{
			if (binary != null)
			{
				names.add(binary.getName());
			}
		}
		var candidates = WebProcessUtils.getProcessesByBinaryName(names);
		Set<Integer> pids = new HashSet<>(ProcessUtils.getPids(ProcessUtils.filterProcessesByEnvironmentVariable(
			candidates, WebProcessUtils.SESSION_ID_VARIABLE, sessionUuid, true)));
		if (tags != null)
		{
			pids.addAll(ProcessUtils.getPids(ProcessUtils.filterProcessesByCommandLineTags(candidates, tags, true)));
		}
		return new ArrayList<>(pids);
	}
}
