/*
 * List helpers: a builder that joins collections into one list.
 */
package org.nordador.orqa.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListUtils
{
	/** Collects elements in order. */
	public static class ListBuilder<T>
	{
		private final List<T> list = new ArrayList<>();

		public ListBuilder<T> all(Collection<? extends T> elements)
		{
			list.addAll(elements);
			return this;
		}

		public List<T> build()
		{
			return new ArrayList<>(list);
		}
	}
}
