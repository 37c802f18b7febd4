/*
 * Supplies browsers for OAuth sign-in: it reports which supported browsers can be launched and
 * starts a WebSession at the sign-in URL wrapped in an OAuthBrowser. Interactive and automated
 * launches share openOAuthBrowser, and for automated launches a system property decides whether
 * GUI mode, headless mode or both are allowed. launchAuthBrowser tries each allowed browser and
 * mode in list order and returns the first session that starts.
 */
package org.nordador.orqa.automation.web.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.nordador.orqa.automation.web.WebSession;
import org.nordador.orqa.automation.web.WebSessionManager;
import org.nordador.orqa.automation.web.driver.BrowserLauncherFactoryManager;
import org.nordador.orqa.automation.web.driver.IBrowserLauncherFactory;
import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.automation.web.exceptions.BrowserNotInstalledException;
import org.nordador.orqa.automation.web.exceptions.BrowserNotSupportedException;
import org.nordador.orqa.core.Choice;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.execution.ExecutionShell;
import org.nordador.orqa.core.execution.SilentExecutionContext;
import org.nordador.orqa.oauth.browser.IOAuthBrowser;
import org.nordador.orqa.oauth.browser.IOAuthBrowserProvider;

public class OAuthBrowserProvider implements IOAuthBrowserProvider {
	
	private static final Logger LOG = Logger.getLogger(OAuthBrowserProvider.class);
	//String property key with value of either 'true' or 'false'. When 'false' & performing automated OAuth will try to display a browser for the User to see
	private static final String HEADLESS_OAUTH_SYSTEM_PROPERTY = "oauth.automated.browser.headless";

	/**
	 * List order is launch order and the order of the returned ID sets, which use LinkedHashSet to
	 * keep it.
	 */
	protected static final List<BrowserChoice> SUPPORTED_BROWSERS = Arrays.asList(
			StandardBrowser.FIREFOX,
			StandardBrowser.CHROME,
			StandardBrowser.CHROMIUM
			);

	@Override
	public boolean isInteractiveBrowserAvailable(String browserId) {
		return isBrowserAvailable(browserId);
	}

	@Override
	public boolean isAutomatableBrowserAvailable(String browserId) {
		return isBrowserAvailable(browserId);
	}

	@Override
	public boolean supportsInteractiveOAuth() {
		return true;
	}

	@Override
	public boolean supportsAutomatedOAuth() {
		return true;
	}

	@Override
	public Set<String> getAutomatedBrowserIDs() {
		return getBrowserIDs();
	}

	@Override
	public Set<String> getInteractiveBrowserIDs() {
		return getBrowserIDs();
	}
	
