/*
 * SKELETON (to be written): keeps a script installed in a session's current page.
 */
package org.nordador.orqa.automation.web;

import java.util.Map;

public class PersistentScriptInstaller
{
	public PersistentScriptInstaller(WebSession session, String installScript, String uninstallScript,
		Map<String, Object> globals, boolean allFrames)
	{
	}

	public void start()
	{
		throw new UnsupportedOperationException();
	}

	public void pause()
	{
		throw new UnsupportedOperationException();
	}

	public void shutdown()
	{
		throw new UnsupportedOperationException();
	}

	public void shutdownAndJoin() throws InterruptedException
	{
		throw new UnsupportedOperationException();
	}
}
