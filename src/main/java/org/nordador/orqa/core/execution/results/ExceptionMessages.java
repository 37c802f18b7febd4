/*
 * Messages of exceptions, for showing to the user.
 */
package org.nordador.orqa.core.execution.results;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class ExceptionMessages
{
	/**
	 * The most telling message in the cause chain: the deepest non-blank message, else the name
	 * of the deepest cause's class.
	 */
	public static String getExceptionMessage(Throwable error)
	{
		String message = null;
		Throwable deepest = error;
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Throwable t = error; t != null && seen.add(t); t = t.getCause())
		{
			deepest = t;
			String m = t.getLocalizedMessage();
			if (m != null && !m.isBlank())
			{
				message = m;
			}
		}
		return (message != null) ? message : deepest.getClass().getName();
	}
}
