/*
 * Gives a test a directory. create makes a fresh system temp directory, use empties a given path
 * or creates it, and write puts a text file inside.
 */
package im.common.testing;

import im.common.ProgramError;
import im.common.io.Filename;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A directory for a test's files. */
public final class TemporaryDirectory {
	/** A new empty directory. */
	public static TemporaryDirectory create() {
		try {
			return new TemporaryDirectory(Filename.from(Files.createTempDirectory("test").toString()));
		} catch (IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	/** The given directory, created when missing, and emptied. */
	public static TemporaryDirectory use(String path) {
		Filename directory = Filename.from(path).ensureDirectory();
		// Only the children are deleted, so the directory itself stays and its path can be used
		// again.
		for (File file : directory.asFile().listFiles())
			delete(file);
		return new TemporaryDirectory(directory);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// A symbolic link is deleted itself and not followed, so files outside the directory stay
		// untouched.
		if (children != null && !Files.isSymbolicLink(file.toPath()))
			for (File child : children)
				delete(child);
		// Children are deleted first, because delete fails on a directory that isn't empty.
		if (!file.delete())
			throw ProgramError.withMessage("Unable to delete " + file);
	}

	private final Filename _path;

	private TemporaryDirectory(Filename path) {
		_path = path;
	}

	public Filename path() {
		return _path;
	}

	public void write(String name, String text) {
		_path.slash(name).write(text);
	}

	@Override
	public String toString() {
		return _path.toString();
	}
}
