/*
 * Keeps a process-wide registry of browser automation sessions, split into active and dead maps
 * keyed by session name, and tells registered listeners when sessions start, close or are found
 * dead. startSession builds and registers a session; getSessions(true) moves sessions that are no
 * longer alive from the active map to the dead map; the closeSession overloads close a session and
 * drop it from both maps. It also records which webdriver and browser executables and command-line
 * tags were launched, so killAllChildWebProcesses can find leftover processes by binary name and
 * keep only those tagged by this instance. All state is static and reached through the single
 * INSTANCE.
 */
package org.nordador.orqa.automation.web;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.automation.AutomationSessionManager;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.ListUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.ProcessUtils;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.session.ISessionListener;
import org.nordador.orqa.session.Session;
import org.nordador.orqa.session.SessionManager;

public class WebSessionManager extends SessionManager<WebSession>
{
	private static final Logger LOG = WebLogger.getLogger(WebSessionManager.class);
	/**
	 * Notified in registration order on every start, close and dead-session purge; nothing stops
	 * the same listener being added twice, in which case it is called twice.
	 */
	private static List<ISessionListener> sessionListeners = new CopyOnWriteArrayList<ISessionListener>();
	/**
	 * Keyed by session name, so a second session started with the same name replaces the first
	 * one's entry.
	 */
	private static Map<String, WebSession> activeSessions = new ConcurrentHashMap<String, WebSession>();
	/**
	 * Holds sessions that getSessions(true) found not alive; they stay here until closed by name
	 * or by closeAllSessions.
	 */
	private static Map<String, WebSession> deadSessions = new ConcurrentHashMap<String, WebSession>();
	/**
	 * Name last passed to setLastSession on this thread; threads started afterwards inherit the
	 * value their parent had at that moment.
	 */
	private static InheritableThreadLocal<String> lastSession = new InheritableThreadLocal<String>();
	/**
	 * One name shared by all threads, overwritten by whichever thread calls setLastSession last.
	 */
	private static String lastSessionGlobal = null;
	/**
	 * The file names of these executables widen the set of binary names searched in
	 * getAllTaggedWebPIDs; entries are never removed.
	 */
	private static Set<File> allLaunchedWebdriverExecutables = Collections.synchronizedSet(new HashSet<File>());
	private static Set<File> allLaunchedBrowserExecutables = Collections.synchronizedSet(new HashSet<File>());
	/**
	 * Tags matched against candidate processes' command lines, a second way to recognise processes
	 * this instance launched.
	 */
	private static Set<String> allLaunchedBrowserCommandLineTags = Collections.synchronizedSet(new HashSet<String>());
	public static final WebSessionManager INSTANCE = new WebSessionManager();

	private WebSessionManager()
	{
		// Register singleton instance as a child of the parent session manager.
		AutomationSessionManager.registerChildSessionManager(this);
	}

	/**
	 * If the WebSession constructor throws, nothing is registered and no listener is called;
	 * listeners are only told after the put, so they can already look the session up by name.
	 */
	public static WebSession startSession(String sessionName, BrowserChoice browser, File browserExecutable, File webdriverPath, File profilePath, String args, List<IFileStore> extensions, String initialURL, long launchTimeout, Map<String, Object> options, ExecutionContext context) throws Exception
	{
		WebSession session = new WebSession(sessionName, browser, browserExecutable, webdriverPath, profilePath, args, extensions, initialURL, launchTimeout, options, context);
		activeSessions.put(session.getName(), session);

		for(ISessionListener sessionListener : sessionListeners)
		{
			sessionListener.newSession(session);
		}

		return session;
	}

	/**
	 * Closes, without forcing, the session recorded for the current thread; returns false when
	 * this thread has none or the name is in neither map.
	 */
	public boolean closeLastSession()
	{
		return closeSession(lastSession.get(), false);
	}

