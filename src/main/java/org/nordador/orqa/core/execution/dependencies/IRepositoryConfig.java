/*
 * A remote repository a dependency provider queries and downloads from.
 */
package org.nordador.orqa.core.execution.dependencies;

public interface IRepositoryConfig
{
	/** The repository's base URL. */
	String getUrl();
}
