/*
 * Wraps a path string as an immutable value. Each call builds a fresh File from the path, so
 * checks such as exists see the disk as it is at that moment. read and write use UTF-8 and rethrow
 * IO failures as ProgramError.
 */
package im.common.io;

import im.common.ProgramError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A path in the file system, as text. */
public final class Filename {
	public static Filename from(String path) {
		return new Filename(path);
	}

	/**
	 * Checks at once, so a wrong path fails when it is given, not when it is first used.
	 */
	public static Filename fromExistingDirectory(String path) {
		Filename directory = from(path);
		if (!directory.asFile().isDirectory())
			throw ProgramError.withMessage("Not an existing directory: " + path);
		return directory;
	}

	private final String _path;

	private Filename(String path) {
		_path = path;
	}

	public Filename slash(String name) {
		// File joins the parts with the platform separator, so from("a").slash("b") gives a/b on
		// Unix.
		return new Filename(new File(_path, name).getPath());
	}

	/** Creates the directory and its parents when missing; throws when it isn't a directory afterwards. */
	public Filename ensureDirectory() {
		// mkdirs runs only when the path isn't already a directory. A path that exists as a plain
		// file makes mkdirs fail, and so this throws.
		if (!asFile().isDirectory() && !asFile().mkdirs())
			throw ProgramError.withMessage("Unable to create directory " + _path);
		return this;
	}

	public boolean exists() {
		return asFile().exists();
	}

	public boolean mkdir() {
		return asFile().mkdir();
	}

	public File asFile() {
		return new File(_path);
	}

	public String asUrlString() {
		return asFile().toURI().toString();
	}

	public String value() {
		return _path;
	}

	public String read() {
		try {
			return new String(Files.readAllBytes(asFile().toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	public void write(String text) {
		try {
			// Files.write with no options creates the file when missing and replaces an existing
			// file's content.
			Files.write(asFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	@Override
	public String toString() {
		return _path;
	}
}
