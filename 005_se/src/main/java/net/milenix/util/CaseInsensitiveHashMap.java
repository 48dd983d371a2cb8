/*
 * Lower-cases String keys with the root locale before they reach HashMap. Each overridden read,
 * write and remove then finds one entry for any casing. Because keys are stored lower-cased,
 * keySet and entrySet return the lower-cased forms.
 */
package net.milenix.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A map whose String keys match regardless of case: "IMG_1.JPG" and "img_1.jpg" are the same
 * key.
 */
public class CaseInsensitiveHashMap<V> extends HashMap<String, V> {

	/**
	 * Locale.ROOT makes the folding independent of the default locale. Non-String keys and null
	 * both become null, so they all address the one null key.
	 */
	private static String normalize(Object key) {
		return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : null;
	}

	@Override
	public V get(Object key) {
		return super.get(normalize(key));
	}

	@Override
	public V getOrDefault(Object key, V defaultValue) {
		return super.getOrDefault(normalize(key), defaultValue);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(normalize(key));
	}

	@Override
	public V put(String key, V value) {
		return super.put(normalize(key), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> m) {
		// Each entry goes through put so that its key is normalized. HashMap.putAll stores keys as
		// given.
		for (Map.Entry<? extends String, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V putIfAbsent(String key, V value) {
		return super.putIfAbsent(normalize(key), value);
	}

	@Override
	public V computeIfAbsent(String key, Function<? super String, ? extends V> mappingFunction) {
		// The mapping function gets the key in the caller's casing, not the lower-cased one.
		return super.computeIfAbsent(normalize(key), k -> mappingFunction.apply(key));
	}

	@Override
	public V compute(String key, BiFunction<? super String, ? super V, ? extends V> remappingFunction) {
		// As with computeIfAbsent, the caller's casing is passed to the remapping function.
		return super.compute(normalize(key), (k, v) -> remappingFunction.apply(key, v));
	}

	@Override
	public V remove(Object key) {
		return super.remove(normalize(key));
	}

	@Override
	public V merge(String key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		return super.merge(normalize(key), value, remappingFunction);
	}
}