	private Set<String> getBrowserIDs() {
		return SUPPORTED_BROWSERS.stream()
				.map(Choice::getName)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public String getBrowserDisplayName(String browserId) {
		for (BrowserChoice browser : SUPPORTED_BROWSERS) {
			if (browser.getName().equals(browserId)) {
				return browser.getDisplayName();
			}
		}
		return null;
	}
	
	/**
	 * A null browserId accepts any supported browser, so the result is true if at least one can be
	 * launched; a BrowserNotSupportedException from a factory skips that browser.
	 */
	private boolean isBrowserAvailable(String browserId) {
		for (BrowserChoice browser : SUPPORTED_BROWSERS) {
			if (browserId != null && !browser.getName().equalsIgnoreCase(browserId)) {
				continue;
			}
			try {
				IBrowserLauncherFactory launcherFactory = BrowserLauncherFactoryManager.getFactory(browser);
				if (launcherFactory != null && launcherFactory.isBrowserAvailable(
						browser,
						null,
						null
						)) {
					return true;
				}
			} catch (BrowserNotSupportedException e) {
				//Not supported - continue
			}
		}
		return false;
	}


	@Override
	public OAuthBrowser launchInteractiveOAuthBrowser(String url, String browserId, long timeout) throws Exception {
		return openOAuthBrowser(url, browserId, timeout, false);
	}
	
	@Override
	public IOAuthBrowser launchAutomatedOAuthBrowser(String url, String browserId, long timeout) throws Exception {
		return openOAuthBrowser(url, browserId, timeout, true);
	}
	
	/**
	 * A null timeout becomes 0. Interactive launches are GUI only. For automated ones, an unset
	 * property allows GUI then headless, "false" allows GUI only, and any other value, such as
	 * "true" or "yes", allows headless only.
	 */
	private OAuthBrowser openOAuthBrowser(String url, String browserId, Long timeout, boolean automateOAuth) throws OAuthBrowser.OAuthBrowserException {
		if (timeout == null) {
			timeout = 0L;
		}
		WebSession session = null;
		try {
			boolean guiMode = true;
			boolean headlessMode = false;
			if (automateOAuth) {
				//null when the property is unset, in which case both GUI and headless launches are tried
				Boolean headlessOverride = System.getProperty(HEADLESS_OAUTH_SYSTEM_PROPERTY) == null
						? null
						: !"false".equalsIgnoreCase(System.getProperty(HEADLESS_OAUTH_SYSTEM_PROPERTY));
				guiMode = headlessOverride == null || !headlessOverride;
				headlessMode = headlessOverride == null || headlessOverride;
			}
			session = launchAuthBrowser(url, browserId, timeout, guiMode, headlessMode);
			return  new OAuthBrowser(session);
		} catch (Exception e) {
			// Closes a session that started before a later step failed, so no browser is left
			// running.
			if (session != null) {
				session.close();
			}
			// Existing OAuthBrowserExceptions pass through unchanged; anything else is wrapped,
			// and the automateOAuth flag picks the message prefix.
			if (e instanceof OAuthBrowser.OAuthBrowserException) {
				throw (OAuthBrowser.OAuthBrowserException)e;
			}
			throw new OAuthBrowser.OAuthBrowserException(
					null, 
					e, 
					automateOAuth
					);
		}
	}

	/**
	 * An empty argument string means a normal window. With no browserId this tries Firefox GUI,
	 * Firefox headless, Chrome GUI and so on. If both flags are false, nothing is attempted and
	 * BrowserNotInstalledException is thrown.
	 */
	public WebSession launchAuthBrowser(String url, String browserId, Long timeout, boolean guiMode, boolean headlessMode) throws Exception {
		List<String> browserModeArgSets = new ArrayList<>();
		if (guiMode) {
			browserModeArgSets.add("");
		}
		if (headlessMode) {
			browserModeArgSets.add("--headless");
		}
		Exception launchError = null;
		for (BrowserChoice browser : SUPPORTED_BROWSERS) {
			if (browserId != null && !browser.getName().equalsIgnoreCase(browserId)) {
				continue;
			}
			//Try each combination of browser mode:
			for (String browserModeArgs : browserModeArgSets) {
				// A fresh context per attempt keeps each attempt's recorded error separate; when
				// the context holds an error it replaces the thrown exception as the one reported.
				SilentExecutionContext context = new SilentExecutionContext(new ExecutionShell());
				try {
					return WebSessionManager.startSession(
							null, //sessionName
							browser, //browser
							null, //browserExecutable
							null, //webdriverPath
							null, //profilePath
							browserModeArgs,
							null, //extensions
							url, //initialURL
							timeout, //launchTimeout
							Collections.emptyMap(), //options
							context //context
							);
				} catch (Exception e) {
					launchError = e;
					LOG.error(e.getLocalizedMessage(), e);
					if (context.getError() != null) {
						launchError = context.getError();
					}
				}
			}
		}
		// Only the last failed attempt's error is rethrown; earlier ones are only logged.
		if (launchError != null) {
			throw launchError;
		} else {
			throw new BrowserNotInstalledException("No supported browser could be launched to perform OAuth sign-in");
		}
	}
}
