/*
 * Small string helpers.
 */
package org.nordador.orqa.core;

public class StringUtils
{
	public static boolean isEmptyOrNull(String value)
	{
		return value == null || value.isEmpty();
	}

	/** The value, or "" for null. */
	public static String blankIfEmpty(String value)
	{
		return (value == null) ? "" : value;
	}

	/** The value without the given character repeated at its start. */
	public static String ltrim(String value, char c)
	{
		int start = 0;
		while (start < value.length() && value.charAt(start) == c)
		{
			start++;
		}
		return value.substring(start);
	}
}
