/*
 * Map helpers: a map from alternating keys and values, and a builder for constant maps.
 */
package org.nordador.orqa.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapUtils
{
	/** A mutable map of the given keys and values, in order: key1, value1, key2, value2 ... */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> newMap(Object... keysAndValues)
	{
		Map<K, V> result = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			result.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return result;
	}

	/** Collects entries in insertion order. */
	public static class MapBuilder<K, V>
	{
		private final Map<K, V> map = new LinkedHashMap<>();

		public MapBuilder<K, V> p(K key, V value)
		{
			map.put(key, value);
			return this;
		}

		public Map<K, V> build()
		{
			return new LinkedHashMap<>(map);
		}

		public Map<K, V> buildImmutable()
		{
			return Collections.unmodifiableMap(build());
		}
	}
}
