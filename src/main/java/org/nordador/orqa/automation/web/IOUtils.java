/*
 * Text helpers for paths: Windows-style %NAME% environment references.
 */
package org.nordador.orqa.automation.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IOUtils
{
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("%([^%]+)%");

	/** Replaces every %NAME% by that environment variable; an unknown name is an IllegalArgumentException. */
	public static String replaceEnvironmentVariables(String text)
	{
		Matcher matcher = VARIABLE_PATTERN.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find())
		{
			String value = System.getenv(matcher.group(1));
			if (value == null)
			{
				throw new IllegalArgumentException("Unknown environment variable: " + matcher.group(1));
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
