/*
 * Dotted version strings ("120.0.6099.109"): ordering, truncation and version expressions.
 * An expression is a pattern such as "120.0.6099.109" or "120.*" (a "*" segment matches the rest)
 * or an inclusive range "low:high" of such patterns, where "*" alone leaves that end open
 * ("76.*:*", "98.*:108.*").
 */
package org.nordador.orqa.core;

import java.util.Arrays;
import java.util.regex.Pattern;

public class VersionUtils
{
	private static final Pattern DOT = Pattern.compile("\\.");
	private static final Pattern NUMBER = Pattern.compile("\\d+");

	/**
	 * Compares segment by segment, numerically where both segments are numbers ("120.0" > "99.0"),
	 * as text otherwise; a missing segment counts as "0". Null sorts first.
	 */
	public static int compareVersions(String a, String b)
	{
		if (a == null || b == null)
		{
			return (a == null) ? ((b == null) ? 0 : -1) : 1;
		}
		return compare(a, b);
	}

	/** The first segments of the version: ("120.0.6099.109", 1) gives "120". */
	public static String truncateVersion(String version, int segments)
	{
		String[] parts = DOT.split(version, -1);
		return String.join(".", Arrays.copyOf(parts, Math.min(segments, parts.length)));
	}

	/** Whether the version matches the pattern or range; a null or blank version matches nothing. */
	public static boolean versionMatchesExpression(String version, String expression)
	{
		if (version == null || version.isBlank() || expression == null)
		{
			return false;
		}
		version = version.trim();
		int colon = expression.indexOf(':');
		if (colon < 0)
		{
			return compare(version, expression.trim()) == 0;
		}
		String low = expression.substring(0, colon).trim();
		String high = expression.substring(colon + 1).trim();
		return compare(version, low) >= 0 && compare(version, high) <= 0;
	}

	/** The expression that matches every version of the same major: "156.0.7632.0" gives "156.*". */
	public static String matchesMajorVersionExpression(String version)
	{
		return truncateVersion(version.trim(), 1) + ".*";
	}

	/** Compares a version to a version or pattern; a "*" segment of either ends it as equal. */
	private static int compare(String version, String pattern)
	{
		String[] v = DOT.split(version, -1);
		String[] p = DOT.split(pattern, -1);
		for (int i = 0; i < Math.max(v.length, p.length); i++)
		{
			String vs = (i < v.length) ? v[i] : "0";
			String ps = (i < p.length) ? p[i] : "0";
			if (vs.equals("*") || ps.equals("*"))
			{
				return 0;
			}
			int result = compareSegments(vs, ps);
			if (result != 0)
			{
				return Integer.signum(result);
			}
		}
		return 0;
	}

	private static int compareSegments(String a, String b)
	{
		if (NUMBER.matcher(a).matches() && NUMBER.matcher(b).matches())
		{
			a = a.replaceFirst("^0+(?=.)", "");
			b = b.replaceFirst("^0+(?=.)", "");
			return (a.length() != b.length()) ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
		}
		return a.compareTo(b);
	}
}
