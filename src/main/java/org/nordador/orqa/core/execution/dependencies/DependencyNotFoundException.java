/*
 * Raised by a dependency provider when no artifact matches the coordinates asked for, in its
 * cache or in a repository.
 */
package org.nordador.orqa.core.execution.dependencies;

public class DependencyNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DependencyNotFoundException(String message)
	{
		super(message);
	}
}
