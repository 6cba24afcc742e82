/*
 * Base for command-line programs whose settings are public fields tagged with Optional. start
 * parses the arguments into those fields, sets up logging, calls execute, and ends the process
 * with an exit code. parseArguments first sets every tagged field to its default, then overwrites
 * it from each flag-and-value pair.
 */
package im.common.applications;

import im.common.Errors;
import im.common.ProgramError;
import im.common.Result;
import im.common.logs.Log;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/** A program whose settings are its {@link Optional} fields. */
public abstract class Application {
	/** Sets the settings from the arguments, runs the application and ends the process: 0 on success, 1 on failure, 2 on a wrong command line. */
	public static void start(Application application, String[] args) {
		Result arguments = application.parseArguments(args);
		if (arguments.failed()) {
			System.err.println(arguments.errorMessage());
			// Logging is not set up yet, so a command-line error goes only to standard error.
			System.exit(2);
		}

		int exitCode = 1;
		try {
			application.initializeLog();
			Result result = application.execute();
			if (result.failed()) {
				Log.error(result.errorMessage());
				System.err.println(result.errorMessage());
			} else {
				exitCode = 0;
			}
		} catch (Throwable e) {
			Errors.handleSilently(e, "The application failed");
			System.err.println(e);
		}
		System.exit(exitCode);
	}

	public abstract Result execute();

	protected void initializeLog() {
		Log.toDefault();
	}

	/** Sets every setting from {@code --<flag> <value>} or its default; a failure holds the mistake and the usage. */
	public Result parseArguments(String[] args) {
		Map<String, Field> settings = new LinkedHashMap<String, Field>();
		for (Field field : getClass().getFields()) {
			Optional option = field.getAnnotation(Optional.class);
			if (option != null) {
				settings.put(option.flag(), field);
				set(field, option.defaultValue());
			}
		}

		for (int i = 0; i < args.length; i += 2) {
			// Arguments are read in pairs, so a stray value is taken for a flag. For example, in
			// --port 80 extra, extra is reported as an unknown flag.
			Field field = args[i].startsWith("--") ? settings.get(args[i].substring(2)) : null;
			// --help comes back as a failure with an empty mistake, so start prints the usage and
			// exits with 2.
			if (args[i].equals("--help"))
				return usage("", settings);
			if (field == null)
				return usage("Unknown flag " + args[i], settings);
			if (i + 1 == args.length)
				return usage("No value for " + args[i], settings);
			if (!set(field, args[i + 1]))
				return usage(args[i] + " needs a number, not " + args[i + 1], settings);
		}
		return Result.success();
	}

	private boolean set(Field field, String value) {
		try {
			// Only int fields are parsed; any other field is given the text as it is.
			if (field.getType() == int.class)
				field.setInt(this, Integer.parseInt(value));
			else
				field.set(this, value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		} catch (IllegalAccessException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	private Result usage(String mistake, Map<String, Field> settings) {
		StringBuilder text = new StringBuilder(mistake).append("\nUsage: ").append(getClass().getSimpleName()).append(" [--<flag> <value>]...\n");
		for (Field field : settings.values()) {
			Optional option = field.getAnnotation(Optional.class);
			// Each flag is left-aligned in a 15-character column, followed by its description and
			// its quoted default.
			text.append(String.format("  --%-15s %s (default: \"%s\")%n", option.flag(), option.description(), option.defaultValue()));
		}
		return Result.failure(text.toString());
	}
}
