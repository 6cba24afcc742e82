/*
 * Static front that sends error and info messages to one shared logger, which starts as the
 * console logger and can be swapped for a file logger writing to a directory. Named categories get
 * their own loggers in a separate map, which only loggerFor reads. When Habitat reports a
 * debugger, the directory setters keep console output instead.
 */
package im.common.logs;

import im.common.Habitat;
import im.common.collections.MapEx;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.io.Streams;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public final class Log {

	/**
	 * Holds only categories set through toDefault or toDirectory.
	 */
	private static final Map<String, Logger> _categoryLogger = new HashMap<String, Logger>();
	private static Logger _logger = ConsoleLogger.instance;

	public static void error(String message) {
		_logger.error(message);
	}

	public static void error(String format, Object... args) {
		_logger.error(format, args);
	}

	public static void error(Throwable error, String message) {
		_logger.error(error, message);
	}

	public static void error(Throwable error, String format, Object... args) {
		_logger.error(error, format, args);
	}

	public static void info(String message) {
		_logger.info(message);
	}

	public static void info(String format, Object... args) {
		_logger.info(format, args);
	}

	public static Logger loggerFor(String category) {
		// An unknown category gets whatever global logger is current now; the returned reference
		// does not follow later swaps.
		return MapEx.getDefault(_categoryLogger, category, _logger);
	}

	public static void stackTrace(final Throwable theError) {
		try {
			// Renders the whole trace into one string so it is logged as a single error message.
			Log.error(Streams.printToString(new Actions.Action1<PrintStream>() {
				public void run(PrintStream ps) {
					theError.printStackTrace(ps);
				}
			}));
		} catch (Throwable t) {
			// logging a stack trace must never throw
		}
	}

	public static void toDefault() {
		_logger = ConsoleLogger.instance;
	}

	public static void toDefault(String category) {
		// Overwrites any earlier entry for this category; the static error and info methods still
		// use the global logger.
		_categoryLogger.put(category, ConsoleLogger.instance);
	}

	/**
	 * Replaces only the global logger; category entries keep their own loggers.
	 */
	public static void toDirectory(Filename directory) {
		if (Habitat.isUnderDebugger())
			toDefault();
		else
			_logger = FileLogger.create(directory);
	}

	public static void toDirectory(String category, Filename directory) {
		if (Habitat.isUnderDebugger())
			toDefault(category);
		else
			_categoryLogger.put(category, FileLogger.create(directory, category));
	}

	private Log() {}
}
