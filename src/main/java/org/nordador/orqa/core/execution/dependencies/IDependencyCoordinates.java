/*
 * The coordinates of one artifact as a provider found it: read by key (for the "maven" provider
 * groupID, artifactID, version, classifier, extension).
 */
package org.nordador.orqa.core.execution.dependencies;

public interface IDependencyCoordinates
{
	/** The value under key, null if it has none. */
	String getProperty(String key);
}