	/**
	 * Either argument may be null and is then ignored.
	 */
	protected void webdriverLaunched(File driverExecutable, File browserExecutable)
	{
		if(driverExecutable != null)
		{
			allLaunchedWebdriverExecutables.add(driverExecutable);
		}

		if(browserExecutable != null)
		{
			allLaunchedBrowserExecutables.add(browserExecutable);
		}
	}

	protected void browserLaunched(List<String> commandLineTags)
	{
		if(commandLineTags != null) allLaunchedBrowserCommandLineTags.addAll(commandLineTags);
	}

	/**
	 * Framework entry point: always closes forcibly and expects a WebSession.
	 */
	@Override
	public void closeSession(Session session)
	{
		closeSession((WebSession)session, true);
	}

	/**
	 * Both maps are checked and every session found is closed; returns true if either map held the
	 * name, false for a null name.
	 */
	public boolean closeSession(String sessionName, boolean force)
	{
		boolean sessionClosed = false;
		if(sessionName != null)
		{
			WebSession activeSession = activeSessions.get(sessionName);
			if(activeSession != null)
			{
				closeSession(activeSession, force);
				sessionClosed = true;
			}

			WebSession deadSession = deadSessions.get(sessionName);
			if(deadSession != null)
			{
				closeSession(deadSession, force);
				sessionClosed = true;
			}
		}

		return sessionClosed;
	}

	/**
	 * The session is closed before it is removed, so if close throws, it stays in the maps and
	 * listeners are not told. Returns false only for null.
	 */
	public boolean closeSession(WebSession session, boolean force)
	{
		if(session != null)
		{
			session.close(force);
			activeSessions.remove(session.getName());
			deadSessions.remove(session.getName());

			for(ISessionListener sessionListener : sessionListeners)
			{
				sessionListener.sessionClosed(session);
			}

			return true;
		}
		return false;
	}

