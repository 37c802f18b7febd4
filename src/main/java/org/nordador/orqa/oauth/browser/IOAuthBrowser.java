/*
 * A browser opened for an OAuth sign-in; an automated one can sign in by itself.
 */
package org.nordador.orqa.oauth.browser;

public interface IOAuthBrowser
{
	/** Signs in with the user name, the password and the one-time code of the stored secret. */
	void automateLogin(String username, String password, String secretId) throws Exception;

	boolean isAlive();

	void close();
}
