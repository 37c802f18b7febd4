/*
 * Browser sessions on headless Chromium: started, listed and told to listeners, found dead, closed,
 * scripts run in them, and the launch and script errors.
 */
package org.nordador.orqa.automation.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.nordador.orqa.automation.web.driver.IWebElement;
import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.automation.web.exceptions.BrowserNotInstalledException;
import org.nordador.orqa.automation.web.exceptions.SeleniumException;
import org.nordador.orqa.core.ProcessUtils;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.core.execution.ExecutionShell;
import org.nordador.orqa.core.execution.SilentExecutionContext;
import org.nordador.orqa.host.OrqaHost;
import org.nordador.orqa.session.ISessionListener;
import org.nordador.orqa.session.Session;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.ScriptTimeoutException;

/**
 * The ordered tests share three sessions started once and build on each other: the fourth kills b
 * and the fifth closes the rest. launchFailureIsReportedToTheContext has no Order, so JUnit runs
 * it after the ordered ones, and it uses none of the shared sessions.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebSessionTest
{
	static final WebSessionManager MANAGER = WebSessionManager.INSTANCE;
	/**
	 * Events may come from threads other than the test's, e.g. when a dead browser is found while
	 * the fourth test polls.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();
	static final ISessionListener LISTENER = new ISessionListener()
	{
		public void newSession(Session s)
		{
			EVENTS.add("new " + s.getName());
		}

		public void sessionClosed(Session s)
		{
			EVENTS.add("closed " + s.getName());
		}
	};
	static WebSession a, b, unnamed;

	/**
	 * Every session runs headless Chromium through /usr/bin/chromedriver with an empty start URL;
	 * only the name, the browser file and the context vary.
	 */
	static WebSession start(String name, File browser, ExecutionContext context) throws Exception
	{
		return WebSessionManager.startSession(name, StandardBrowser.CHROMIUM, browser, new File("/usr/bin/chromedriver"),
			null, "--headless=new", null, "", 60000, null, context);
	}

	@BeforeAll
	static void startSessions() throws Exception
	{
		OrqaHost.start();
		// The listener is registered before any start, so EVENTS holds all three starts in order.
		MANAGER.addSesssionListener(LISTENER);
		a = start("a", null, null);
		b = start("b", null, null);
		// A null name makes the manager pick one, which starts with "Chromium ".
		unnamed = start(null, null, null);
	}

	@AfterAll
	static void closeSessions()
	{
		// Removed first, so closing the sessions at teardown adds no events.
		MANAGER.removeSesssionListener(LISTENER);
		MANAGER.closeAllSessions(true);
	}

	@Test
	@Order(1)
	void startedSessionsAreListedAndListenersTold()
	{
		assertTrue(MANAGER.getSessions(false).containsAll(Set.of(a, b, unnamed)));
		assertTrue(unnamed.getName().startsWith("Chromium "), unnamed.getName());
		// This is equality, not containment: no event may come before or between the three starts.
		assertEquals(List.of("new a", "new b", "new " + unnamed.getName()), EVENTS);
	}

	@Test
	@Order(2)
	void scriptsReturnValuesAndTakeElements() throws Exception
	{
		List<?> values = (List<?>)ScriptManager.executeScript(a,
			"document.body.innerHTML = '<p id=x>hi</p>'; return [1, 2.5, 'text', {k: [true]}, document.getElementById('x')];");
		// The JavaScript integer 1 comes back as a Long, 2.5 as a Double, the object as a Map and
		// the array as a List; the element is the fifth value.
		assertEquals(List.of(1L, 2.5, "text", Map.of("k", List.of(true))), values.subList(0, 4));
		IWebElement p = (IWebElement)values.get(4);
		// An element passed inside a list reaches the script as a one-item array, hence
		// arguments[0][0].
		assertEquals("hi", ScriptManager.executeScript(a, "return arguments[0][0].textContent;", List.of(p)));
		// An element registered under an id is resolved without undoing the caller's script timeout.
		ScriptManager.executeScript(a, "window.ORQA = {elements: {x: arguments[0]}};", p);
		// The promise waits 5000 ms against a 300 ms limit, so only the timeout can end the call.
		assertThrows(ScriptTimeoutException.class, () -> ScriptManager.executeScript(a, 300L,
			"return new Promise(r => setTimeout(r, 5000));", new WebElementWithId(a, "x")));
		// A bundled script keeps a string's "//" that follows a division and a slash in a string.
		Path script = Path.of("target/classes/javascript/Division.js");
		// 4 / 2 gives 2, and 2 + 'a/b' + '//' gives "2a/b//"; the finally block deletes the script
		// whatever the outcome.
		Files.writeString(script, "var q = 4 / 2;\nvar s = 'a/b';\nreturn q + s + '//';");
		try
		{
			assertEquals("2a/b//", ScriptManager.executeScriptFile(a, "Division.js"));
		}
		finally
		{
			Files.delete(script);
		}
	}

	@Test
	@Order(3)
	void badScriptThrowsAndItsArgumentsAreLogged()
	{
		Logger log = Logger.getLogger(ScriptManager.class.getName());
		List<String> messages = new CopyOnWriteArrayList<>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				messages.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		// FINE lets through the records where the failing script's arguments are expected; setting
		// null afterwards hands the level back to the parent logger.
		log.setLevel(Level.FINE);
		log.addHandler(handler);
		try
		{
			// The inner script runs first and supplies document.body. The arguments are therefore
			// a number, a one-item list and an element, matched in the log by value,
			// constructorName, length and tagName.
			assertThrows(SeleniumException.JavascriptException.class,
				() -> ScriptManager.executeScript(a, "return noSuchVariable.x;", 7, List.of("s"),
					ScriptManager.executeScript(a, "return document.body;")));
		}
		finally
		{
			log.removeHandler(handler);
			log.setLevel(null);
		}
		String logged = messages.toString();
		assertTrue(logged.contains("value=7") && logged.contains("constructorName=Array") && logged.contains("length=1")
			&& logged.contains("tagName=BODY"), logged);
	}

	@Test
	@Order(4)
	void killedBrowserIsMovedToDeadAndClosedByName() throws Exception
	{
		Map<?, ?> chromeOptions = (Map<?, ?>)((HasCapabilities)b.getDriver().getWebDriver()).getCapabilities()
			.getCapability("goog:chromeOptions");
		// debuggerAddress is host:port and the replace keeps only the port, e.g. "localhost:9222"
		// gives "--remote-debugging-port=9222". Only processes with b's port on their command line
		// are killed.
		String portArg = "--remote-debugging-port=" + chromeOptions.get("debuggerAddress").toString().replaceAll(".*:", "");
		for (ProcessUtils.ProcessInfo process : ProcessUtils.getAllProcesses())
		{
			if (process.getCommandLine().contains(portArg))
			{
				ProcessHandle.of(process.getPid()).ifPresent(ProcessHandle::destroyForcibly);
			}
		}
		// Waits up to 10 s, polling every 200 ms, for the manager to notice the dead browser.
		long end = System.currentTimeMillis() + 10000;
		while (MANAGER.getSessions(true).contains(b) && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
		}
		assertEquals(Set.of(a, unnamed), new HashSet<>(MANAGER.getSessions(true)));
		assertNull(MANAGER.getSession("b"));
		assertTrue(EVENTS.contains("closed b"));
		// The dead b can still be closed by name once; the second close finds nothing.
		assertTrue(MANAGER.closeSession("b", false));
		assertFalse(MANAGER.closeSession("b", false));
	}

	@Test
	@Order(5)
	void closeAllLeavesNoProcessOfThisInstance()
	{
		MANAGER.closeAllSessions(false);
		assertTrue(MANAGER.getSessions(false).isEmpty());
		assertFalse(a.isAlive());
		assertTrue(EVENTS.containsAll(List.of("closed a", "closed " + unnamed.getName())));
		// Processes are matched by this instance's id in their environment, and the list must be
		// empty. Collecting the command lines makes a failure show which processes remain.
		assertEquals(List.of(), ProcessUtils.getAllProcesses().stream()
			.filter(p -> WebSession.INSTANCE_UUID.equals(p.getEnvironment().get(WebProcessUtils.INSTANCE_ID_VARIABLE)))
			.map(ProcessUtils.ProcessInfo::getCommandLine).toList());
	}

	@Test
	void launchFailureIsReportedToTheContext()
	{
		// A browser file that does not exist must fail with BrowserNotInstalledException. It must
		// be the very exception the context records, and no session named x may be left.
		ExecutionContext context = new SilentExecutionContext(new ExecutionShell());
		Exception e = assertThrows(BrowserNotInstalledException.class,
			() -> start("x", new File("/nonexistent/chromium"), context));
		assertSame(e, context.getError());
		assertNull(MANAGER.getSession("x"));
	}
}
