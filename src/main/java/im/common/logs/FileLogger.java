/*
 * Opens its log file once and writes every line to it. write is synchronized, so only one thread
 * writes a line at a time.
 */
package im.common.logs;

import im.common.ProgramError;
import im.common.io.Filename;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Appends log lines to a file. */
public final class FileLogger extends Logger {
	/** The program's log: {@code <directory>/program.log}. */
	public static FileLogger create(Filename directory) {
		return create(directory, "program");
	}

	/** {@code <directory>/<category>.log}. */
	public static FileLogger create(Filename directory, String category) {
		try {
			Filename file = directory.ensureDirectory().slash(category + ".log");
			// Append mode keeps the lines of earlier runs. Autoflush pushes each println to the
			// file at once.
			return new FileLogger(new PrintStream(new FileOutputStream(file.asFile(), true), true, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	private final PrintStream _file;

	private FileLogger(PrintStream file) {
		_file = file;
	}

	@Override
	protected synchronized void write(String line) {
		_file.println(line);
	}
}
