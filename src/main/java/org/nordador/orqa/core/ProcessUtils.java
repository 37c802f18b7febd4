/*
 * Processes: running a command for its output, listing the running processes, and picking out
 * those that this instance started (by an environment variable or by tags on their command
 * line), with their descendants.
 */
package org.nordador.orqa.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class ProcessUtils
{
	/** One running process as seen when the list was taken. */
	public static class ProcessInfo
	{
		private final int pid;
		private final int parentPid;
		private final String executable;
		private final String commandLine;
		private final Map<String, String> environment;

		public ProcessInfo(int pid, int parentPid, String executable, String commandLine, Map<String, String> environment)
		{
			this.pid = pid;
			this.parentPid = parentPid;
			this.executable = executable;
			this.commandLine = commandLine;
			this.environment = environment;
		}

		public int getPid()
		{
			return pid;
		}

		/** The parent's pid, -1 when unknown. */
		public int getParentPid()
		{
			return parentPid;
		}

		/** The path of the executable ("" when the OS does not show it). */
		public String getExecutable()
		{
			return executable;
		}

		/** The arguments, program first, joined by spaces ("" when the OS does not show them). */
		public String getCommandLine()
		{
			return commandLine;
		}

		/** The environment where the OS shows it (Linux: /proc/<pid>/environ), else empty. */
		public Map<String, String> getEnvironment()
		{
			return environment;
		}
	}

	public static int getCurrentProcessPid()
	{
		return (int) ProcessHandle.current().pid();
	}

	/** As below, the task named after the command. */
	public static String runCommand(File dir, Map<String, String> env, boolean mergeErrorOutput, String... command)
		throws IOException, InterruptedException
	{
		return runCommand(command[0], dir, env, mergeErrorOutput, command);
	}

	/**
	 * Runs the command in dir (null: the current folder) with env added to this process's
	 * environment (null: none), waits for it and returns its standard output; with
	 * mergeErrorOutput the error output is part of it, else it is only reported on failure.
	 * A non-zero exit code is an IOException whose message names the task and carries the output.
	 */
	public static String runCommand(String taskName, File dir, Map<String, String> env, boolean mergeErrorOutput, String... command)
		throws IOException, InterruptedException
	{
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(mergeErrorOutput);
		if (env != null)
		{
			builder.environment().putAll(env);
		}
		Process process = builder.start();
		try
		{
			process.getOutputStream().close();
			CompletableFuture<String> errors = mergeErrorOutput ? CompletableFuture.completedFuture("")
				: CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
			String output = read(process.getInputStream());
			int exitCode = process.waitFor();
			if (exitCode != 0)
			{
				throw new IOException(taskName + " failed with exit code " + exitCode + ": " + output + errors.join());
			}
			return output;
		}
		finally
		{
			process.destroy();
		}
	}

	private static String read(InputStream in)
	{
		try (in)
		{
			return new String(in.readAllBytes(), Charset.defaultCharset());
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/** Every running process that the OS lets this one see. */
	public static List<ProcessInfo> getAllProcesses()
	{
		List<ProcessInfo> result = new ArrayList<>();
		ProcessHandle.allProcesses().forEach(handle ->
		{
			ProcessHandle.Info info = handle.info();
			Path proc = Path.of("/proc", Long.toString(handle.pid()));
			List<String> args = readNulSeparated(proc.resolve("cmdline"));
			if (args.isEmpty() && info.command().isPresent())
			{
				args.add(info.command().get());
				args.addAll(List.of(info.arguments().orElse(new String[0])));
			}
			Map<String, String> environment = new LinkedHashMap<>();
			for (String entry : readNulSeparated(proc.resolve("environ")))
			{
				int eq = entry.indexOf('=');
				if (eq > 0)
				{
					environment.put(entry.substring(0, eq), entry.substring(eq + 1));
				}
			}
			String executable = info.command().orElse(args.isEmpty() ? "" : args.get(0));
			int parentPid = handle.parent().map(parent -> (int) parent.pid()).orElse(-1);
			result.add(new ProcessInfo((int) handle.pid(), parentPid, executable, String.join(" ", args), environment));
		});
		return result;
	}

	/** The NUL-separated strings of a /proc file; empty when it cannot be read. */
	private static List<String> readNulSeparated(Path file)
	{
		List<String> result = new ArrayList<>();
		try
		{
			for (String s : new String(Files.readAllBytes(file), Charset.defaultCharset()).split("\0"))
			{
				if (!s.isEmpty())
				{
					result.add(s);
				}
			}
		}
		catch (IOException | SecurityException e)
		{
			// not Linux, gone, or another user's process
		}
		return result;
	}

	/** The processes whose environment has name=value; with includeDescendants also their descendants among procs. */
	public static List<ProcessInfo> filterProcessesByEnvironmentVariable(Collection<ProcessInfo> procs, String name,
		String value, boolean includeDescendants)
	{
		return filter(procs, p -> value.equals(p.getEnvironment().get(name)), includeDescendants);
	}

	/** The processes whose command line contains one of the tags; with includeDescendants also their descendants among procs. */
	public static List<ProcessInfo> filterProcessesByCommandLineTags(Collection<ProcessInfo> procs, Collection<String> tags,
		boolean includeDescendants)
	{
		return filter(procs, p -> tags.stream().anyMatch(tag -> !tag.isEmpty() && p.getCommandLine().contains(tag)),
			includeDescendants);
	}

	/**
	 * The matching processes of procs, in their order; with includeDescendants also those whose
	 * parent chain (through any process, listed in procs or not) leads to a match.
	 */
	private static List<ProcessInfo> filter(Collection<ProcessInfo> procs, Predicate<ProcessInfo> matches,
		boolean includeDescendants)
	{
		Set<Integer> matched = new HashSet<>();
		Map<Integer, Integer> parents = new HashMap<>();
		for (ProcessInfo p : procs)
		{
			parents.put(p.getPid(), p.getParentPid());
			if (matches.test(p))
			{
				matched.add(p.getPid());
			}
		}
		List<ProcessInfo> result = new ArrayList<>();
		for (ProcessInfo p : procs)
		{
			if (matched.contains(p.getPid()) || (includeDescendants && hasMatchedAncestor(p, matched, parents)))
			{
				result.add(p);
			}
		}
		return result;
	}

	private static boolean hasMatchedAncestor(ProcessInfo p, Set<Integer> matched, Map<Integer, Integer> parents)
	{
		Set<Integer> seen = new HashSet<>();
		for (int pid = p.getParentPid(); pid > 0 && seen.add(pid); pid = parentOf(pid, parents))
		{
			if (matched.contains(pid))
			{
				return true;
			}
		}
		return false;
	}

	private static int parentOf(int pid, Map<Integer, Integer> parents)
	{
		Integer parent = parents.get(pid);
		if (parent != null)
		{
			return parent;
		}
		return ProcessHandle.of(pid).flatMap(ProcessHandle::parent).map(h -> (int) h.pid()).orElse(-1);
	}

	public static Collection<Integer> getPids(Collection<ProcessInfo> procs)
	{
		List<Integer> result = new ArrayList<>();
		for (ProcessInfo p : procs)
		{
			result.add(p.getPid());
		}
		return result;
	}
}
