/*
 * The "maven" dependency provider: artifacts in Maven repository layout
 * (<group path>/<artifact>/<version>/<artifact>-<version>[-<classifier>].<extension>), cached in a
 * local repository (system property orqa.maven.localRepository, default ~/.m2/repository) and
 * fetched from remote repositories over any URL the JDK opens (http, https, file). Versions come
 * from a repository's maven-metadata.xml. The system property orqa.maven.mirror, when set, is used
 * in place of every remote repository's URL.
 */
package org.nordador.orqa.core.execution.dependencies;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.ParserConfigurationException;

import org.nordador.orqa.core.VersionUtils;
import org.nordador.orqa.core.XMLUtils;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The provider keeps no state of its own and reads the system properties afresh on each call.
 * Queries and fetches connect only through the coordinates they return: queryCachedArtifact gives
 * a concrete version that fetchCachedArtifact turns into a file, and queryArtifacts gives versions
 * that fetchArtifactToCache downloads.
 */
public class MavenDependencyProvider implements IDependencyProvider
{
	public static final String LOCAL_REPOSITORY_PROPERTY = "orqa.maven.localRepository";
	public static final String MIRROR_PROPERTY = "orqa.maven.mirror";

	/**
	 * Used for both the connect and the read timeout when queryArtifacts gets none, and for every
	 * download by fetchArtifactToCache, which never passes one.
	 */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

	/** Coordinates keyed groupID, artifactID, version, classifier, extension. */
	private record Coordinates(Map<String, String> properties) implements IDependencyCoordinates
	{
		@Override
		public String getProperty(String key)
		{
			return properties.get(key);
		}

		/**
		 * Copies the map so the query keeps its version expression; a query for "[1.0,2.0)" yields
		 * one result per matching version, each with its own map holding, say, "1.4".
		 */
		Coordinates withVersion(String version)
		{
			Map<String, String> result = new HashMap<>(properties);
			result.put("version", version);
			return new Coordinates(result);
		}
	}

	private record Repository(String url) implements IRepositoryConfig
	{
		@Override
		public String getUrl()
		{
			return url;
		}
	}

	@Override
	public String getId()
	{
		return "maven";
	}

	@Override
	public IRepositoryConfig propertiesToRepositoryConfig(Map<String, String> properties)
	{
		// Only "url" is read; other properties such as "id" play no part.
		return new Repository(properties.get("url"));
	}

	private static File getLocalRepository()
	{
		// Read on each call, so a change of the property applies to the next lookup.
		return new File(System.getProperty(LOCAL_REPOSITORY_PROPERTY,
			System.getProperty("user.home") + "/.m2/repository"));
	}

	/** <group path>/<artifact>, relative to a repository's root. */
	private static String getArtifactPath(IDependencyCoordinates coordinates)
	{
		// groupID and artifactID must be set; e.g. "org.example.app" and "tool" give
		// "org/example/app/tool".
		return coordinates.getProperty("groupID").replace('.', '/') + "/"
			+ coordinates.getProperty("artifactID");
	}

	/** <group path>/<artifact>/<version>/<artifact>-<version>[-<classifier>].<extension> */
	private static String getFilePath(IDependencyCoordinates coordinates, String version)
	{
		String classifier = coordinates.getProperty("classifier");
		String extension = coordinates.getProperty("extension");
		// A null or empty classifier is left out and a null extension means jar; artifact "tool",
		// version "1.4", classifier "linux" and no extension give
		// "org/example/app/tool/1.4/tool-1.4-linux.jar".
		return getArtifactPath(coordinates) + "/" + version + "/"
			+ coordinates.getProperty("artifactID") + "-" + version
			+ (classifier == null || classifier.isEmpty() ? "" : "-" + classifier) + "."
			+ (extension == null ? "jar" : extension);
	}

	/**
	 * Each folder under the artifact's path is taken as a version. Among those matching the
	 * query's version and holding the expected file, the greatest by VersionUtils.compareVersions
	 * wins, and on a tie the first listed is kept.
	 */
	@Override
	public IDependencyCoordinates queryCachedArtifact(Map<String, String> query)
		throws DependencyNotFoundException
	{
		Coordinates coordinates = new Coordinates(query);
		String newest = null;
		// listFiles gives null when the artifact folder is missing, which counts as no versions
		// and ends in DependencyNotFoundException.
		File[] versionFolders = new File(getLocalRepository(), getArtifactPath(coordinates)).listFiles();
		for (File folder : versionFolders == null ? new File[0] : versionFolders)
		{
			String version = folder.getName();
			// The file check skips folders without this classifier and extension, and folders
			// holding only the ".part" file of an interrupted download.
			if (versionMatchesExpression(version, query.get("version"))
				&& new File(getLocalRepository(), getFilePath(coordinates, version)).isFile()
				&& (newest == null || VersionUtils.compareVersions(version, newest) > 0))
			{
				newest = version;
			}
		}
		if (newest == null)
		{
			throw new DependencyNotFoundException("Not in the local repository: " + query);
		}
		// The result keeps every key of the query but carries the concrete version in place of the
		// expression.
		return coordinates.withVersion(newest);
	}

