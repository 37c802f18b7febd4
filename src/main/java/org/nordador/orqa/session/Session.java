/*
 * A named automation session (a browser, an application ...) that a SessionManager keeps.
 */
package org.nordador.orqa.session;

public abstract class Session
{
	private final String name;

	protected Session(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
