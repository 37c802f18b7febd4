/*
 * The context of one execution: holds the error that the execution reported, so that whoever
 * started it can read it back.
 */
package org.nordador.orqa.core.execution;

public class ExecutionContext
{
	private volatile Exception error;

	public void setError(Exception error)
	{
		this.error = error;
	}

	/** The error last reported, null when none was. */
	public Exception getError()
	{
		return error;
	}
}
