/*
 * A named option of the product (a browser, a mode ...): a key that identifies it and a name shown
 * to the user.
 */
package org.nordador.orqa.core;

public class Choice
{
	private final String name;
	private final String displayName;

	public Choice(String name, String displayName)
	{
		this.name = name;
		this.displayName = (displayName != null) ? displayName : name;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