	@Override
	public IDependency fetchCachedArtifact(IDependencyCoordinates coordinates, boolean overwrite,
		File targetFolder) throws DependencyNotFoundException, IOException
	{
		File file = new File(getLocalRepository(),
			getFilePath(coordinates, coordinates.getProperty("version")));
		if (!file.isFile())
		{
			throw new DependencyNotFoundException("Not in the local repository: " + file);
		}
		return () -> file;
	}

	/** The repository's base URL (or the mirror's) with a trailing slash. */
	private static String getRepositoryUrl(IRepositoryConfig repository)
	{
		// The mirror replaces the whole base URL of every repository; the trailing slash lets
		// relative paths be appended directly.
		String url = System.getProperty(MIRROR_PROPERTY, repository.getUrl());
		return url.endsWith("/") ? url : url + "/";
	}

	private static InputStream open(String url, Duration timeout) throws IOException
	{
		URLConnection connection = URI.create(url).toURL().openConnection();
		// One value serves both timeouts; a zero Duration gives 0 ms, which URLConnection takes as
		// no timeout.
		int millis = (int) (timeout == null ? DEFAULT_TIMEOUT : timeout).toMillis();
		connection.setConnectTimeout(millis);
		connection.setReadTimeout(millis);
		// The caller owns the stream and closes it, as both callers do with try-with-resources.
		return connection.getInputStream();
	}

	@Override
	public List<? extends IDependencyCoordinates> queryArtifacts(Map<String, String> query,
		IRepositoryConfig repository, Duration timeout, Consumer<String> progress)
		throws DependencyNotFoundException, IOException
	{
		Coordinates coordinates = new Coordinates(query);
		// The metadata lies at the artifact level beside the version folders, e.g.
		// "org/example/app/tool/maven-metadata.xml".
		String url = getRepositoryUrl(repository) + getArtifactPath(coordinates) + "/maven-metadata.xml";
		NodeList versions;
		try (InputStream in = open(url, timeout))
		{
			// Every version element at any depth is taken in document order, and the result keeps
			// that order.
			versions = XMLUtils.readXml(in, null).getElementsByTagName("version");
		}
		catch (SAXException | ParserConfigurationException e)
		{
			// Parse failures become IOException, so callers treat them like an unreachable
			// repository; only an empty match is DependencyNotFoundException.
			throw new IOException("Cannot read " + url, e);
		}
		List<Coordinates> result = new ArrayList<>();
		for (int i = 0; i < versions.getLength(); i++)
		{
			String version = versions.item(i).getTextContent().trim();
			if (versionMatchesExpression(version, query.get("version")))
			{
				result.add(coordinates.withVersion(version));
			}
		}
		if (result.isEmpty())
		{
			throw new DependencyNotFoundException("No version in " + url + " matches " + query);
		}
		return result;
	}

	@Override
	public IDependency fetchArtifactToCache(IDependencyCoordinates coordinates,
		IRepositoryConfig repository, boolean overwrite, Consumer<String> progress) throws IOException
	{
		String path = getFilePath(coordinates, coordinates.getProperty("version"));
		File file = new File(getLocalRepository(), path);
		// With overwrite set the artifact is downloaded again even when it is cached.
		if (overwrite || !file.isFile())
		{
			file.getParentFile().mkdirs();
			// Written under a temporary name first, so a broken download is never taken as cached.
			File part = new File(file.getPath() + ".part");
			// The remote path is the same relative path as the cache file, so the cache mirrors
			// the repository layout.
			try (InputStream in = open(getRepositoryUrl(repository) + path, null))
			{
				// REPLACE_EXISTING overwrites a ".part" left by an earlier failed download; if
				// copying throws, the move is skipped and the cached file stays as it was.
				Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return () -> file;
	}

	/**
	 * "*" matches every version; a range "[a,b)" (as MavenWebDriverManager builds it, "(" and "]"
	 * for exclusive and inclusive bounds) the versions between its bounds. A null version matches
	 * nothing.
	 */
	@Override
	public boolean versionMatchesExpression(String version, String expression)
	{
		if (version == null)
		{
			return false;
		}
		// Any other expression is read as a two-bound range whose first and last characters are
		// the brackets.
		if (expression.equals("*"))
		{
			return true;
		}
		String[] bounds = expression.substring(1, expression.length() - 1).split(",");
		// The brackets pick the thresholds: "[" needs a comparison of at least 0, "(" at least 1,
		// "]" at most 0 and ")" at most -1. For "[1.0,2.0)" the inner text "1.0,2.0" splits into
		// the two bounds, so "1.0" itself matches and "2.0" does not.
		return VersionUtils.compareVersions(version, bounds[0].trim()) >= (expression.startsWith("[") ? 0 : 1)
			&& VersionUtils.compareVersions(version, bounds[1].trim()) <= (expression.endsWith("]") ? 0 : -1);
	}
}
