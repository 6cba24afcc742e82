/*
 * Map lookup giving the default when the key is absent or maps to null.
 */
package im.common.collections;

import java.util.Map;

public final class MapEx {
	public static <K, V> V getDefault(Map<K, V> map, K key, V defaultValue) {
		V value = map.get(key);
		return value == null ? defaultValue : value;
	}

	private MapEx() {}
}
