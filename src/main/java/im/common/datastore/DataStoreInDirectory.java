/*
 * Stores each value as JSON text in its own file, named by key plus extension, inside one
 * directory. set writes the file and find parses it back into a new object. keys takes the names
 * of the files that end in the extension, strips that ending, and sorts them.
 */
package im.common.datastore;

import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;

import java.io.File;
import java.util.Collection;
import java.util.TreeSet;

import javax.annotation.Nullable;

/** One JSON file a key: {@code <directory>/<key>.<extension>}. */
public class DataStoreInDirectory extends DataStore {
	public static DataStoreInDirectory in(Filename directory, String extension) {
		// The extension is given without its dot, which is added here, so "json" gives files such
		// as key.json. The directory is created when missing.
		return new DataStoreInDirectory(directory.ensureDirectory(), "." + extension);
	}

	public static DataStoreInDirectory inTemp(TemporaryDirectory directory, String extension) {
		return in(directory.path(), extension);
	}

	private final Filename _directory;
	private final String _extension;

	private DataStoreInDirectory(Filename directory, String extension) {
		_directory = directory;
		_extension = extension;
	}

	@Override
	public synchronized void set(String key, Object value) {
		_directory.slash(key + _extension).write(json.toJson(value));
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type) {
		Filename file = _directory.slash(key + _extension);
		return file.exists() ? json.fromJson(file.read(), type) : null;
	}

	@Override
	protected Collection<String> keys() {
		TreeSet<String> keys = new TreeSet<String>();
		File[] files = _directory.asFile().listFiles();
		// listFiles gives null when the directory can't be listed, which counts here as no keys.
		for (File file : files == null ? new File[0] : files) {
			String name = file.getName();
			if (name.endsWith(_extension))
				keys.add(name.substring(0, name.length() - _extension.length()));
		}
		return keys;
	}
}
