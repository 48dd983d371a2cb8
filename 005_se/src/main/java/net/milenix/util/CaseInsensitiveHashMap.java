package net.milenix.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * A map whose String keys match regardless of case: "IMG_1.JPG" and "img_1.jpg" are the same
 * key.
 */
public class CaseInsensitiveHashMap<V> extends HashMap<String, V> {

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
	public V remove(Object key) {
		return super.remove(normalize(key));
	}

	@Override
	public V merge(String key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		return super.merge(normalize(key), value, remappingFunction);
	}
}
