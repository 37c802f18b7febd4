/*
 * The version rules that driver lookups and browser-specific arguments rest on.
 */
package org.nordador.orqa.core;

import static org.junit.jupiter.api.Assertions.*;
import static org.nordador.orqa.core.VersionUtils.*;

import org.junit.jupiter.api.Test;

class VersionUtilsTest
{
	@Test
	void comparesSegmentsNumericallyAndTruncates()
	{
		// Segments compare as numbers: 120 > 99, although "120" sorts before "99" as text.
		assertTrue(compareVersions("120.0", "99.0") > 0);
		// A missing trailing segment compares the same as 0.
		assertEquals(0, compareVersions("120", "120.0"));
		// A null version sorts below any version.
		assertTrue(compareVersions(null, "1.0") < 0);
		assertEquals("120", truncateVersion("120.0.6099.109", 1));
	}

	@Test
	void matchesPatternsAndInclusiveRanges()
	{
		assertTrue(versionMatchesExpression("120.0.6099.109", "120.*"));
		// "12.0" fails "120.*", so a pattern matches whole segments, not a text prefix.
		assertFalse(versionMatchesExpression("12.0", "120.*"));
		assertTrue(versionMatchesExpression("120.0.6099.109", "120.0.6099.109"));

		// "low:high" is a range, and a "*" upper bound leaves it open, so 156 is above 76 and
		// matches.
		assertTrue(versionMatchesExpression("156.0.7632.0", "76.*:*"));
		assertFalse(versionMatchesExpression("75.9", "76.*:*"));

		// The bound 108.* takes in every 108.x, so 108.9.9 is inside and 109.0 is outside.
		assertTrue(versionMatchesExpression("108.9.9", "98.*:108.*"));
		assertFalse(versionMatchesExpression("109.0", "98.*:108.*"));

		assertFalse(versionMatchesExpression(null, "76.*:*"));
	}

	@Test
	void majorVersionExpressionMatchesTheSameMajorOnly()
	{
		String expression = matchesMajorVersionExpression("156.0.7632.0");
		assertEquals("156.*", expression);
		assertTrue(versionMatchesExpression("156.0.7632.116", expression));
	}
}
