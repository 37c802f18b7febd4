/*
 * SKELETON (to be written): the processes of launched drivers and browsers.
 */
package org.nordador.orqa.automation.web;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.nordador.orqa.core.ProcessUtils;

public class WebProcessUtils
{
	public static Map<String, String> getDefaultEnvironment(String sessionUuid)
	{
		throw new UnsupportedOperationException();
	}

	public static Collection<ProcessUtils.ProcessInfo> getProcessesByBinaryName(Set<String> binaryNames)
	{
		throw new UnsupportedOperationException();
	}

	public static void killProcesses(Collection<Integer> pids, boolean force)
	{
		throw new UnsupportedOperationException();
	}
}
