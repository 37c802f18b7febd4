/*
 * The processes of the drivers and browsers the plug-in launches: the environment that marks them
 * as this instance's (ORQA_INSTANCE_ID), finding running processes by binary name, and ending them.
 */
package org.nordador.orqa.automation.web;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nordador.orqa.core.ProcessUtils;

public class WebProcessUtils
{
	public static final String INSTANCE_ID_VARIABLE = "ORQA_INSTANCE_ID";
	public static final String SESSION_ID_VARIABLE = "ORQA_SESSION_ID";

	/** The variables added to a launched driver's environment (browsers inherit them). */
	public static Map<String, String> getDefaultEnvironment(String sessionUuid)
	{
		Map<String, String> environment = new HashMap<>();
		environment.put(INSTANCE_ID_VARIABLE, WebSession.INSTANCE_UUID);
		if (sessionUuid != null)
		{
			environment.put(SESSION_ID_VARIABLE, sessionUuid);
		}
		return environment;
	}

	/** The running processes whose executable's file name is one of binaryNames. */
	public static Collection<ProcessUtils.ProcessInfo> getProcessesByBinaryName(Set<String> binaryNames)
	{
		List<ProcessUtils.ProcessInfo> result = new ArrayList<>();
		for (ProcessUtils.ProcessInfo process : ProcessUtils.getAllProcesses())
		{
			if (binaryNames.contains(new File(process.getExecutable()).getName()))
			{
				result.add(process);
			}
		}
		return result;
	}

	/** Asks each process to end, or kills it at once when force is set. */
	public static void killProcesses(Collection<Integer> pids, boolean force)
	{
		for (Integer pid : pids)
		{
			ProcessHandle.of(pid).ifPresent(process -> {
				if (force)
				{
					process.destroyForcibly();
				}
				else
				{
					process.destroy();
				}
			});
		}
	}
}
