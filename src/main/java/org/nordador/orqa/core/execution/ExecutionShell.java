/*
 * The shell an execution reports to (in the product, its console and output). Here it carries
 * nothing: the plug-in only hands one to a SilentExecutionContext.
 */
package org.nordador.orqa.core.execution;

public class ExecutionShell
{
	public ExecutionShell()
	{
	}
}
