/*
 * An execution context that reports nothing to the shell it is given; errors are only kept for
 * getError().
 */
package org.nordador.orqa.core.execution;

public class SilentExecutionContext extends ExecutionContext
{
	public SilentExecutionContext(ExecutionShell shell)
	{
	}
}
