/*
 * Told when a session starts and when it closes or is found dead.
 */
package org.nordador.orqa.session;

public interface ISessionListener
{
	void newSession(Session session);

	void sessionClosed(Session session);
}
