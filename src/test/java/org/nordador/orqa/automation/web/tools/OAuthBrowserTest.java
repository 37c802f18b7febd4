/*
 * Automated OAuth sign-in on headless Chromium against the sign-in page stand-in: the sign-in that
 * reaches the completion text, then (same browser, flow restarted) a wrong password's failure text.
 */
package org.nordador.orqa.automation.web.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.*;
import org.nordador.orqa.automation.web.*;
import org.nordador.orqa.host.OrqaHost;
import org.nordador.orqa.password.manager.GetTOTP;
import org.nordador.orqa.stubs.SignInPageServer;

class OAuthBrowserTest
{
	static final String HEADLESS = "oauth.automated.browser.headless", SECRET = "JBSWY3DPEHPK3PXP",
		USER = "ann@example.com", PASSWORD = "s3cret pass";
	static final String ID = "oauth-test-" + UUID.randomUUID();
	static final Preferences STORE = Preferences.userRoot().node(GetTOTP.STORE_NODE);

	@Test
	void signsInThenWrongPasswordFails() throws Exception
	{
		OrqaHost.start();
		String headless = System.setProperty(HEADLESS, "true");
		STORE.put(ID, SECRET);
		SignInPageServer server = SignInPageServer.start(SECRET, USER, PASSWORD);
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

			session.getDriver().getWebDriver().get(server.getUrl());
			OAuthBrowser signIn = browser;
			OAuthBrowser.OAuthBrowserException e = assertThrows(OAuthBrowser.OAuthBrowserException.class,
				() -> signIn.automateLogin(USER, "wrong", ID));
			assertTrue(e.getMessage().contains("Authorisation failure: Incorrect password"), e.getMessage());
		}
		finally
		{
			if (browser != null)
			{
				browser.close();
			}
			server.stop();
			STORE.remove(ID);
			if (headless == null)
			{
				System.clearProperty(HEADLESS);
			}
			else
			{
				System.setProperty(HEADLESS, headless);
			}
		}
	}
}
