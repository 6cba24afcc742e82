package im.common.datastore;

import im.common.ProgramError;
import im.common.collections.LinqList;

import java.util.Collection;

import javax.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

/** Objects stored under string keys. */
public abstract class DataStore {
	/** Lenient, so hand-written files may leave names unquoted and quote numbers. */
	protected static final Gson json = new GsonBuilder().setStrictness(Strictness.LENIENT).create();

	public abstract void set(String key, Object value);

	@Nullable
	public abstract <T> T find(String key, Class<T> type);

	/** The keys, in order. */
	protected abstract Collection<String> keys();

	public <T> T get(String key, Class<T> type) {
		T value = find(key, type);
		if (value == null)
			throw ProgramError.withMessage("Nothing stored under " + key);
		return value;
	}

	public synchronized <T> LinqList<T> valuesAs(Class<T> type) {
		LinqList<T> values = new LinqList<T>();
		for (String key : keys())
			values.add(get(key, type));
		return values;
	}
}
