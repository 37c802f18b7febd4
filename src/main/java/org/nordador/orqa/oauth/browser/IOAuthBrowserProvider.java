/*
 * Supplies the browsers that OAuth sign-ins run in, interactive (the user signs in) or automated.
 */
package org.nordador.orqa.oauth.browser;

import java.util.Set;

public interface IOAuthBrowserProvider
{
	boolean isInteractiveBrowserAvailable(String browserId);

	boolean isAutomatableBrowserAvailable(String browserId);

	boolean supportsInteractiveOAuth();

	boolean supportsAutomatedOAuth();

	Set<String> getAutomatedBrowserIDs();

	Set<String> getInteractiveBrowserIDs();

	String getBrowserDisplayName(String browserId);

	IOAuthBrowser launchInteractiveOAuthBrowser(String url, String browserId, long timeout) throws Exception;

	IOAuthBrowser launchAutomatedOAuthBrowser(String url, String browserId, long timeout) throws Exception;
}
