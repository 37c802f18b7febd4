/*
 * A thin wrapper of java.util.regex: compiled patterns and their matchers.
 */
package org.nordador.orqa.core;

import java.util.regex.Pattern;

public class RegexUtils
{
	public static Regex compile(String regex)
	{
		return new Regex(Pattern.compile(regex));
	}

	/** A compiled pattern. */
	public static class Regex
	{
		private final Pattern pattern;

		Regex(Pattern pattern)
		{
			this.pattern = pattern;
		}

		public Matcher matcher(CharSequence input)
		{
			return new Matcher(pattern.matcher(input));
		}
	}

	/** The match state of a pattern on one input. */
	public static class Matcher
	{
		private final java.util.regex.Matcher matcher;

		Matcher(java.util.regex.Matcher matcher)
		{
			this.matcher = matcher;
		}

		public boolean find()
		{
			return matcher.find();
		}

		public boolean matches()
		{
			return matcher.matches();
		}

		public String group()
		{
			return matcher.group();
		}

		public String group(String name)
		{
			return matcher.group(name);
		}
	}
}
