/*
 * Subclasses supply only write. Every error and info overload ends in log, which puts the local
 * time and the level before the message. The format overloads go through String.format, and the
 * Throwable overloads add the stack trace on the lines that follow.
 */
package im.common.logs;

import im.common.functions.Actions;
import im.common.io.Streams;

import java.io.PrintStream;
import java.time.LocalDateTime;

/** Writes log lines, each starting with the time and the level. */
public abstract class Logger {
	protected abstract void write(String line);

	public void error(String message) {
		log("ERROR", message);
	}

	public void error(String format, Object... args) {
		error(String.format(format, args));
	}

	public void error(final Throwable error, String message) {
		// The stack trace is captured as text, so it goes through the same write as the message.
		error(message + "\n" + Streams.printToString(new Actions.Action1<PrintStream>() {
			@Override
			public void run(PrintStream stream) {
				error.printStackTrace(stream);
			}
		}));
	}

	public void error(Throwable error, String format, Object... args) {
		error(error, String.format(format, args));
	}

	public void info(String message) {
		log("INFO", message);
	}

	public void info(String format, Object... args) {
		info(String.format(format, args));
	}

	private void log(String level, String message) {
		write(LocalDateTime.now() + " " + level + " " + message);
	}
}
