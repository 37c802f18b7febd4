/*
 * Keeps the sessions of one kind; the host closes them through it.
 */
package org.nordador.orqa.session;

public abstract class SessionManager<T extends Session>
{
	/** Closes the session, which is one of this manager's. */
	public abstract void closeSession(Session session);
}
