/*
 * A source of versioned artifacts: a local cache and the remote repositories that fill it.
 * Queries take coordinates as a map of the provider's keys, whose version may be an expression
 * (see versionMatchesExpression); what they return carries one concrete version.
 */
package org.nordador.orqa.core.execution.dependencies;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface IDependencyProvider
{
	String getId();

	/** A repository described by properties (for the "maven" provider "id" and "url"). */
	IRepositoryConfig propertiesToRepositoryConfig(Map<String, String> properties);

	/** The newest cached artifact matching the query. */
	IDependencyCoordinates queryCachedArtifact(Map<String, String> coordinates)
		throws DependencyNotFoundException;

	/** The cached artifact's file (callers pass no targetFolder). */
	IDependency fetchCachedArtifact(IDependencyCoordinates coordinates, boolean overwrite,
		File targetFolder) throws DependencyNotFoundException, IOException;

	/**
	 * The artifacts in the repository matching the query, in the repository's order. timeout:
	 * for each connection and read, null for the provider's default.
	 */
	List<? extends IDependencyCoordinates> queryArtifacts(Map<String, String> coordinates,
		IRepositoryConfig repository, Duration timeout, Consumer<String> progress)
		throws DependencyNotFoundException, IOException;

	/**
	 * Downloads the artifact into the cache, unless it is cached already and overwrite is not set.
	 */
	IDependency fetchArtifactToCache(IDependencyCoordinates coordinates,
		IRepositoryConfig repository, boolean overwrite, Consumer<String> progress)
		throws IOException;

	/** Whether a concrete version matches a version expression of this provider. */
	boolean versionMatchesExpression(String version, String expression);
}
