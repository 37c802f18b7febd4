/*
 * The host's manager of all automation sessions: the managers of each kind of session register
 * with it as its children.
 */
package org.nordador.orqa.automation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.nordador.orqa.session.SessionManager;

public class AutomationSessionManager
{
	private static final List<SessionManager<?>> childSessionManagers = new CopyOnWriteArrayList<>();

	public static void registerChildSessionManager(SessionManager<?> manager)
	{
		childSessionManagers.add(manager);
	}
}
