/*
 * Keeps a script installed in a session's current page: a background worker polls the page every few
 * hundred milliseconds, creates window.ORQA when missing, assigns the given globals and runs the install
 * script in every document that does not carry this installer's mark yet (a fresh page after each
 * navigation), in the top document (allFrames is not acted on). Errors of a page in flux are retried;
 * a session that is no longer alive ends the worker. Shutting down runs the uninstall script in the page.
 */
package org.nordador.orqa.automation.web;

import java.util.Map;
import java.util.UUID;

import org.nordador.orqa.core.Logger;
import org.openqa.selenium.json.Json;

public class PersistentScriptInstaller
{
	private enum State
	{
		NEW, RUNNING, PAUSED, STOPPED
	}

	private static final Logger LOG = WebLogger.getLogger(PersistentScriptInstaller.class);
	private static final long POLL_INTERVAL = 300L;

	private final WebSession session;
	private final String uninstallScript;
	/** The property of window.ORQA that marks a document where this installer has run its script. */
	private final String mark = "installed_" + UUID.randomUUID().toString().replace("-", "");
	/** Creates window.ORQA and assigns the globals, then runs the install script and sets the mark unless it is there. */
	private final String installScript;
	private final Object lock = new Object();
	private State state = State.NEW;
	/** True while the worker talks to the page; pause waits for it to clear. */
	private boolean busy;
	private Thread worker;

	public PersistentScriptInstaller(WebSession session, String installScript, String uninstallScript,
		Map<String, Object> globals, boolean allFrames)
	{
		this.session = session;
		this.uninstallScript = uninstallScript;
		Json json = new Json();
		StringBuilder script = new StringBuilder("window.ORQA = window.ORQA || {};\n");
		for (Map.Entry<String, Object> global : globals.entrySet())
		{
			script.append(global.getKey()).append(" = ").append(json.toJson(global.getValue())).append(";\n");
		}
		this.installScript = script + "if (window.ORQA." + mark + ") { return; }\n(function() {\n" + installScript
			+ "\n})();\nwindow.ORQA." + mark + " = true;";
	}

	/** Starts the worker, or lets it go on after pause; does nothing once shut down. */
	public void start()
	{
		synchronized (lock)
		{
			if (state == State.STOPPED)
			{
				return;
			}
			state = State.RUNNING;
			if (worker == null)
			{
				worker = new Thread(this::run, "PersistentScriptInstaller");
				worker.setDaemon(true);
				worker.start();
			}
			lock.notifyAll();
		}
	}

	/** Holds the worker; returns once no install is running. */
	public void pause()
	{
		synchronized (lock)
		{
			if (state == State.RUNNING)
			{
				state = State.PAUSED;
			}
			try
			{
				while (busy)
				{
					lock.wait();
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Stops the worker, which then runs the uninstall script in the page; returns at once. */
	public void shutdown()
	{
		synchronized (lock)
		{
			state = State.STOPPED;
			lock.notifyAll();
		}
	}

	public void shutdownAndJoin() throws InterruptedException
	{
		shutdown();
		Thread thread;
		synchronized (lock)
		{
			thread = worker;
		}
		if (thread != null)
		{
			thread.join();
		}
	}

	private void run()
	{
		try
		{
			while (true)
			{
				synchronized (lock)
				{
					while (state == State.PAUSED)
					{
						lock.wait();
					}
					if (state == State.STOPPED)
					{
						break;
					}
					busy = true;
				}
				try
				{
					session.getDriver().getWebDriver().switchTo().defaultContent();
					ScriptManager.executeScript(session, installScript);
				}
				catch (Exception e)
				{
					if (!session.isAlive())
					{
						LOG.debug("The session is no longer alive; the script installer stops");
						return;
					}
					// A page in flux: navigating, no such window, an alert open.
					LOG.debug("Script not installed: " + e.getLocalizedMessage(), e);
				}
				finally
				{
					synchronized (lock)
					{
						busy = false;
						lock.notifyAll();
					}
				}
				synchronized (lock)
				{
					if (state == State.RUNNING)
					{
						lock.wait(POLL_INTERVAL);
					}
				}
			}
			uninstall();
		}
		catch (InterruptedException e)
		{
			LOG.debug(e.getLocalizedMessage(), e);
		}
	}

	/** Runs the uninstall script where this installer's mark is, in the page. */
	private void uninstall()
	{
		try
		{
			session.getDriver().getWebDriver().switchTo().defaultContent();
			ScriptManager.executeScript(session, "if (window.ORQA && window.ORQA." + mark + ") {\ndelete window.ORQA." + mark
				+ ";\n(function() {\n" + uninstallScript + "\n})();\n}");
		}
		catch (Exception e)
		{
			LOG.debug("Script not uninstalled: " + e.getLocalizedMessage(), e);
		}
	}
}
