/*
 * Tests of the "maven" dependency provider: its version ranges, and the query, download and
 * cache lookup of an artifact over a file: repository laid out in a temp dir.
 */
package org.nordador.orqa.core.execution.dependencies;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenDependencyProviderTest
{
	private final IDependencyProvider maven = DependencyManager.getDependencyProvider("maven");

	@Test
	void versionRanges()
	{
		assertTrue(maven.versionMatchesExpression("120.0.6099.109", "[120,121)"));
		assertFalse(maven.versionMatchesExpression("121.0", "[120,121)"));
		assertTrue(maven.versionMatchesExpression("120", "[120,121)"));
		assertFalse(maven.versionMatchesExpression("120", "(120,121]"));
		assertTrue(maven.versionMatchesExpression("121.0", "(120,121]"));
		assertTrue(maven.versionMatchesExpression("999.1", "[120,]"));
		assertFalse(maven.versionMatchesExpression("99.9", "[120,)"));
		assertTrue(maven.versionMatchesExpression("1.10", "1.10"));
		assertFalse(maven.versionMatchesExpression("1.10", "1.9"));
		assertTrue(maven.versionMatchesExpression("3.5", "[1,2),[3,4)"));
		assertFalse(maven.versionMatchesExpression("2.5", "[1,2),[3,4)"));
		assertFalse(maven.versionMatchesExpression(null, "*"));
		assertThrows(IllegalArgumentException.class, () -> DependencyManager.getDependencyProvider("none"));
	}

	@Test
	void queryFetchAndFindInCache(@TempDir Path remote, @TempDir Path local) throws Exception
	{
		Path artifact = remote.resolve("org/example/drivers/chromedriver");
		Files.createDirectories(artifact);
		Files.writeString(artifact.resolve("maven-metadata.xml"), "<metadata><versioning><versions>"
			+ "<version>119.0.1</version><version>120.0.1</version><version>120.0.6099.109</version>"
			+ "<version>121.0.2</version></versions></versioning></metadata>");
		Path zip = artifact.resolve("120.0.6099.109/chromedriver-120.0.6099.109-linux64.zip");
		Files.createDirectories(zip.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("chromedriver"));
			out.write("driver".getBytes());
		}
		String oldMirror = System.setProperty("orqa.maven.mirror", remote.toUri().toString());
		String oldLocal = System.setProperty("orqa.maven.localRepository", local.toString());
		try
		{
			Map<String, String> query = Map.of("groupID", "org.example.drivers", "artifactID",
				"chromedriver", "version", "[120,121)", "classifier", "linux64", "extension", "zip");
			assertThrows(DependencyNotFoundException.class, () -> maven.queryCachedArtifact(query));

			IRepositoryConfig repository = maven.propertiesToRepositoryConfig(
				Map.of("id", "vendor", "url", "https://unreachable.invalid/repository/"));
			List<? extends IDependencyCoordinates> found = maven.queryArtifacts(query, repository, null, null);
			assertEquals(List.of("120.0.1", "120.0.6099.109"),
				found.stream().map(c -> c.getProperty("version")).toList());

			File fetched = maven.fetchArtifactToCache(found.getLast(), repository, false, null).getDependencyFile();
			assertEquals(local.resolve("org/example/drivers/chromedriver/120.0.6099.109/"
				+ "chromedriver-120.0.6099.109-linux64.zip").toFile(), fetched);
			assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(fetched.toPath()));

			System.clearProperty("orqa.maven.mirror");
			IDependencyCoordinates cached = maven.queryCachedArtifact(query);
			assertEquals("120.0.6099.109", cached.getProperty("version"));
			assertEquals(fetched, maven.fetchCachedArtifact(cached, false, null).getDependencyFile());
		}
		finally
		{
			restore("orqa.maven.mirror", oldMirror);
			restore("orqa.maven.localRepository", oldLocal);
		}
	}

	private static void restore(String key, String value)
	{
		if (value == null)
		{
			System.clearProperty(key);
		}
		else
		{
			System.setProperty(key, value);
		}
	}
}
