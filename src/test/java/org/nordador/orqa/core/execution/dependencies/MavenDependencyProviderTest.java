/*
 * Tests of the "maven" dependency provider's version ranges (its query, download and cache lookup
 * run in DriverManagersTest's Maven fetch).
 */
package org.nordador.orqa.core.execution.dependencies;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MavenDependencyProviderTest
{
	private final IDependencyProvider maven = DependencyManager.getDependencyProvider("maven");

	@Test
	void versionRanges()
	{
		assertFalse(maven.versionMatchesExpression("121.0", "[120,121)"));
		assertTrue(maven.versionMatchesExpression("120", "[120,121)"));
		assertFalse(maven.versionMatchesExpression("120", "(120,121]"));
		assertTrue(maven.versionMatchesExpression("121.0", "(120,121]"));
		assertFalse(maven.versionMatchesExpression(null, "*"));
		assertThrows(IllegalArgumentException.class, () -> DependencyManager.getDependencyProvider("none"));
	}
}
