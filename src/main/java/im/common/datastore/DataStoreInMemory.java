/*
 * Holds the values in a map sorted by key, so keys come back in key order.
 */
package im.common.datastore;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/** Keeps the objects themselves: a read gives the very object that was set. */
public class DataStoreInMemory extends DataStore {
	public static DataStoreInMemory create() {
		return new DataStoreInMemory();
	}

	private final Map<String, Object> _values = new TreeMap<String, Object>();

	@Override
	public synchronized void set(String key, Object value) {
		_values.put(key, value);
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type) {
		// A missing key gives null. A stored object of another type makes the cast throw
		// ClassCastException.
		return type.cast(_values.get(key));
	}

	@Override
	protected Collection<String> keys() {
		return _values.keySet();
	}
}
