/*
 * Automated OAuth sign-in on headless Chromium (its driver fetched by the Maven driver manager) against
 * the sign-in page stand-in: the sign-in that reaches the completion text, then (same browser, flow
 * restarted) a wrong password's failure text.
 */
package org.nordador.orqa.automation.web.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.web.ScriptManager;
import org.nordador.orqa.automation.web.WebSession;
import org.nordador.orqa.automation.web.WebSessionManager;
import org.nordador.orqa.automation.web.driver.impl.DirectWebDriverManager;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.host.OrqaHost;
import org.nordador.orqa.password.manager.GetTOTP;
import org.nordador.orqa.stubs.SignInPageServer;

class OAuthBrowserTest
{
	/**
	 * The secret is stored under ID in the preferences store and given to the sign-in page server,
	 * along with the user and password the login types in.
	 */
	static final String HEADLESS = "oauth.automated.browser.headless", SECRET = "JBFHX9CSUMMI2IFV",
		USER = "ann@example.com", PASSWORD = "s3cret pass";
	/**
	 * A random suffix keeps this run's store entry apart from others, and it is removed in
	 * finally.
	 */
	static final String ID = "oauth-test-" + UUID.randomUUID();
	static final Preferences STORE = Preferences.userRoot().node(GetTOTP.STORE_NODE);

	@Test
	void signsInThenWrongPasswordFails() throws Exception
	{
		OrqaHost.start();
		// No driver is given: the launch fetches one from the vendor's driver repository, laid out here
		Process layout = new ProcessBuilder("bash", "stubs/driver-repository.sh", "target/driver-repository").start();
		Map<String, String> settings = Map.of(HEADLESS, "true", "orqa.web.downloadMissingDrivers", "true",
			"orqa.web.webDriverManager", "maven", "orqa.maven.localRepository", "target/driver-cache",
			"orqa.maven.mirror", new String(layout.getInputStream().readAllBytes()).trim());
		assertEquals(0, layout.waitFor());
		Map<String, String> previous = new HashMap<>();
		// setProperty returns the old value, or null if there was none, and that is kept for
		// restoring in finally.
		settings.forEach((key, value) -> previous.put(key, System.setProperty(key, value)));
		STORE.put(ID, SECRET);
		SignInPageServer server = SignInPageServer.start(SECRET, USER, PASSWORD);
		// Only the sessions present before the launch are recorded, so the single new one can be
		// picked out. If the launch added none, next() throws.
		Set<WebSession> before = new HashSet<>(WebSessionManager.INSTANCE.getSessions(false));
		OAuthBrowser browser = null;
		try
		{
			browser = (OAuthBrowser)new OAuthBrowserProvider().launchAutomatedOAuthBrowser(server.getUrl(), "CHROMIUM", 60000);
			Set<WebSession> sessions = new HashSet<>(WebSessionManager.INSTANCE.getSessions(false));
			sessions.removeAll(before);
			WebSession session = sessions.iterator().next();
			assertTrue(session.isHeadless());

			browser.automateLogin(USER, PASSWORD, ID);
			assertTrue(ScriptManager.executeScript(session, "return document.body.innerText").toString()
				.contains("Authorisation complete"));

			// Loading the sign-in URL again restarts the flow in the same browser.
			session.getDriver().getWebDriver().get(server.getUrl());
			// An effectively final copy is needed for use inside the lambda.
			OAuthBrowser signIn = browser;
			OAuthBrowser.OAuthBrowserException e = assertThrows(OAuthBrowser.OAuthBrowserException.class,
				() -> signIn.automateLogin(USER, "wrong", ID));
			assertTrue(e.getMessage().contains("Authorisation failure: Incorrect password"), e.getMessage());
		}
		finally
		{
			// The browser stays null if the launch threw.
			if (browser != null)
			{
				browser.close();
			}
			server.stop();
			STORE.remove(ID);
			// The driver the Maven manager downloaded is removed from the shared cache.
			FileUtils.delete(new File(DirectWebDriverManager.getDriverCacheLocation(), "maven"), true);
			previous.forEach((key, value) -> {
				// A property that had no value before is cleared rather than set to null.
				if (value == null)
				{
					System.clearProperty(key);
				}
				else
				{
					System.setProperty(key, value);
				}
			});
		}
	}
}
