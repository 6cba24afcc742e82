package im.common.datastore;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/** Keeps the JSON text of the objects, so a read gives a copy, as a file store does. */
public class DataStoreInMemoryJson extends DataStore {
	public static DataStoreInMemoryJson create() {
		return new DataStoreInMemoryJson();
	}

	private final Map<String, String> _values = new TreeMap<String, String>();

	@Override
	public synchronized void set(String key, Object value) {
		_values.put(key, json.toJson(value));
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type) {
		return json.fromJson(_values.get(key), type);
	}

	@Override
	protected Collection<String> keys() {
		return _values.keySet();
	}
}
