/*
 * Helpers for catch blocks that handle only some exception types and pass the rest on, and for
 * keeping a thread's interrupt status when an InterruptedException is swallowed.
 */
package org.nordador.orqa.automation.web.exceptions;

public class ExceptionUtils
{
	/** Returns when e is one of the types; otherwise rethrows e as it is. */
	@SafeVarargs
	public static void catchOnly(Exception e, Class<? extends Throwable>... types) throws Exception
	{
		if (!instance(e, types))
		{
			throw e;
		}
	}

	/** As catchOnly, but a checked exception that is passed on is wrapped in a RuntimeException. */
	@SafeVarargs
	public static void runtimeCatchOnly(Exception e, Class<? extends Throwable>... types)
	{
		if (instance(e, types))
		{
			return;
		}
		if (e instanceof RuntimeException)
		{
			throw (RuntimeException)e;
		}
		throw new RuntimeException(e);
	}

	@SafeVarargs
	public static boolean instance(Throwable e, Class<? extends Throwable>... types)
	{
		for (Class<? extends Throwable> type : types)
		{
			if (type.isInstance(e))
			{
				return true;
			}
		}
		return false;
	}

	public static void resetInterruptedFlagIfInterrupt(Throwable e)
	{
		if (e instanceof InterruptedException)
		{
			Thread.currentThread().interrupt();
		}
	}

	public static void rethrowIfInterrupt(Throwable e) throws InterruptedException
	{
		if (e instanceof InterruptedException)
		{
			throw (InterruptedException)e;
		}
	}

	@SafeVarargs
	public static Class<? extends Throwable>[] newExceptionTypeArray(Class<? extends Throwable>... types)
	{
		return types;
	}
}
