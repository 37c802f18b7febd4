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
import java.math.BigInteger;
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

import org.nordador.orqa.core.XMLUtils;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MavenDependencyProvider implements IDependencyProvider
{
	public static final String LOCAL_REPOSITORY_PROPERTY = "orqa.maven.localRepository";
	public static final String MIRROR_PROPERTY = "orqa.maven.mirror";

	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

	/** Coordinates keyed groupID, artifactID, version, classifier, extension. */
	private record Coordinates(Map<String, String> properties) implements IDependencyCoordinates
	{
		@Override
		public String getProperty(String key)
		{
			return properties.get(key);
		}

		Coordinates withVersion(String version)
		{
			Map<String, String> result = new HashMap<>(properties);
			result.put("version", version);
			return new Coordinates(result);
		}
	}

	private record Repository(String id, String url) implements IRepositoryConfig
	{
		@Override
		public String getId()
		{
			return id;
		}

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
		return new Repository(properties.get("id"), properties.get("url"));
	}

	private static File getLocalRepository()
	{
		return new File(System.getProperty(LOCAL_REPOSITORY_PROPERTY,
			System.getProperty("user.home") + "/.m2/repository"));
	}

	/** <group path>/<artifact>, relative to a repository's root. */
	private static String getArtifactPath(IDependencyCoordinates coordinates)
	{
		return coordinates.getProperty("groupID").replace('.', '/') + "/"
			+ coordinates.getProperty("artifactID");
	}

	/** <group path>/<artifact>/<version>/<artifact>-<version>[-<classifier>].<extension> */
	private static String getFilePath(IDependencyCoordinates coordinates, String version)
	{
		String classifier = coordinates.getProperty("classifier");
		String extension = coordinates.getProperty("extension");
		return getArtifactPath(coordinates) + "/" + version + "/"
			+ coordinates.getProperty("artifactID") + "-" + version
			+ (classifier == null || classifier.isEmpty() ? "" : "-" + classifier) + "."
			+ (extension == null ? "jar" : extension);
	}

	@Override
	public IDependencyCoordinates queryCachedArtifact(Map<String, String> query)
		throws DependencyNotFoundException
	{
		Coordinates coordinates = new Coordinates(query);
		String newest = null;
		File[] versionFolders = new File(getLocalRepository(), getArtifactPath(coordinates)).listFiles();
		for (File folder : versionFolders == null ? new File[0] : versionFolders)
		{
			String version = folder.getName();
			if (versionMatchesExpression(version, query.get("version"))
				&& new File(getLocalRepository(), getFilePath(coordinates, version)).isFile()
				&& (newest == null || compareVersions(version, newest) > 0))
			{
				newest = version;
			}
		}
		if (newest == null)
		{
			throw new DependencyNotFoundException("Not in the local repository: " + query);
		}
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
		if (targetFolder == null)
		{
			return () -> file;
		}
		File copy = new File(targetFolder, file.getName());
		if (overwrite || !copy.exists())
		{
			targetFolder.mkdirs();
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return () -> copy;
	}

	/** The repository's base URL (or the mirror's) with a trailing slash. */
	private static String getRepositoryUrl(IRepositoryConfig repository)
	{
		String url = System.getProperty(MIRROR_PROPERTY, repository.getUrl());
		return url.endsWith("/") ? url : url + "/";
	}

	private static InputStream open(String url, Duration timeout, Consumer<String> progress)
		throws IOException
	{
		if (progress != null)
		{
			progress.accept(url);
		}
		URLConnection connection = URI.create(url).toURL().openConnection();
		int millis = (int) (timeout == null ? DEFAULT_TIMEOUT : timeout).toMillis();
		connection.setConnectTimeout(millis);
		connection.setReadTimeout(millis);
		return connection.getInputStream();
	}

	@Override
	public List<? extends IDependencyCoordinates> queryArtifacts(Map<String, String> query,
		IRepositoryConfig repository, Duration timeout, Consumer<String> progress)
		throws DependencyNotFoundException, IOException
	{
		Coordinates coordinates = new Coordinates(query);
		String url = getRepositoryUrl(repository) + getArtifactPath(coordinates) + "/maven-metadata.xml";
		NodeList versions;
		try (InputStream in = open(url, timeout, progress))
		{
			versions = XMLUtils.readXml(in, null).getElementsByTagName("version");
		}
		catch (SAXException | ParserConfigurationException e)
		{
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
		if (overwrite || !file.isFile())
		{
			file.getParentFile().mkdirs();
			// Written under a temporary name first, so a broken download is never taken as cached.
			File part = new File(file.getPath() + ".part");
			try (InputStream in = open(getRepositoryUrl(repository) + path, null, progress))
			{
				Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return () -> file;
	}

	/**
	 * Maven version ranges: "[a,b)", "(a,b]", "[a,]" / "[a,)" (no upper bound), "[a]" (exactly a),
	 * and unions of ranges such as "[1,2),[3,4)"; a plain version matches only itself; "*" matches
	 * every version. A null version matches nothing.
	 */
	@Override
	public boolean versionMatchesExpression(String version, String expression)
	{
		if (version == null)
		{
			return false;
		}
		if (expression.equals("*"))
		{
			return true;
		}
		for (String range : expression.split("(?<=[\\])])\\s*,"))
		{
			range = range.trim();
			if (!range.startsWith("[") && !range.startsWith("("))
			{
				if (compareVersions(version, range) == 0)
				{
					return true;
				}
				continue;
			}
			String[] bounds = range.substring(1, range.length() - 1).split(",", -1);
			String low = bounds[0].trim();
			String high = (bounds.length == 1 ? low : bounds[1]).trim();
			if ((low.isEmpty() || compareVersions(version, low) >= (range.startsWith("[") ? 0 : 1))
				&& (high.isEmpty() || compareVersions(version, high) <= (range.endsWith("]") ? 0 : -1)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares dot- or hyphen-separated segments in turn, numerically where both are numbers,
	 * otherwise as text; a missing segment counts as 0 ("121" equals "121.0").
	 */
	static int compareVersions(String a, String b)
	{
		String[] as = a.split("[.-]");
		String[] bs = b.split("[.-]");
		for (int i = 0; i < Math.max(as.length, bs.length); i++)
		{
			String x = i < as.length ? as[i] : "0";
			String y = i < bs.length ? bs[i] : "0";
			int result = x.matches("\\d+") && y.matches("\\d+")
				? new BigInteger(x).compareTo(new BigInteger(y))
				: x.compareTo(y);
			if (result != 0)
			{
				return result;
			}
		}
		return 0;
	}
}