	/**
	 * Closes every active and dead session in parallel, one thread each, then joins them all
	 * before killing remaining tagged processes. An interrupt during one join is logged and the
	 * loop moves on to the next thread.
	 */
	public void closeAllSessions(boolean force)
	{
		Set<Thread> closeSessionThreads = new HashSet<Thread>();
		Set<WebSession> allSessions = new HashSet<WebSession>();
		// Snapshot of both maps taken once; sessions added after this point are not closed by
		// these threads.
		allSessions.addAll(activeSessions.values());
		allSessions.addAll(deadSessions.values());

		for(final WebSession session : allSessions)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					closeSession(session, force);
				}
			};

			thread.start();
			closeSessionThreads.add(thread);
		}

		// Wait for the last sessions to be closed.
		for(Thread thread : closeSessionThreads)
		{
			try
			{
				thread.join();
			}
			catch(InterruptedException e)
			{
				LOG.debug(e.getLocalizedMessage(), e);
			}
		}

		try
		{
			// A failure killing processes is logged, not thrown, after the sessions are closed.
			killAllChildWebProcesses(force);
		}
		catch(Exception e)
		{
			LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * With force set, one immediate kill. Otherwise a gentle kill, then polling for up to 2
	 * seconds until no tagged PIDs remain, then a forced kill of whatever is left. Example: if the
	 * processes exit 700 ms after the gentle kill, the loop sleeps 500 ms, sleeps another 500 ms,
	 * finds none left and exits at about 1000 ms; the final forced kill then gets an empty list.
	 */
	public static void killAllChildWebProcesses(boolean forceImmediateClose) throws Exception
	{
		// First kill as gently as possible, unless "force" is set.
		WebProcessUtils.killProcesses(getAllTaggedWebPIDs(), forceImmediateClose);

		if(!forceImmediateClose)
		{
			// If the processes are still alive after 2 seconds, kill them ruthlessly.
			long endTime = System.currentTimeMillis() + 2L * 1000L;
			while(!getAllTaggedWebPIDs().isEmpty() && System.currentTimeMillis() < endTime)
			{
				// Sleeps at most 500 ms and never past endTime; the max with 0 stops a negative
				// wait when the clock passes endTime between the check and this line.
				Thread.sleep(Math.max(0L, Math.min(500L, endTime - System.currentTimeMillis())));
			}
			WebProcessUtils.killProcesses(getAllTaggedWebPIDs(), true);
		}
	}

	/**
	 * Gathers the standard and associated binary names of every browser choice plus the launched
	 * executables, lists processes with those names, and keeps those that carry this instance's
	 * ORQA_INSTANCE_ID or one of the recorded command-line tags.
	 */
	private static Collection<Integer> getAllTaggedWebPIDs() throws Exception
	{
		Set<String> allProcessNames = new HashSet<String>();
		for(BrowserChoice driverType : BrowserChoice.BrowserDriverChoiceList.INSTANCE.getChoices())
		{
			allProcessNames.addAll(Arrays.asList(driverType.getStandardExecutableNames()));
			allProcessNames.addAll(Arrays.asList(driverType.getAssociatedBinaries()));
		}
		// Only the file name is used, so any process with the same binary name matches, whatever
		// directory it runs from.
		for(File f : new ListUtils.ListBuilder<File>().all(allLaunchedWebdriverExecutables).all(allLaunchedBrowserExecutables).build())
		{
			allProcessNames.add(f.getName());
		}

		// Filter by ORQA_INSTANCE_ID environment variable
		Collection<ProcessUtils.ProcessInfo> candidateProcs = WebProcessUtils.getProcessesByBinaryName(allProcessNames);
		Collection<ProcessUtils.ProcessInfo> webProcs = new ArrayList<ProcessUtils.ProcessInfo>();

		// First method: match by environment variable
		webProcs.addAll(ProcessUtils.filterProcessesByEnvironmentVariable(candidateProcs, "ORQA_INSTANCE_ID", WebSession.INSTANCE_UUID, true));

		// Second method: match by command line tags
		webProcs.addAll(ProcessUtils.filterProcessesByCommandLineTags(candidateProcs, new ArrayList<String>(allLaunchedBrowserCommandLineTags), true));

		return ProcessUtils.getPids(webProcs);
	}

	/**
	 * Looks only in the active map, so a session already moved to the dead map gives null, as does
	 * a null name.
	 */
	public WebSession getSession(String sessionName)
	{
		if(sessionName == null) return null;
		return activeSessions.get(sessionName);
	}

	/**
	 * Updates both the per-thread and the global record; null clears both.
	 */
	public void setLastSession(WebSession session)
	{
		String sessionName = (session != null) ? session.getName() : null;
		lastSession.set(sessionName);
		lastSessionGlobal = sessionName;
	}

	public WebSession getLastSessionUsedByCurrentThread()
	{
		return getSession(lastSession.get());
	}

	/**
	 * Gives null once that session has been closed or purged as dead.
	 */
	public WebSession getLastUsedSession()
	{
		return getSession(lastSessionGlobal);
	}

	/**
	 * Iterates over a copy of the values so the map can change during the loop. With
	 * purgeDeadSessions, each session not alive is moved to the dead map and listeners get
	 * sessionClosed for it although close was never called; it is left out of the result.
	 */
	public Collection<WebSession> getSessions(boolean purgeDeadSessions)
	{
		Set<WebSession> sessions = new LinkedHashSet<WebSession>();
		for(WebSession session : new ArrayList<WebSession>(activeSessions.values()))
		{
			if(purgeDeadSessions && !session.isAlive())
			{
				activeSessions.remove(session.getName());
				deadSessions.put(session.getName(), session);

				for(ISessionListener sessionListener : sessionListeners)
				{
					sessionListener.sessionClosed(session);
				}
			}
			else
			{
				sessions.add(session);
			}
		}

		return sessions;
	}

	public void addSesssionListener(ISessionListener sessionListener)
	{
		sessionListeners.add(sessionListener);
	}

	public void removeSesssionListener(ISessionListener sessionListener)
	{
		sessionListeners.remove(sessionListener);
	}

	public List<Class<? extends WebSession>> getSessionTypes()
	{
		return Arrays.asList(WebSession.class);
	}
}
