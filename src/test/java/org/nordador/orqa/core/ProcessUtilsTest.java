/*
 * Running a command, and the process clean-up's filters: a real shell started with an
 * environment variable and a tag argument, whose child `sleep` has neither.
 */
package org.nordador.orqa.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProcessUtilsTest
{
	@Test
	void runCommandReturnsTheOutputAndFailsOnAnExitCode() throws Exception
	{
		// The command writes only to standard error, so getting "v1\n" back shows that the
		// returned output includes error output and that the map's V reaches the shell's
		// environment.
		assertEquals("v1\n", ProcessUtils.runCommand("t", null, Map.of("V", "v1"), true, "sh", "-c", "echo $V >&2"));
		IOException e = assertThrows(IOException.class,
			() -> ProcessUtils.runCommand(null, null, true, "sh", "-c", "echo broken; exit 3"));
		// The message must contain the word the command echoed before it exited.
		assertTrue(e.getMessage().contains("broken"));
	}

	@Test
	void filtersByEnvironmentVariableAndTagWithDescendants() throws Exception
	{
		String id = UUID.randomUUID().toString();
		String tag = "orqa-tag-" + id;
		// sh -c takes the word after the script as $0, so the tag is on the shell's command line
		// only, and env -u removes ORQA_TEST_ID from the environment of sleep.
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", "env -u ORQA_TEST_ID sleep 60 & wait", tag);
		builder.environment().put("ORQA_TEST_ID", id);
		Process shell = builder.start();
		try
		{
			// waits until the shell's child has become `sleep` (before that it is a copy of the shell)
			ProcessHandle sleep = null;
			for (long end = System.currentTimeMillis() + 5000; sleep == null && System.currentTimeMillis() < end; Thread.sleep(50))
			{
				sleep = shell.children().filter(c -> c.info().command().orElse("").endsWith("/sleep")).findAny().orElse(null);
			}
			// The pids are cast to int because a List or Set of Long would never equal what
			// getPids returns.
			int shellPid = (int) shell.pid();
			int sleepPid = (int) sleep.pid();
			// All four filters run on this one snapshot, so they see the same processes.
			List<ProcessUtils.ProcessInfo> all = ProcessUtils.getAllProcesses();

			assertEquals(List.of(shellPid), ProcessUtils.getPids(ProcessUtils.filterProcessesByEnvironmentVariable(all, "ORQA_TEST_ID", id, false)));
			assertEquals(Set.of(shellPid, sleepPid), Set.copyOf(ProcessUtils.getPids(ProcessUtils.filterProcessesByEnvironmentVariable(all, "ORQA_TEST_ID", id, true))));
			assertEquals(List.of(shellPid), ProcessUtils.getPids(ProcessUtils.filterProcessesByCommandLineTags(all, List.of(tag), false)));
			// No process carries "x-"+id, so the shell matches through the second tag alone, which
			// shows a single matching tag is enough.
			assertEquals(Set.of(shellPid, sleepPid), Set.copyOf(ProcessUtils.getPids(ProcessUtils.filterProcessesByCommandLineTags(all, List.of("x-" + id, tag), true))));
		}
		finally
		{
			// The children are killed before the shell, since once the shell is gone the 60 s
			// sleep no longer shows up among its descendants.
			shell.descendants().forEach(ProcessHandle::destroyForcibly);
			shell.destroyForcibly();
		}
	}
}
